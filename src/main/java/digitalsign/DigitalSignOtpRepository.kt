/*
 * Requests a one-time password for digital signing through a TimedStreamFlow around a fresh
 * DigitalSignService, collected into a RequestState. OtpMapper demands both isSuccess and
 * errorCode -1 before reporting Success; every other response becomes Failure with the response
 * message.
 */
package digitalsign

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.DigitalSignatureOtpResponse
import app.dto.NewApiResponse
import app.dto.SendOtpRequest
import app.network.FailureResult
import app.service.DigitalSignService

class DigitalSignOtpRepository {

    fun getOtp(sendOtpRequest: SendOtpRequest): RequestState<OtpRequestResult, FailureResult> =
        TimedStreamFlow<_, OtpRequestResult>(serviceFlow = {
            DigitalSignService().getOtp(sendOtpRequest = sendOtpRequest)
        })
            .withDataMapper(OtpMapper)
            .collect()

    object OtpMapper : (NewApiResponse<DigitalSignatureOtpResponse>) -> OtpRequestResult {
        override fun invoke(it: NewApiResponse<DigitalSignatureOtpResponse>) = when {
            // A response with isSuccess true but any other error code, such as 0, still maps to
            // Failure, and data goes into Success unchecked.
            it.isSuccess -> {
                // An error code of -1 marks a successfully sent OTP
                when (it.errorCode) {
                    -1 -> OtpRequestResult.Success(otpResponse = it.data)
                    else -> OtpRequestResult.Failure(failureMessage = it.message)
                }
            }

            else -> OtpRequestResult.Failure(failureMessage = it.message)
        }

    }
}
