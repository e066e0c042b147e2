/*
 * Requests broker bank accounts for the given query from BankAccountApi via TimedRequestFlow; the
 * query string is passed through unchanged and the collected RequestState returned.
 */
package app.data.bankaccount

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.BrokerAccountDto
import app.network.FailureResult
import app.api.BankAccountApi

class BrokerBankAccountRepository {

    /**
     * Get Broker bank accounts
     */
    fun getBrokerAccounts(query: String): RequestState<List<BrokerAccountDto>, FailureResult> {
        return TimedRequestFlow(
            serviceFlow = { BankAccountApi().brokerAccounts(query) },
        ).collect()
    }

}
