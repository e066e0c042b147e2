/*
 * Holds closing, highest and lowest prices with a date, defaulting to zero.
 */
package app.dto

import java.io.Serializable

data class InstrumentPriceRangeDto(
    val closingTradePrice: Double=0.0,
    val highestTradePrice: Double=0.0,
    val lowestTradePrice: Double=0.0,
    val priceDate: String=""
) : Serializable
