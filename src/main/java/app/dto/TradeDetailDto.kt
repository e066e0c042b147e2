/*
 * Holds one trade's price, quantity and time, defaulting to zero or empty.
 */
package app.dto

import app.order3.SortableItem

data class TradeDetailDto(
    var tradePrice: Long=0,
    var tradedQuantity: Long=0,
    var tradeDateTime: String=""
) : SortableItem()
