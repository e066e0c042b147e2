/*
 * Sealed send outcome: Sent or Error, each carrying a message.
 */
package user

sealed class SendResult(open val message: String) {
    data class Sent(override val message: String) : SendResult(message)
    data class Error(override val message: String) : SendResult(message)
}
