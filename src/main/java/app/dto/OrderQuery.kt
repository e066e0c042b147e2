/*
 * Carries an order's price, quantities, validity, account, instrument and side, where id, account,
 * instrument, side and draftId may be null.
 */
package app.dto

import java.io.Serializable

data class OrderQuery(
    var price: Long,
    var quantity: Long,
    var disclosedQuantity: Long,
    var expectedRemainingQuantity: Long,
    var id: Long?,
    var validityType: Int,
    var validityDate: String?,
    var bankAccountId: Int?,
    var instrumentId: Int?,
    var orderSide: String?,
    var draftId: String?
) : Serializable
