/*
 * Serializable pusher id and url pair whose defaults allow building it without arguments.
 */
package app.dto

import java.io.Serializable

data class PusherAddress(val pusherId: Int = 0, val url: String = "") : Serializable
