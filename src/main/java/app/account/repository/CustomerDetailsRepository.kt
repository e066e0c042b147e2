/*
 * Fetches the account details through TimedRequestFlow and, as part of mapping the data, stores
 * them on the current session user before the request state is returned.
 */
package app.account.repository

import app.account.AccountRepository
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.UserAccountDto
import app.network.FailureResult
import user.UserRepository

/** The signed-in customer's balances, kept with the session's user. */
class CustomerDetailsRepository {
    /**
     * When no user is signed in, currentUser is null and the safe call skips the store; the data
     * still passes through unchanged.
     */
    fun getDetails(): RequestState<UserAccountDto, FailureResult> =
        TimedRequestFlow { AccountRepository().getAccountDetails() }
            .withDataMapper { UserRepository.currentUser?.account = it; it }
            .collect()
}
