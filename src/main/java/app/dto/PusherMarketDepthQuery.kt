/*
 * Serializable request naming a pusher, an optional connection id, and market-depth strings to
 * register and unregister.
 */
package app.dto

import java.io.Serializable

data class PusherMarketDepthQuery(
    var pusherId: Int,
    var connectionId: String?,
    val marketDepthToRegister: String,
    val marketDepthToUnRegister: String
) : Serializable
