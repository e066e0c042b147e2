/*
 * Serializable value object describing a fund: an identifier and name, issuing and revoke NAV
 * figures, two document URLs, the fund unit and a minimum amount. All eight constructor parameters
 * have defaults, so an instance can be built with no arguments. equals, hashCode and toString each
 * cover every field.
 */
package app.dto

import java.io.Serializable

class FundDetails(
    val id: String= "",
    val name: String= "",
    val issuingNav: Long=0,
    val revokeNav: Long=0,
    val letterOfStatuteUrl: String= "",
    val letterOfConfessionUrl: String= "",
    val fundUnit: Long=0,
    val minimumAmountRequired: Long=0,
): Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FundDetails) return false

        // Returns at the first differing field; keep this list in step with hashCode when adding a
        // field, so equal funds keep equal hashes.
        if (id != other.id) return false
        if (name != other.name) return false
        if (issuingNav != other.issuingNav) return false
        if (revokeNav != other.revokeNav) return false
        if (letterOfStatuteUrl != other.letterOfStatuteUrl) return false
        if (letterOfConfessionUrl != other.letterOfConfessionUrl) return false
        if (fundUnit != other.fundUnit) return false
        if (minimumAmountRequired != other.minimumAmountRequired) return false

        return true
    }

    override fun hashCode(): Int {
        // Long fields contribute through Long.hashCode, which xors the upper and lower 32 bits, so
        // large amounts still change the hash; folding follows constructor order.
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + issuingNav.hashCode()
        result = 31 * result + revokeNav.hashCode()
        result = 31 * result + letterOfStatuteUrl.hashCode()
        result = 31 * result + letterOfConfessionUrl.hashCode()
        result = 31 * result + fundUnit.hashCode()
        result = 31 * result + minimumAmountRequired.hashCode()
        return result
    }

    override fun toString(): String {
        return "FundDetailsDto(id=$id, name=$name, issuingNav=$issuingNav, revokeNav=$revokeNav, letterOfStatuteUrl=$letterOfStatuteUrl, letterOfConfessionUrl=$letterOfConfessionUrl, fundUnit=$fundUnit, minimumAmountRequired=$minimumAmountRequired)"
    }

}
