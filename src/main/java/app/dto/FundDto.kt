/*
 * Carries one fund's details as mutable, Java-serializable fields, with value equality over all
 * thirteen of them. Each lateinit string must be assigned before equals, hashCode or toString
 * runs, because reading an unset one throws UninitializedPropertyAccessException.
 */
package app.dto

import java.io.Serializable

class FundDto : Serializable {

    lateinit var id: String
    lateinit var name: String
    lateinit var fileId: String
    /**
     * Nullable but starts as an empty string; null and empty count as different in equals, and
     * null hashes as 0.
     */
    var createNavDate: String? = ""
    var issuingNav: Long = 0
    var revokeNav: Long = 0
    lateinit var letterOfStatuteUrl: String
    lateinit var letterOfConfessionUrl: String
    lateinit var fundWebsite: String
    var underwritingDate: String? = ""
    var state: Int = 0
    var fundUnit: Long = 0
    var assetValue: Long = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FundDto) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (fileId != other.fileId) return false
        if (createNavDate != other.createNavDate) return false
        if (issuingNav != other.issuingNav) return false
        if (revokeNav != other.revokeNav) return false
        if (letterOfStatuteUrl != other.letterOfStatuteUrl) return false
        if (letterOfConfessionUrl != other.letterOfConfessionUrl) return false
        if (fundWebsite != other.fundWebsite) return false
        if (underwritingDate != other.underwritingDate) return false
        if (state != other.state) return false
        if (fundUnit != other.fundUnit) return false
        // The last field's comparison is returned directly instead of ending with a separate
        // return true.
        return assetValue == other.assetValue
    }

    /**
     * Folds each field into the running result with the multiply-by-31 pattern, in the order
     * equals compares them, so equal objects get equal hashes. Long fields use Long.hashCode,
     * which mixes their high and low 32 bits, while state is added as it is.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + fileId.hashCode()
        result = 31 * result + (createNavDate?.hashCode() ?: 0)
        result = 31 * result + issuingNav.hashCode()
        result = 31 * result + revokeNav.hashCode()
        result = 31 * result + letterOfStatuteUrl.hashCode()
        result = 31 * result + letterOfConfessionUrl.hashCode()
        result = 31 * result + fundWebsite.hashCode()
        result = 31 * result + (underwritingDate?.hashCode() ?: 0)
        result = 31 * result + state
        result = 31 * result + fundUnit.hashCode()
        result = 31 * result + assetValue.hashCode()
        return result
    }

    override fun toString(): String {
        return "FundDto(id=$id, name=$name, fileId=$fileId, createNavDate=$createNavDate, " +
                "issuingNav=$issuingNav, revokeNav=$revokeNav, letterOfStatuteUrl=$letterOfStatuteUrl, " +
                "letterOfConfessionUrl=$letterOfConfessionUrl, fundWebsite=$fundWebsite, underwritingDate=$underwritingDate, " +
                "state=$state, fundUnit=$fundUnit, assetValue=$assetValue)"
    }
}
