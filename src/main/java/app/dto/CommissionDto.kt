/*
 * Serializable, value-compared pairing of a commission figure with a quantity.
 */
package app.dto

import java.io.Serializable

data class CommissionDto(
    val commission: Long,
    val quantity: Long
) : Serializable
