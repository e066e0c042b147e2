/*
 * Records queue position and the quantity and value ahead, with an event time.
 */
package app.dto

import java.io.Serializable

data class OrderPositionDto(
    var eventDateTime: String ="",
    var ordersAheadQuantity: Long =0,
    var ordersAheadValue: Long =0,
    var position: Long =0
): Serializable
