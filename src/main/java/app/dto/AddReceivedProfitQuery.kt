/*
 * Immutable, serializable carrier of a profit amount, its cleared flag and a society id.
 */
package app.dto

import java.io.Serializable

data class AddReceivedProfitQuery(
    val amount: Long,
    val isCleared: Boolean,
    val societyId: Long
) : Serializable
