package app.dto

import java.io.Serializable

/** A reply that only tells whether the server did what was asked. */
data class SuccessResponse(val success: Boolean = false) : Serializable
