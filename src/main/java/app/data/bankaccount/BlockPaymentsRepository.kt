/*
 * Requests blocked payments from a new BankAccountApi through TimedRequestFlow and returns the
 * collected RequestState, typed over the block list and FailureResult.
 */
package app.data.bankaccount

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.BankAccountBlockDTO as BankAccountBlockDto
import app.network.FailureResult
import app.api.BankAccountApi

class BlockPaymentsRepository {

    /**
     * Get Blocked Payments
     */
    fun getBlockedPayments(): RequestState<ArrayList<BankAccountBlockDto>, FailureResult> {
        return TimedRequestFlow(
            serviceFlow = { BankAccountApi().blockedPayments() },
        ).collect()
    }

}
