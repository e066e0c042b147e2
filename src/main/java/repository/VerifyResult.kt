package repository

import app.dto.UserDto

/** The answer to a one-time code or a user-name change. */
sealed class VerifyResult {
    abstract val message: String

    /**
     * The message defaults to empty, for replies that carry none.
     */
    data class Success(val user: UserDto?, override val message: String = "") : VerifyResult()
    data class Failure(override val message: String) : VerifyResult()
    /**
     * Used when the server reports success but sends no user data; Failure is a refusal.
     */
    data class Error(override val message: String) : VerifyResult()
}
