package digitalsign

import app.dto.DigitalSignatureOtpResponse

/** The outcome of asking for a signing code. */
sealed class OtpRequestResult {
    /**
     * Sealed, so a when over it needs only Success and Failure.
     */
    data class Success(val otpResponse: DigitalSignatureOtpResponse) : OtpRequestResult()
    data class Failure(val failureMessage: String) : OtpRequestResult()
}
