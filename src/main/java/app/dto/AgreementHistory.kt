/*
 * Records one submission in an agreement's history: when it was submitted, through which channel
 * and whether it was agreed. Equality and hashing are by value over all three fields.
 */
package app.dto

import java.io.Serializable

class AgreementHistory(
    val submitDate: String = "",
    private val channel: Int = 0,
    val isAgree: Boolean? = null,


) : Serializable {
    /**
     * Channel 1 gives one label, and every other value, including the default 0, gives the other.
     */
    val channelTitle get() = if (channel == 1) "امضا آنلاین" else "حضوری"
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AgreementHistory) return false
        if (submitDate != other.submitDate) return false
        if (channel != other.channel) return false
        if (isAgree != other.isAgree) return false
        return true
    }
    override fun hashCode(): Int {
        var result = submitDate.hashCode()
        result = 31 * result + channel
        result = 31 * result + (isAgree?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AgreementHistoryDTO(submitDate=$submitDate, channel=$channel, isAgree=$isAgree)"
    }

}
