/*
 * Requests a one-time code for deactivation for the given identifier and turns the API response
 * into a SendResult through SendOtpResultMapper.
 */
package app.twofactor

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.NewApiResponse
import app.dto.OtpRequest
import app.network.FailureResult
import twofactor.TwoFactorRepository

class SendOtpRepository {
    fun sendOtpForDeactivation(identifier: String): RequestState<SendResult, FailureResult> = TimedStreamFlow<_, SendResult> {
        TwoFactorRepository().sendOtpForDeactivation(OtpRequest(identifier))
    }
        .withDataMapper(SendOtpResultMapper)
        .collect()

    /**
     * Only isSuccess decides between Sent and Error; the response data is ignored and the message
     * is kept either way.
     */
    internal object SendOtpResultMapper : (NewApiResponse<*>) -> SendResult {
        override fun invoke(it: NewApiResponse<*>): SendResult =
            if (it.isSuccess) SendResult.Sent(it.message) else SendResult.Error(it.message)
    }
}
