/*
 * Describes one security with its ids, names, market and ISIN, plus an active flag that defaults
 * to true. Instances are compared and hashed by all eight values.
 */
package app.dto

import java.io.Serializable

class Security(
    val id: Int = 0,
    val name: String = "",
    val companyName: String = "",
    val marketId: Int = 0,
    val marketTitle: String = "",
    val securityId: Int = 0,
    val instrumentIsin: String = "",
    val isActive: Boolean = true
) : Serializable {


    override fun toString(): String {
        return "SecurityDto(id=$id, name=$name, companyName=$companyName, marketId=$marketId, marketTitle=$marketTitle, securityId=$securityId, instrumentIsin=$instrumentIsin, isActive=$isActive)"
    }


    /**
     * Two instances with the same id are still unequal if any other field differs, such as
     * isActive.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Security) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (companyName != other.companyName) return false
        if (marketId != other.marketId) return false
        if (marketTitle != other.marketTitle) return false
        if (securityId != other.securityId) return false
        if (instrumentIsin != other.instrumentIsin) return false
        if (isActive != other.isActive) return false

        return true
    }

    /**
     * Starts from id and folds in each field with the 31 multiplier, booleans as 1 or 0, in the
     * order equals checks them, so equal instances always share a hash.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + companyName.hashCode()
        result = 31 * result + marketId
        result = 31 * result + marketTitle.hashCode()
        result = 31 * result + securityId
        result = 31 * result + instrumentIsin.hashCode()
        result = 31 * result + (if (isActive) 1 else 0)
        return result
    }
}
