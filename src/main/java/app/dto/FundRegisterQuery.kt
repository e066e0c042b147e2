/*
 * Pairs a fund type id with a verification code as a serializable request value that equals
 * another only when both strings match.
 */
package app.dto

import java.io.Serializable

class FundRegisterQuery(
        private val fundTypeId: String,
        private val verificationCode: String
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FundRegisterQuery) return false

        if (fundTypeId != other.fundTypeId) return false
        if (verificationCode != other.verificationCode) return false

        return true
    }

    /**
     * The result is fundTypeId.hashCode() * 31 + verificationCode.hashCode(), wrapping on Int
     * overflow.
     */
    override fun hashCode(): Int {
        var result = fundTypeId.hashCode()
        result = 31 * result + verificationCode.hashCode()
        return result
    }

    override fun toString(): String {
        return "FundRegisterQuery(fundTypeId=$fundTypeId, verificationCode=$verificationCode)"
    }
}
