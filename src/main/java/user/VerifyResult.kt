/*
 * Sealed verification outcome: Success or Error, each carrying a message.
 */
package user

sealed class VerifyResult(open val message: String) {
    data class Success(override val message: String) : VerifyResult(message)
    data class Error(override val message: String) : VerifyResult(message)
}
