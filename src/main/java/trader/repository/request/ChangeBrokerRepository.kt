/*
 * Wraps three broker-change calls: listing a page of change requests, cancelling one request, and
 * submitting a new change. Each call builds a fresh BrokerChangeRepository inside a flow and
 * collects it into a RequestState with a FailureResult on error. Listing uses TimedRequestFlow and
 * returns the remote page unchanged. Cancel and change use TimedStreamFlow with a data mapper that
 * reduces the response to a flag or a status list.
 */
package trader.repository.request

import app.api.BrokerChangeRepository
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.ChangeBrokerRequestDto
import app.dto.ChangeBrokerStatusDto
import app.dto.PaginationList
import app.dto.SecurityIdListQuery
import app.network.FailureResult

class ChangeBrokerRepository {
    fun getChangeBrokerRequests(
        fromDate: String?,
        toDate: String?,
        sort: String,
        filter: String,
        page: Int,
        pageSize: Int
    ): RequestState<PaginationList<ChangeBrokerRequestDto>, FailureResult> {
        return TimedRequestFlow {
            BrokerChangeRepository().getBrokerChanges(
                fromDate,
                toDate,
                sort,
                filter,
                page,
                pageSize
            )
        }.collect()
    }

    fun cancelChangeBroker(id: String): RequestState<Boolean, FailureResult> {
        return TimedStreamFlow<_, Boolean> {
            BrokerChangeRepository().cancelBrokerChange(id)
        }
            .withDataMapper { it.success }.collect()
    }

    fun changeBroker(list: SecurityIdListQuery): RequestState<List<ChangeBrokerStatusDto>, FailureResult> {
        // When isSuccess is false, the mapper yields an empty list instead of result.response.
        return TimedStreamFlow<_, List<ChangeBrokerStatusDto>> {
            BrokerChangeRepository().saveBrokerChange(list)
        }
            .withDataMapper { if (it.isSuccess) it.result.response else emptyList() }
            .collect()
    }
}
