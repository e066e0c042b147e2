package chart2

/**
 * One price level of the order book: its price (the x of the depth charts) and the quantity there.
 */
data class ChartPoint(val price: Long, val amount: Long)
