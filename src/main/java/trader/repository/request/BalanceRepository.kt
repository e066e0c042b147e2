/*
 * Fetches the available payment balances by wrapping one remote call in a TimedRequestFlow and
 * collecting it into a RequestState of balances or a FailureResult.
 */
package trader.repository.request

import app.api.PaymentBalanceRepository
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.BalanceDto
import app.network.FailureResult

class BalanceRepository {
    fun getAvailableBalances(): RequestState<ArrayList<BalanceDto>, FailureResult> {
        return TimedRequestFlow {
            PaymentBalanceRepository().getPaymentAvailableBalance()
        }.collect()
    }
}
