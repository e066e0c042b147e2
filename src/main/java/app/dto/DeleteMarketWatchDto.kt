/*
 * Carries only a mutable success flag, so equality compares just that flag.
 */
package app.dto

import java.io.Serializable

data class DeleteMarketWatchDto(
    var isSuccess : Boolean
):Serializable
