/*
 * Serializable request carrying an on-demand flag, a commission, a total amount and an apply time
 * string. commission is private, yet it still takes part in equals, hashCode and toString.
 */
package app.dto

import java.io.Serializable

class ManualTransactionRequest(
    val applyOnDemand: Boolean = false,
    private val commission: Long = 0,
    val totalAmount: Long = 0,
    val applyTime:String ="",
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ManualTransactionRequest) return false

        if (applyOnDemand != other.applyOnDemand) return false
        if (commission != other.commission) return false
        if (totalAmount != other.totalAmount) return false
        if (applyTime != other.applyTime) return false

        return true
    }

    override fun hashCode(): Int {
        // The Boolean seeds the hash as 1 or 0, and each later field is folded in with 31 *
        // result; for example, true with commission 0 gives 31 before totalAmount.
        var result = if (applyOnDemand) 1 else 0
        result = 31 * result + commission.hashCode()
        result = 31 * result + totalAmount.hashCode()
        result = 31 * result + applyTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "CheckAddManualTransactionDto(applyOnDemand=$applyOnDemand, commission=$commission, totalAmount=$totalAmount, applyTime=$applyTime)"
    }


}
