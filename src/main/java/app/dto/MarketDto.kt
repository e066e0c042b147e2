/*
 * Holds market index values and trade totals, where every field defaults to zero or an empty
 * string.
 */
package app.dto

data class MarketDto
/**
 * Because every parameter has a default, Java can build an instance with no arguments or with
 * leading arguments only.
 */
@JvmOverloads
constructor(
	val indexChange: Double = 0.0,
	val indexLastValue: Double = 0.0,
	val lastTradeDate: String = "",
	val lastUpdateDate: String = "",
	val marketValue: Long = 0,
	val status: Int = 0,
	val totalTradeCount: Long = 0,
	val totalTradeQuantity: Long = 0,
	val totalTradeValue: Long = 0,
	private val ydIndexLastValue: Double = 0.0
)
