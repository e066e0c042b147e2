/*
 * Serializable balance entry with a type, date, amount and disabled flag, using hand-written
 * equality, hashing and text over all four properties.
 */
package app.dto

import java.io.Serializable

class BalanceDto(
    val disabled: Boolean = false,
    val type: Int = 0,
    var date: String = "",
    var amount: Long = 0

) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BalanceDto) return false

        if (disabled != other.disabled) return false
        if (type != other.type) return false
        if (date != other.date) return false
        if (amount != other.amount) return false

        return true
    }

    /**
     * date and amount are mutable and feed this hash, so changing them while the object is a
     * hash-set element or map key makes it unfindable.
     */
    override fun hashCode(): Int {
        var result = if (disabled) 1 else 0
        result = 31 * result + type
        result = 31 * result + date.hashCode()
        result = 31 * result + amount.hashCode()
        return result
    }

    override fun toString(): String {
        return "BalanceDto(disabled=$disabled, type=$type, date=$date, amount=$amount)"
    }
}
