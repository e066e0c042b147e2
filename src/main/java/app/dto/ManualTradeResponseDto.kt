/*
 * Serializable result of a manual trade, reduced to one success flag that defaults to false.
 */
package app.dto

import java.io.Serializable

data class ManualTradeResponseDto(
    var isSucceed: Boolean = false
) : Serializable
