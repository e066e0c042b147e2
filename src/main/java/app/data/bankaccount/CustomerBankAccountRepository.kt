/*
 * Requests customer bank accounts from BankAccountApi through TimedRequestFlow, taking no
 * parameters, and returns the collected RequestState typed over the account list and
 * FailureResult.
 */
package app.data.bankaccount

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.CustomerAccountDto
import app.network.FailureResult
import app.api.BankAccountApi

class CustomerBankAccountRepository  {

    /**
     * Get Customer bank accounts
     */
    fun getCustomerBankAccounts(): RequestState<List<CustomerAccountDto>, FailureResult> {
        return TimedRequestFlow(
            serviceFlow = { BankAccountApi().customerBankAccounts() },
        ).collect()
    }

}
