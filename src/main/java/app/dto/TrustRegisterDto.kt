/*
 * Serializable pair of a reason code and its title, both required.
 */
package app.dto

import java.io.Serializable

data class TrustRegisterDto(
    val reason: Int,
    val reasonTitle: String
) : Serializable
