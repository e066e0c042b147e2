/*
 * Serializable wrapper that holds a single success flag, false by default.
 */
package app.dto

import java.io.Serializable

data class RequestResponseDto(
    var isSuccess: Boolean = false
) : Serializable
