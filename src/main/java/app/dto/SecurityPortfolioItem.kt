/*
 * Holds one security's portfolio figures for the start, era and end groups as strings, and reads
 * each figure through valueOrPlaceholder so missing or zero values come back as EMPTY_PLACEHOLDER.
 * Only securityTitle, securityId and companyName are stored and returned raw. No setter is public:
 * values are written inside the class or, for the open properties with protected setters, by
 * subclasses, which may also override those getters.
 */
package app.dto

import java.io.Serializable

open class SecurityPortfolioItem : Serializable {
    /**
     * Returned exactly as stored, with no placeholder applied, so an unset title reads as empty.
     */
    var securityTitle: String = ""
        private set
    private var securityId: String = ""
    private var companyName: String = ""
    /**
     * Open with a protected setter, so a subclass may write it or override the getter, which then
     * skips valueOrPlaceholder unless the override applies it too.
     */
    open var startNumberOfShares: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    /**
     * Not open and privately set: subclasses can read this figure but cannot set or override it.
     */
    var startAverageBuyPrice: String = ""
        get() = field.valueOrPlaceholder()
        private set
    open var startAssetValue: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    var startBuyPrice: String = ""
        get() = field.valueOrPlaceholder()
        private set
    open var startAssetCost: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var startAssetPercentage: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var startUnRealizedGain: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var eraBuyQuantity: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    var eraAverageBuyPrice: String = ""
        get() = field.valueOrPlaceholder()
        private set
    open var eraTotalBuyPrice: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var eraSaleQuantity: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    var eraAverageSalePrice: String = ""
        get() = field.valueOrPlaceholder()
        private set
    open var eraTotalSalePrice: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    var eraUnderwritingQuantity: String = ""
        get() = field.valueOrPlaceholder()
        private set
    open var eraTotalUnderwritingPrice: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var eraCapitalIncreaseQuantity: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var endNumberOfShares: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    var endBuyPrice: String = ""
        get() = field.valueOrPlaceholder()
        private set
    open var endAssetCost: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var endAssetPercentage: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var endCapital: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var endUnRealizedGain: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var eraUnRealizedGain: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var eraCashGain: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var eraGain: String = ""
        get() = field.valueOrPlaceholder()
        protected set
    open var eraRealizedGain: String = ""
        get() = field.valueOrPlaceholder()
        protected set

    // Null, empty and zero values are shown as EMPTY_PLACEHOLDER.
    fun String?.valueOrPlaceholder() =
        if (this.isNullOrEmpty() || listOf("0", "0.0", "").contains(this)) EMPTY_PLACEHOLDER else this

    companion object {
        /**
         * Returned for null, empty, "0" or "0.0", so any figure left at its "" default reads as
         * "--"; other zero spellings such as "0.00" or "00" pass through unchanged because the
         * check compares exact text.
         */
        const val EMPTY_PLACEHOLDER = "--"
    }
}
