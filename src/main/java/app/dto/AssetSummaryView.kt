package app.dto

import kotlin.jvm.Transient

/**
 * Summary row for a whole portfolio: money and percentage getters fall back to defaults when the
 * parent value is null or "--", while share-count getters always show "--".
 */
class AssetSummaryView : SecurityPortfolioItem() {

    /**
     * These shadow fields are excluded from serialization and never read here; every getter reads
     * the parent's value instead.
     */
    @Transient
    private var startAssetValue: String? = ""

    @Transient
    private var startAssetCost: String? = ""

    @Transient
    private var startAssetPercentage: String? = ""

    @Transient
    private var startUnRealizedGain: String? = ""

    @Transient
    private var eraTotalBuyPrice: String? = ""

    @Transient
    private var eraTotalSalePrice: String? = ""

    @Transient
    private var eraTotalUnderwritingPrice: String? = ""

    @Transient
    private var endAssetCost: String? = ""

    @Transient
    private var endAssetPercentage: String? = ""

    @Transient
    private var endCapital: String? = ""

    @Transient
    private var endUnRealizedGain: String? = ""


    @Transient
    private var eraUnRealizedGain: String? = ""

    @Transient
    private var eraCashGain: String? = ""

    @Transient
    private var eraGain: String? = ""

    @Transient
    private var eraRealizedGain: String? = ""

    @Transient
    private var startNumberOfShares: String? = ""

    @Transient
    private var eraSaleQuantity: String? = ""

    @Transient
    private var eraBuyQuantity: String? = ""

    @Transient
    private var eraCapitalIncreaseQuantity: String? = ""

    @Transient
    private var endNumberOfShares: String? = ""

    override fun getStartAssetValue(): String {
        return super.getStartAssetValue().valueOrDefault()
    }

    override fun getStartAssetCost(): String {
        return super.getStartAssetCost().valueOrDefault()
    }

    override fun getStartAssetPercentage(): String {
        // A summary covers the whole portfolio, so a missing starting share is shown as 100
        // percent rather than 0.
        return super.getStartAssetPercentage().valueOrDefault(defaultValue = "100")
    }

    override fun getStartUnRealizedGain(): String {
        return super.getStartUnRealizedGain().valueOrDefault()
    }

    override fun getEraTotalBuyPrice(): String {
        return super.getEraTotalBuyPrice().valueOrDefault()
    }

    override fun getEraTotalSalePrice(): String {
        return super.getEraTotalSalePrice().valueOrDefault()
    }

    override fun getEraTotalUnderwritingPrice(): String {
        return super.getEraTotalUnderwritingPrice().valueOrDefault()
    }

    override fun getEndAssetCost(): String {
        return super.getEndAssetCost().valueOrDefault()
    }

    override fun getEndAssetPercentage(): String {
        // Same as the starting percentage: a missing ending share defaults to "100".
        return super.getEndAssetPercentage().valueOrDefault(defaultValue = "100")
    }

    override fun getEndCapital(): String {
        return super.getEndCapital().valueOrDefault()
    }

    override fun getEndUnRealizedGain(): String {
        return super.getEndUnRealizedGain().valueOrDefault()
    }

    override fun getEraUnRealizedGain(): String {
        return super.getEraUnRealizedGain().valueOrDefault()
    }

    override fun getEraCashGain(): String {
        return super.getEraCashGain().valueOrDefault()
    }

    override fun getEraGain(): String {
        return super.getEraGain().valueOrDefault()
    }

    override fun getEraRealizedGain(): String {
        return super.getEraRealizedGain().valueOrDefault()
    }

    /**
     * Share counts from different instruments cannot be summed meaningfully, so the summary always
     * shows "--" whatever the parent holds.
     */
    override fun getStartNumberOfShares(): String {
        return "--"
    }

    override fun getEraSaleQuantity(): String {
        return "--"
    }

    override fun getEraBuyQuantity(): String {
        return "--"
    }

    override fun getEraCapitalIncreaseQuantity(): String {
        return "--"
    }

    override fun getEndNumberOfShares(): String {
        return "--"
    }

    /**
     * Treats a missing value or the "--" placeholder as [defaultValue].
     */
    private fun String?.valueOrDefault(defaultValue: String = "0"): String {
        // Only null and the exact string "--" are replaced; an empty string or other text passes
        // through unchanged.
        return when (this) {
            null, "--" -> defaultValue
            else -> this
        }
    }
}
