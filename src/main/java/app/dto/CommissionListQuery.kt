/*
 * Serializable request holding isin, order side, price, quantity and order id.
 */
package app.dto

import java.io.Serializable

data class CommissionListQuery(
    private val isin: String,
    private val orderSide: String,
    private val price: Long,
    private val quantity: Long,
    private val orderId: Int
) :
    Serializable
