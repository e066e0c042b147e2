/*
 * Holds a user's four account amounts as immutable Long values in a serializable object compared
 * by all four.
 */
package app.dto

import java.io.Serializable

class UserAccountDto(
        val creditAmount : Long = 0 ,
        val tradableAmount : Long = 0 ,
        val availableAmount : Long = 0 ,
        val bankBlockedAmount : Long = 0
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserAccountDto) return false

        if (creditAmount != other.creditAmount) return false
        if (tradableAmount != other.tradableAmount) return false
        if (availableAmount != other.availableAmount) return false
        // The last comparison is returned directly; two default instances are equal.
        return bankBlockedAmount == other.bankBlockedAmount
    }

    /**
     * Example: amounts (1, 0, 0, 0) give 1, then 31, 961 and 29791, since Long.hashCode of 0 is 0;
     * all-zero amounts hash to 0.
     */
    override fun hashCode(): Int {
        var result = creditAmount.hashCode()
        result = 31 * result + tradableAmount.hashCode()
        result = 31 * result + availableAmount.hashCode()
        result = 31 * result + bankBlockedAmount.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserAccountDto(creditAmount=$creditAmount, tradableAmount=$tradableAmount, availableAmount=$availableAmount, bankBlockedAmount=$bankBlockedAmount)"
    }


}
