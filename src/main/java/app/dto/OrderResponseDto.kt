/*
 * Couples a numeric result with a success flag, and both are mutable.
 */
package app.dto

import java.io.Serializable

data class OrderResponseDto(
    var result: Long,
    var isSuccess: Boolean
): Serializable
