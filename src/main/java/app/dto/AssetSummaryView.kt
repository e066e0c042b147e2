/*
 * Display view of a portfolio summary that overrides `SecurityPortfolioItem` properties so the
 * screen always shows usable text. Money and gain getters read the superclass value and put a
 * default in place of null or "--". Per-share quantity getters always return "--", since a summary
 * spans several instruments.
 */
package app.dto

import kotlin.jvm.Transient

class AssetSummaryView : SecurityPortfolioItem() {

    @Transient
    override var startAssetValue: String = ""
        get() = super.startAssetValue.valueOrDefault()

    @Transient
    override var startAssetCost: String = ""
        get() = super.startAssetCost.valueOrDefault()

    /**
     * Percentages default to "100" rather than "0", so a missing start share of the portfolio
     * shows as the whole of it.
     */
    @Transient
    override var startAssetPercentage: String = ""
        get() = super.startAssetPercentage.valueOrDefault(defaultValue = "100")

    @Transient
    override var startUnRealizedGain: String = ""
        get() = super.startUnRealizedGain.valueOrDefault()

    @Transient
    override var eraTotalBuyPrice: String = ""
        get() = super.eraTotalBuyPrice.valueOrDefault()

    @Transient
    override var eraTotalSalePrice: String = ""
        get() = super.eraTotalSalePrice.valueOrDefault()

    @Transient
    override var eraTotalUnderwritingPrice: String = ""
        get() = super.eraTotalUnderwritingPrice.valueOrDefault()

    @Transient
    override var endAssetCost: String = ""
        get() = super.endAssetCost.valueOrDefault()

    @Transient
    override var endAssetPercentage: String = ""
        get() = super.endAssetPercentage.valueOrDefault(defaultValue = "100")

    @Transient
    override var endCapital: String = ""
        get() = super.endCapital.valueOrDefault()

    @Transient
    override var endUnRealizedGain: String = ""
        get() = super.endUnRealizedGain.valueOrDefault()


    @Transient
    override var eraUnRealizedGain: String = ""
        get() = super.eraUnRealizedGain.valueOrDefault()

    @Transient
    override var eraCashGain: String = ""
        get() = super.eraCashGain.valueOrDefault()

    @Transient
    override var eraGain: String = ""
        get() = super.eraGain.valueOrDefault()

    @Transient
    override var eraRealizedGain: String = ""
        get() = super.eraRealizedGain.valueOrDefault()

    /**
     * Share counts have no meaning across a mix of instruments, so this and the quantity getters
     * below ignore any stored value and always show "--".
     */
    @Transient
    override var startNumberOfShares: String = ""
        get() = "--"

    @Transient
    override var eraSaleQuantity: String = ""
        get() = "--"

    @Transient
    override var eraBuyQuantity: String = ""
        get() = "--"

    @Transient
    override var eraCapitalIncreaseQuantity: String = ""
        get() = "--"

    @Transient
    override var endNumberOfShares: String = ""
        get() = "--"

    /**
     * Treats a missing value or the "--" placeholder as [defaultValue].
     */
    private fun String?.valueOrDefault(defaultValue: String = "0"): String {
        return when (this) {
            // Both null and the placeholder fall back to the default; for example, a null
            // `endCapital` gives "0", and a "--" `endAssetPercentage` gives "100". Any other
            // string, including "", passes through unchanged.
            null, "--" -> defaultValue
            else -> this
        }
    }
}
