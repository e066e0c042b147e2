/*
 * Sent or Error outcome of a code send, with its message.
 */
package app.twofactor

sealed class SendResult(open val message: String) {
    data class Sent(override val message: String) : SendResult(message)
    data class Error(override val message: String) : SendResult(message)
}
