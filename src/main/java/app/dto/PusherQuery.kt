/*
 * Pusher registration request with an id, an optional connection id and five string flags.
 */
package app.dto

import java.io.Serializable

data class PusherQuery(val pusherId: Int, val connectionId: String?, val registerForMdpNews: String,val registerForOmsOrders: String,val registerForRlcConnectionState: String,val registerForVelbeVex: String,val registerForNotification: String): Serializable {
}
