package app.dto

import java.io.Serializable

/**
 * A class which contains redirect url to online payment gateway.
 */
class OnlinePaymentLink : Serializable {
    /**
     * Online payment link.
     */
    lateinit var redirectUrl: String
        /**
         * Set only through deserialization or reflection; reading before that throws.
         */
        private set

    /**
     * Equality and hash both rest on redirectUrl alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnlinePaymentLink) return false

        if (redirectUrl != other.redirectUrl) return false

        return true
    }

    override fun hashCode(): Int {
        return redirectUrl.hashCode()
    }

    override fun toString(): String {
        return "OnlinePaymentLinkDto(redirectUrl=$redirectUrl)"
    }

}
