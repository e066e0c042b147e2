/*
 * Holds a password change request with its OTP; the confirmation defaults to newPassword.
 */
package app.dto

data class ChangePasswordOtpQuery(
    var oldPassword: String,
    var newPassword: String,
    var otp: String,
    var newPassConfirmation : String = newPassword
) : java.io.Serializable
