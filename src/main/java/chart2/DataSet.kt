/*
 * Holds one chart series: its ordered points and an integer colour.
 */
package chart2

data class DataSet(val values: List<ChartPoint>, val color: Int)
