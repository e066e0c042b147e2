/*
 * Succeed or Failed outcome of an activate call, carrying the response message.
 */
package app.twofactor

sealed class TwoFactorResult(open val message: String) {
    data class Succeed(override val message: String) : TwoFactorResult(message)
    data class Failed(override val message: String) : TwoFactorResult(message)
}
