/*
 * Serializable pair of an identifier string and an otp string for login validation.
 */
package app.dto

import java.io.Serializable

data class ValidateLoginQuery(
    val identifier: String,
    val otp: String
) : Serializable
