/*
 * Describes one profit record for a security, mostly as preformatted strings, and turns its
 * cleared flag into a localized label. The flag is private and tri-state: getCleared exposes it
 * raw, while getClearedStatus maps it to one of two string resources through ActivityProvider. All
 * ten lateinit strings must be assigned before equals, hashCode or toString runs, because each
 * reads every field.
 */
package app.dto

import app.media.ActivityProvider
import com.cylaren.asatrader.R

import java.io.Serializable

class ProfitDto : Serializable {
    var id: Long = 0
    lateinit var securityTitle: String
    lateinit var societyDate: String
    lateinit var financialYear: String
    lateinit var afterPeriodProfit: String
    lateinit var netIncomeLoss: String
    lateinit var shareProfit: String
    lateinit var saleableNumberOfShares: String
    lateinit var profitAmount: String
    lateinit var receivedProfitAmount: String
    lateinit var pdfUrl: String
    /**
     * Null means the state is unknown; it is still compared in equals and hashes as 0 when null.
     */
    private var isCleared: Boolean? = null

    fun getCleared(): Boolean? {
        return isCleared
    }

    /**
     * Only an explicit true yields the cleared label. Both false and null give the not-cleared
     * label, so this text cannot tell unknown from false, but getCleared can.
     */
    fun getClearedStatus(): String {
        return if (isCleared == true)
            ActivityProvider.getString4(R.string.cleared)
        else
            ActivityProvider.getString4(R.string.not_cleared)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfitDto) return false

        if (id != other.id) return false
        if (securityTitle != other.securityTitle) return false
        if (societyDate != other.societyDate) return false
        if (financialYear != other.financialYear) return false
        if (afterPeriodProfit != other.afterPeriodProfit) return false
        if (netIncomeLoss != other.netIncomeLoss) return false
        if (shareProfit != other.shareProfit) return false
        if (saleableNumberOfShares != other.saleableNumberOfShares) return false
        if (profitAmount != other.profitAmount) return false
        if (receivedProfitAmount != other.receivedProfitAmount) return false
        if (pdfUrl != other.pdfUrl) return false
        return isCleared == other.isCleared
    }

    /**
     * Hashes the same twelve fields that equals compares, in the same order, so equal records hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + securityTitle.hashCode()
        result = 31 * result + societyDate.hashCode()
        result = 31 * result + financialYear.hashCode()
        result = 31 * result + afterPeriodProfit.hashCode()
        result = 31 * result + netIncomeLoss.hashCode()
        result = 31 * result + shareProfit.hashCode()
        result = 31 * result + saleableNumberOfShares.hashCode()
        result = 31 * result + profitAmount.hashCode()
        result = 31 * result + receivedProfitAmount.hashCode()
        result = 31 * result + pdfUrl.hashCode()
        result = 31 * result + (isCleared?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ProfitDto(id=$id, securityTitle=$securityTitle, societyDate=$societyDate, financialYear=$financialYear, afterPeriodProfit=$afterPeriodProfit, netIncomeLoss=$netIncomeLoss, shareProfit=$shareProfit, saleableNumberOfShares=$saleableNumberOfShares, profitAmount=$profitAmount, receivedProfitAmount=$receivedProfitAmount, pdfUrl=$pdfUrl, isCleared=$isCleared)"
    }


}
