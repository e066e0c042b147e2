/*
 * Wraps a message string as either an error message or an informational message.
 */
package app.data.trust

sealed class TextMessage(open val message: String) {
	class ErrorMessage(override val message: String) : TextMessage(message)
	class InfoMessage(override val message: String) : TextMessage(message)
}
