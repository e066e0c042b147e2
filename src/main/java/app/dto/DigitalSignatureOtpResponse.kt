/*
 * Plain data holder for a masked mobile number and an expiration date string.
 */
package app.dto

data class DigitalSignatureOtpResponse(
    var maskedMobile: String = "",
    var expirationDate: String = ""
)
