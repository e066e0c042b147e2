/*
 * Pusher request with instruments to register and unregister, plus an optional connection id.
 */
package app.dto

import java.io.Serializable

data class PusherTypeQuery(val pusherId: Int,val instrumentsToRegister: String,val instrumentsToUnregister: String, val connectionId: String?): Serializable
{

}
