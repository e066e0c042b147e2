/*
 * Serializable phone contact record that keeps its identity matching status as a private integer
 * and exposes it only through an enum mapping.
 */
package app.dto

import java.io.Serializable

data class CellPhoneDto(
    var callPhone: String = "",
    var contactCode: Long = 0,
    private var identityMatchingStatus: Int = 0,
    var identityMatchingStatusTitle: String = "",
    var identityMatchingDate: String = "",
    var isDefault: Boolean = false,
    var verificationStatus: Int = 0,
    var verificationStatusTitle: String = ""
) : Serializable {
    /**
     * Returns the MatchStatus constant at the stored index, so 0 gives the first declared
     * constant; a negative or too large value throws ArrayIndexOutOfBoundsException.
     */
    fun getIdentityMatchingStatus(): MatchStatus {
        return MatchStatus.values()[identityMatchingStatus]
    }

    /**
     * True only when the mapped status is MATCHED, and it fails the same way on an out-of-range
     * index.
     */
    fun isMatched(): Boolean {
        return getIdentityMatchingStatus() == MatchStatus.MATCHED
    }
}
