/*
 * Serializable heat-map cell carrying a company's sector, market and trade figures, whose equality
 * and hash look only at name, size and value.
 */
package app.dto

import java.io.Serializable

data class HeatMapCellDto(
    val name: String = "",
    val companyName: String = "",
    val sectorName: String = "",
    val sectorId: Int = 0,
    val marketId: Int = 0,
    val value: Float = 0.0f,
    val size: Double = 0.toDouble(),
    val totalTradeValue: Long = 0L,
    val tradesQuantity: Long = 0L,
    val tradesNumber: Long = 0L,
    val lastTradePrice: Long? = 0L
) : Serializable {

    // Cells are considered equal when name, size and value match.
    override fun equals(other: Any?): Boolean {
        // Any other type, including null, is unequal; the company, sector, market and trade fields
        // play no part.
        if (other !is HeatMapCellDto) return false
        return name == other.name && size == other.size && value == other.value
    }

    /**
     * The hash comes from a string built from name, value and size; for example name "A", value
     * 1.5f and size 2.0 give "A1.52.0".
     */
    override fun hashCode(): Int = (name + value + size).hashCode()
}
