package app.dto

import java.io.Serializable

/**
 * Query of online payment.
 *
 * @property returnUrl Return url after finished payment.
 * @property amount Amount of authorization payment.
 */
class OnlinePaymentQuery(
    private val returnUrl: String,
    private val amount: Long
) : Serializable {

    /**
     * Fields are private, so this equality and toString are the only outside views of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnlinePaymentQuery) return false

        if (returnUrl != other.returnUrl) return false
        if (amount != other.amount) return false

        return true
    }

    /**
     * Amount is a Long, hashed through hashCode rather than added as an Int.
     */
    override fun hashCode(): Int {
        var result = returnUrl.hashCode()
        result = 31 * result + amount.hashCode()
        return result
    }

    override fun toString(): String {
        return "OnlinePaymentQuery(returnUrl=$returnUrl, amount=$amount)"
    }
}
