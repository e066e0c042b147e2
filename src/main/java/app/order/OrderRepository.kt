/*
 * Wraps order API calls in repository flows and keeps two order lists in a companion object that
 * every instance shares. Today-order and live-order fetches pass each returned order to
 * upsertOrder, which replaces by decisionId or appends. Add, edit and delete map a success to the
 * response's result and a failure to an exception.
 */
package app.order

import app.order.api.OrderApi
import app.data.repository.CustomRepositoryFlow
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.OrderQuery
import app.dto.OrderResponseDto
import app.network.FailureResult
import app.network.getErrorBodyField
import app.order3.Order
import app.settings3.AppSettings
import com.cylaren.trader.data.repository.order.OrderAgreementError
import com.cylaren.trader.data.repository.order.OrderFail
import org.json.JSONObject
import java.net.HttpURLConnection

class OrderRepository {

    companion object OrderCache{

        private var todayOrders = ArrayList<Order>()
        private var liveOrders = ArrayList<Order>()

        /**
         * Returns the list itself, so a list obtained earlier no longer matches after
         * setTodayOrdersCache swaps in a new one.
         */
        fun getTodayOrdersCache() = todayOrders
        fun getLiveOrdersCache() = liveOrders
        fun setTodayOrdersCache(data:ArrayList<Order>){
            todayOrders = data
        }
        /**
         * Only the first entry with the same decisionId is replaced: for [A(1), B(2)], an order
         * with id 2 gives [A, new] and id 3 is appended.
         */
        fun upsertOrder(order: Order){
            for (i in 0.until(liveOrders.size)){
                if(liveOrders[i].decisionId == order.decisionId){
                    liveOrders[i] = order
                    return
                }
            }
            liveOrders.add(order)
        }
    }

    fun getTodayOrders(toEndTrade: Boolean) =
        TimedStreamFlow<_, Unit> {
            OrderApi().getTodayOrders(toEndTrade)
        }.withDataMapper { orders ->
            orders.forEach {
                // Orders are merged into the live list without clearing it, so earlier entries
                // remain.
                upsertOrder(it)
            }
        }.collect()

    fun getTodayErrors() = TimedRequestFlow {
        OrderApi().getTodayErrors()
    }.withDataMapper {
        // The fetched list becomes the today cache and is passed on unchanged.
        setTodayOrdersCache(it)
        it
    }.collect()

    fun getLiveOrders() = CustomRepositoryFlow<ArrayList<Order>, Unit, FailureResult>(serviceFlow = {
        OrderApi().getLiveOrders()
    }).withDataMapper { orders ->
        liveOrders.clear()
        // After the clear, orders missing from the response drop out, and a repeated decisionId
        // keeps its last occurrence.
        orders.forEach {
            upsertOrder(it)
        }
    }.collect()

    fun addOrder(model: OrderQuery) = CustomRepositoryFlow<OrderResponseDto, Long, Exception>(serviceFlow = {
        OrderApi().addOrder(model)
    }).withDataMapper {
        it.result
    }.withErrorMapper {
        it.toException()
    }.collect()

    fun editOrder(model: OrderQuery) = CustomRepositoryFlow<OrderResponseDto, Long, Exception>(serviceFlow = {
        OrderApi().editOrder(model)
    }).withDataMapper {
        it.result
    }.withErrorMapper {
        it.toException()
    }.collect()

    fun deleteOrder(orderId: Long) = CustomRepositoryFlow<OrderResponseDto, Long, Exception>(serviceFlow = {
        OrderApi().deleteOrder(orderId.toString())
    }).withDataMapper {
        it.result
    }.withErrorMapper {
        // Code 0 maps to an OrderFail with no message and any other code to a plain Exception,
        // without using toException.
        if (it.code == 0) {
            OrderFail()
        }else {
            Exception()
        }
    }.collect()

    private fun FailureResult.toException(): Exception {
        // The agreement error is built only when all three hold: HTTP 500, the fixed phrase in the
        // body, and the error-control setting; otherwise the generic failure path runs.
        return if (code == HttpURLConnection.HTTP_INTERNAL_ERROR &&
            body.contains("توافق نامه") &&
            AppSettings().isErrorControlEnabled()
        ) {
            val errCode = try {
                JSONObject(body).getJSONArray("errorMessages")[0].let {
                    it as JSONObject
                    // Keeps the text between the second and third underscores, so "A_B_C_D" gives
                    // "C"; with no underscore the whole code is kept.
                    it.getString("Code").substringAfter('_').substringAfter('_').substringBefore(
                            '_')
                }
            } catch (e: Exception) {
                // Any parse failure leaves the code null.
                null
            }

            val errMsg = getErrorBodyField()
            val msg = if (!errMsg.isBlank()) {
                errMsg
            } else {
                "error"
            }
            OrderAgreementError(msg, errCode)
        }else {
            // A missing field or a body that is not JSON gives an empty message.
            val msg = try {
                JSONObject(body).getString("message")
            } catch (e: Exception) {
                ""
            }
            OrderFail(msg)
        }
    }

}
