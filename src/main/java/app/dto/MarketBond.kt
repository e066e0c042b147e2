/*
 * Carries one market bond row for a sortable table, with prices, quantities, dates, yield figures
 * and interest terms. Besides the raw values it derives a yield percentage and a debt type label,
 * and lets sorting reach public getters by property name through reflection. Equality and hashing
 * cover all fifteen constructor values in the same order, private ones included.
 */
package app.dto

import app.order3.SortableItem

/**
 * ytmPercent is built from ydYtm, not todayYtm, by multiplying by 100, so 0.185 reads as 18.5.
 * getValue turns "symbol" into getSymbol() and invokes it, and a missing method or any exception
 * becomes null. Private ydYtm and debtType have no public getter, so sorting by those names yields
 * null, while their derived ytmPercent and debtTypeTitle are reachable.
 */
class MarketBond(
    val instrumentIsin: String = "",
    val symbol: String = "",
    val start: String = "",
    val until: String? = "",
    val lastTradedPrice: Long = 0,
    val lastMonthTradedQuantity: Long = 0,
    val closingPriceYd: Long = 0,
    val lastTradedDate: String? = "",
    private val ydYtm: Double = 0.0,
    val todayYtm: Double = 0.0,
    private val debtType: Int = 0,
    val payInterestInterval: Int? = 0,
    val nominalInterest: Int? = 0,
    val asset: Long = 0,
    val dayInterest: Double? = 0.0
) : SortableItem() {
    //ytm
    val ytmPercent get() = ydYtm * 100

    //debtType
    val debtTypeTitle: String
        get() =
            when (debtType) {
                // Debt types 2 and 1 each have a label, and 0 or any other code gives an empty
                // string.
                2 -> "سررسیددار"
                1 -> "دوره\u200cای"
                else -> ""
            }

    /**
     * This item type's default limit is fixed at 15.
     */
    val defaultLimit: Int
        get() = 15

    /** The value of the property [name] (the bonds table sorts by it). */
    override fun getValue(name: String): Any? =
        runCatching { javaClass.getMethod("get" + name.replaceFirstChar { it.uppercase() }).invoke(this) }.getOrNull()

    override fun toString(): String {
        return "MarketBondDto(instrumentIsin=$instrumentIsin, symbol=$symbol, start=$start, until=$until, lastTradedPrice=$lastTradedPrice, lastMonthTradedQuantity=$lastMonthTradedQuantity, closingPriceYd=$closingPriceYd, lastTradedDate=$lastTradedDate, ydYtm=$ydYtm, todayYtm=$todayYtm, debtType=$debtType, payInterestInterval=$payInterestInterval, nominalInterest=$nominalInterest, asset=$asset, dayInterest=$dayInterest)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MarketBond) return false

        if (instrumentIsin != other.instrumentIsin) return false
        if (symbol != other.symbol) return false
        if (start != other.start) return false
        if (until != other.until) return false
        if (lastTradedPrice != other.lastTradedPrice) return false
        if (lastMonthTradedQuantity != other.lastMonthTradedQuantity) return false
        if (closingPriceYd != other.closingPriceYd) return false
        if (lastTradedDate != other.lastTradedDate) return false
        if (ydYtm != other.ydYtm) return false
        if (todayYtm != other.todayYtm) return false
        if (debtType != other.debtType) return false
        if (payInterestInterval != other.payInterestInterval) return false
        if (nominalInterest != other.nominalInterest) return false
        if (asset != other.asset) return false
        if (dayInterest != other.dayInterest) return false

        return true
    }

    /**
     * Mixes every field in with the 31 multiplier, and nullable fields add 0 when null, so
     * instances that equals treats as equal hash alike.
     */
    override fun hashCode(): Int {
        var result = instrumentIsin.hashCode()
        result = 31 * result + symbol.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + (until?.hashCode() ?: 0)
        result = 31 * result + lastTradedPrice.hashCode()
        result = 31 * result + lastMonthTradedQuantity.hashCode()
        result = 31 * result + closingPriceYd.hashCode()
        result = 31 * result + (lastTradedDate?.hashCode() ?: 0)
        result = 31 * result + ydYtm.hashCode()
        result = 31 * result + todayYtm.hashCode()
        result = 31 * result + debtType
        result = 31 * result + (payInterestInterval?.hashCode() ?: 0)
        result = 31 * result + (nominalInterest?.hashCode() ?: 0)
        result = 31 * result + asset.hashCode()
        result = 31 * result + (dayInterest?.hashCode() ?: 0)
        return result
    }
}
