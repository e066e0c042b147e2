/*
 * Serializable result that pairs an integer service response with a message string.
 */
package app.dto

import java.io.Serializable

data class TrustRegisterAndTrustDto(
    var serviceResponse: Int = 0,
    var message: String = ""
) : Serializable
