/*
 * Succeed or Failed outcome of a deactivate call, keeping the response message.
 */
package app.twofactor

sealed class ActivationResult(open val message: String) {
    data class Succeed(override val message: String) : ActivationResult(message)
    data class Failed(override val message: String) : ActivationResult(message)
}
