/*
 * Holds buy and sell quantities and counts for individual and corporate traders, and can be used
 * as a sortable item.
 */
package app.dto

import app.order3.SortableItem

class TradeVolumeDto
@JvmOverloads
constructor(
	val individualBuyQuantity: Long = 0,
	val individualSellQuantity: Long = 0,
	val corporationBuyQuantity: Long = 0,
	val corporationSellQuantity: Long = 0,
	val corporationBuyCount: Long = 0,
	val corporationSellCount: Long = 0,
	val individualBuyCount: Long = 0,
	val individualSellCount: Long = 0
): SortableItem()
{
	// Sits outside the constructor and starts at 0, so callers set it after building the object.
	var updateTime: Long = 0
}
