/*
 * Wraps one Sejam status code, which is 0 when none is given.
 */
package app.dto

data class SejamStatusDto(
     var status: Int = 0
)
