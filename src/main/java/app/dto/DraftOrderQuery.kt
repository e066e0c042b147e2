/*
 * Immutable, serializable order draft of price, quantities, validity and optional account,
 * instrument and side.
 */
package app.dto

import java.io.Serializable

data class DraftOrderQuery(
    val price: Long,
    val quantity: Long,
    val disclosedQuantity: Long,
    val validityType: Int,
    val validityDate: String?,
    val bankAccountId: Int?,
    val instrumentId: Int?,
    val orderSide: String?
) : Serializable
