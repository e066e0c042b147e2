/*
 * Starts an online payment for an amount and lists past payments, each via a PayWayRepository call
 * collected into a RequestState with a FailureResult on error.
 */
package trader.repository.request

import app.api.PayWayRepository
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.OnlinePaymentItemDto
import app.network.FailureResult

class OnlinePaymentRepository {
    fun addNewOnlinePayment(amount: Long): RequestState<String, FailureResult> {
        // The payment response is reduced to its redirectUrl, so callers receive only that URL
        // string.
        return TimedStreamFlow<_, String> {
            PayWayRepository().addPayWayPayment(amount)
        }
            .withDataMapper { it.redirectUrl }
            .collect()
    }

    fun getOnlinePayments(): RequestState<ArrayList<OnlinePaymentItemDto>, FailureResult> {
        return TimedRequestFlow {
            PayWayRepository().getPayWayPayments()
        }.collect()
    }
}
