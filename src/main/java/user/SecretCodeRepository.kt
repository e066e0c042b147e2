/*
 * Sends a VerifySecretCodeQuery to UserApi through TimedRequestFlow and returns the collected
 * RequestState, whose data type is Unit, so no payload comes back.
 */
package user

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.VerifySecretCodeQuery
import app.network.FailureResult
import userapi.UserApi

class SecretCodeRepository {

    fun verifySecretCode(verifySecretCodeQuery: VerifySecretCodeQuery): RequestState<Unit, FailureResult> {
        return TimedRequestFlow(
            serviceFlow = { UserApi().verifySecretCode(verifySecretCodeQuery) },
        ).collect()
    }

}
