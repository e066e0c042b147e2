package app.dto

/** One day of an instrument's trade history. */
data class TradeHistory(
    val since: String = "",
    val tradedCount: Double = 0.0,
    val quantity: Double = 0.0,
    val value: Double = 0.0,
    val first: Double = 0.0,
    val high: Double = 0.0,
    val low: Double = 0.0,
    val last: Double = 0.0,
    val close: Double = 0.0,
    val closingYd: Double = 0.0,
    val changePrecent: Double = 0.0
)
