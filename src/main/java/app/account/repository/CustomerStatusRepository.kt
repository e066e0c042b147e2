package app.account.repository

import app.account.AccountRepository
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.CustomerStatusDTO as CustomerStatusDto
import app.network.FailureResult

/** The customer's financial status (balances, blocked amounts, credit) for the status panel. */
class CustomerStatusRepository {
    /**
     * A new AccountRepository per call; the status is returned and not stored here.
     */
    fun getStatus(): RequestState<CustomerStatusDto, FailureResult> =
        TimedRequestFlow { AccountRepository().getAccountStatus() }.collect()
}
