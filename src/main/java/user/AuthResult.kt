/*
 * Sealed outcomes of success, OTP needed, insecure password or error, each subclass overriding the
 * shared message property.
 */
package user

sealed class AuthResult(open val message: String) {
    data class Success(override val message: String) : AuthResult(message)
    data class NeedOtp(override val message: String) : AuthResult(message)
    data class PasswordIsNoSecure(override val message: String) : AuthResult(message)
    data class Error(override val message: String) : AuthResult(message)
}
