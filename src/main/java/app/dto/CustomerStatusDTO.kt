/*
 * Serializable customer balance snapshot that holds one SettlementEntry per settlement date; every
 * field defaults to zero or empty, so a no-argument instance is blank.
 */
package app.dto

import java.io.Serializable

data class CustomerStatusDTO(val id: Int = 0 , val lastBalance: Double = 0.0, val futureCash3: Double = 0.0, val blockedBalance: Double = 0.0, val bankBlockedBalance: Double = 0.0, val amountCustomers: ArrayList<SettlementEntry> = ArrayList()) : Serializable {

    class SettlementEntry(val settlementDate: String = "", val settlementDelay: Int = 0 , val adjustedBalance: Double = 0.0 , val availableBalance: Double = 0.0) : Serializable



}
