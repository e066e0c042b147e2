/*
 * Pairs an entered otpCode with a request id and a nullable otpFollowupCode.
 */
package co.dalvevel.ekyc.network.model

data class ValidateOTPRequest(
    val requestId: String,
    val otpFollowupCode: String?,
    val otpCode: String
)
