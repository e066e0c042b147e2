package app.dto

import java.io.Serializable

/** Asks for a one-time code for the sign-in (or the change) that [identifier] names. */
data class OtpRequest(val identifier: String) : Serializable
