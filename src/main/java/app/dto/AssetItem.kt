/*
 * Portfolio holding row with share counts and calculated gains and prices; `getValue` lets the
 * `SortableItem` sorting code read any property declared here by name, through reflection.
 */
package app.dto

import app.order3.SortableItem

data class AssetItem(
    var instrumentIsin: String = "",
    var numberOfShares: Long = 0,
    var csdiOnTimeNumberOfShares: Long = 0,
    val hasManualTransaction: Boolean = false,
    var gain: Double = 0.0,
    var cashGain: Double = 0.0,
    var guaranteeValue: Double = 0.0,
    var calculatedGain: Double = 0.0,
    var calculatedAssetCost: Double = 0.0,
    var calculatedTodayCost: Double = 0.0,
    var calculatedTodayPrice: Double = 0.0,
    var calculatedGainPercent: Double = 0.0,
    var calculatedHeadLinePrice: Double = 0.0,
    var calculatedAverageBuyPrice: Double = 0.0,
    var calculatedPercentageByCost: Double = 0.0,
    var calculatedPercentageByTodayPrice: Double = 0.0,
    var securityId: Long = 0,
    var securityTitle: String = "",
    var instrumentStateTitle: String = ""
) : SortableItem() {

    private var companyName: String = ""

    /**
     * Strips trailing spaces only, not leading spaces or other whitespace; for example "Acme  "
     * becomes "Acme", and an all-space or empty name becomes "".
     */
    fun getTrimmedCompanyName(): String {
        var endIndex = companyName.length
        while (endIndex > 0 && companyName[endIndex - 1] == ' ') {
            endIndex--
        }
        return companyName.substring(0, endIndex)
    }

    /**
     * Matches any of these codes anywhere in the ISIN, not just at a fixed position.
     */
    fun isBondInstrument(): Boolean {
        return instrumentIsin.contains("B3") ||
                instrumentIsin.contains("B4") ||
                instrumentIsin.contains("B5") ||
                instrumentIsin.contains("B6") ||
                instrumentIsin.contains("B7") ||
                instrumentIsin.contains("K1")
    }

    /**
     * Looks up only fields declared on `AssetItem` itself, not inherited ones; an unknown name or
     * any reflection failure gives null instead of throwing.
     */
    override fun getValue(name: String): Any? {
        return try {
            AssetItem::class.java.getDeclaredField(name)[this]
        } catch (e: Exception) {
            null
        }
    }

    /**
     * True when the state title contains this fixed marker text anywhere.
     */
    fun isInstrumentStateRestricted() = instrumentStateTitle.contains("ممنوع-متوقف")
}
