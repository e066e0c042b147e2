/*
 * One serializable order book level; nullIfZero returns null when price, quantity and number are
 * all zero.
 */
package app.dto

import java.io.Serializable

data class BidAskItem(
    var price: Long,
    var quantity: Long,
    var number: Long
) : Serializable {
    fun nullIfZero(): BidAskItem? {
        return if (price == 0L && quantity == 0L && number == 0L) null else this
    }
}
