/*
 * Serializable request pairing a list of contract type codes with an otp value.
 */
package app.dto

import java.io.Serializable

data class SignContractQuery(private val contractTypeCodes: List<Int>, private val otp: String) : Serializable
