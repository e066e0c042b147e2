/*
 * Wraps the offline-order calls: listing a page of requests, cancelling one, and saving a new
 * order request. Each call builds a fresh RequestRepository inside a flow and collects it into a
 * RequestState. Saving differs from the others because its error mapper turns a failure into one
 * of two domain exceptions. It inspects the status code, the body text and an app setting, and it
 * can pull a counter id out of the JSON error body.
 */
package trader.repository.request

import app.api.RequestRepository
import app.data.repository.CustomRepositoryFlow
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.OfflineOrderQuery
import app.network.FailureResult
import app.network.getErrorBodyField
import app.settings3.AppSettings
import app.ui.PaginatedListAdapter
import com.cylaren.trader.data.repository.order.OrderAgreementError
import com.cylaren.trader.data.repository.order.OrderFail
import org.json.JSONObject

class OfflineOrderRepository {

    fun getOfflineOrder(
        fromDate: String?,
        toDate: String?,
        sort: String,
        filter: String,
        page: Int,
        pageSize: Int
    ): RequestState<PaginatedListAdapter.PageResult, FailureResult> {
        // The mapper builds the adapter's PageResult from hasMorePages(page) and casts the
        // response data to ArrayList<Any>, so the adapter receives untyped items.
        return TimedStreamFlow<_, PaginatedListAdapter.PageResult> {
                RequestRepository().getRequests(fromDate, toDate, sort, filter, page, pageSize)
            }
            .withDataMapper { PaginatedListAdapter.PageResult(it.hasMorePages(page), it.data as ArrayList<Any>) }
            .collect()
    }


    /**
     * Only the response's success flag reaches the caller.
     */
    fun deleteOfflineOrder(requestId: String): RequestState<Boolean, FailureResult> {
        return TimedStreamFlow<_, Boolean> {
            RequestRepository().cancelRequest(requestId)
        }.withDataMapper { it.success }
            .collect()
    }

    fun saveOrderRequest(offlineOrderQuery: OfflineOrderQuery): RequestState<Boolean, Exception> {
        // The error type is Exception rather than FailureResult, so the error mapper can return
        // OrderAgreementError or OrderFail directly.
        return CustomRepositoryFlow<_, Boolean, Exception> {
            RequestRepository().saveOrderRequest(offlineOrderQuery)
        }
            .withDataMapper { it.success }
            .withErrorMapper {
                // An agreement error is raised only when all three hold: status 500, the body
                // contains the phrase, and error control is on; anything else becomes OrderFail.
                if (
                    it.code == 500 && it.body.contains("توافق نامه")
                    && AppSettings().isErrorControlEnabled()
                ) {
                    // The value stays null when the body isn't JSON, errorMessages is empty or
                    // missing, or Code is absent, because the catch below swallows each of these.
                    var counterId: String? = null
                    try {
                        counterId = JSONObject(it.body)
                            .getJSONArray("errorMessages")
                            .get(0)
                            .let { msg ->
                                msg as JSONObject
                                // Example: Code "X_Y_Z_W" yields "Z". Code "X_Y" yields "Y",
                                // because substringAfter and substringBefore return the whole
                                // string when '_' is missing.
                                msg.getString("Code")
                            }
                            // keep the third '_'-separated part of the error code
                            .let { code ->
                                code.substringAfter('_')
                                    .substringAfter('_')
                                    .substringBefore('_')
                            }
                    } catch (_: Exception) {
                    }

                    var message = it.getErrorBodyField()

                    // A blank field is replaced with the fallback "error" so OrderAgreementError
                    // always carries text; the OrderFail branch gets no such fallback.
                    if (message.isBlank()) {
                        message = "error"
                    }

                    OrderAgreementError(message, counterId)
                } else {
                    OrderFail(it.getErrorBodyField())
                }
            }
            .collect()
    }
}
