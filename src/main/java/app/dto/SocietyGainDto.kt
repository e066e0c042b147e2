/*
 * Holds the figures for one society record of a security: applied cash and gain quantities, share
 * counts, percentages, preemption details and a numeric increase type. getIncreaseTypeLabel turns
 * that type into display text.
 */
package app.dto

import java.io.Serializable

data class SocietyGainDto(
    val id: Long = 0,
    val appliedCashQuantity: Long = 0,
    val appliedGainQuantity: Long = 0,
    val buyNumberOfShares: Long = 0,
    val giftRecapPercent: Double = 0.0,
    val ipoRecapPercent: Double = 0.0,
    val preemptionNumberOfShares: Long = 0,
    val preemptionSaleAmount: Double = 0.0,
    val preemptionSecurityTitle: String = "",
    val saleNumberOfShares: Long = 0,
    val securityId: Int = 0,
    val securityTitle: String = "",
    val societyDate: String = "",
    val totalGainPercent: Double = 0.0,
    val usedPreemptionQuantity: Long = 0,
    val societyIncreaseType: Int = 0

): Serializable {
    /**
     * Maps societyIncreaseType to a fixed label, with one text each for 1, 2 and 3. The default of
     * 0, or any other value, yields an empty string.
     */
    fun getIncreaseTypeLabel(): String {
        if(societyIncreaseType == 1){
            return "\u0622\u0648\u0631\u062f\u0647 \u0646\u0642\u062f\u06cc"
        } else if(societyIncreaseType == 2){
            return "\u0633\u0647\u0627\u0645 \u062c\u0627\u06cc\u0632\u0647"
        } else if(societyIncreaseType == 3){
            return "\u0622\u0648\u0631\u062f\u0647 \u0646\u0642\u062f\u06cc \u0648 \u0633\u0647\u0627\u0645 \u062c\u0627\u06cc\u0632\u0647"
        } else {
            return ""
        }

    }
}
