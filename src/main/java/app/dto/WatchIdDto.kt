/*
 * Serializable wrapper around one mutable integer watch id.
 */
package app.dto

import java.io.Serializable

data class WatchIdDto(var watchId: Int) : Serializable {
}
