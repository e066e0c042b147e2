/*
 * Fetches one page of authentication history from UserApi through TimedRequestFlow; page and
 * pageSize are passed through unchanged, with no range checks here.
 */
package user

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.AuthenticationHistoryDto
import app.network.FailureResult
import userapi.UserApi

class AuthenticationRepository {

    fun getHistory(page: Int, pageSize: Int): RequestState<ArrayList<AuthenticationHistoryDto>, FailureResult> {
        return TimedRequestFlow(
            serviceFlow = { UserApi().history(page, pageSize) },
        ).collect()
    }

}
