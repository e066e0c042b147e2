package repository

import app.dto.UserDto

/** What a sign-in came to: signed in, a second factor needed, refused, or to be taken up with support. */
sealed class Authenticate {
    /**
     * The tokens are already set in the network layer when this is made.
     */
    data class SucceedNormal(val user: UserDto) : Authenticate()
    /**
     * Carries the identifier that the one-time code is verified against.
     */
    data class SucceedTwoFactor(val identifier: String) : Authenticate()
    data class Failure(val message: String) : Authenticate()
    data class SupportRequired(val message: String) : Authenticate()
}
