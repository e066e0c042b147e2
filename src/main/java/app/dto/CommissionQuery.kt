/*
 * Bundles isin, side, price, quantity and an optional fund into one mutable Serializable value.
 */
package app.dto

import java.io.Serializable

data class CommissionQuery (
    var isin: String,
    var orderSide: String,
    var price: Long,
    var quantity: Long,
    var fund: Long?
) : Serializable
