/*
 * Serializable form of a manually entered trade; every field has a default, so an empty instance
 * can be built and filled in field by field.
 */
package app.dto

import java.io.Serializable

data class AddManualTransactionQuery(
    var instrumentIsin: String = "",
    var checkPrice: Boolean = false,
    var calculateCommission: Boolean = false,
    var price: Long= 0,
    var quantity: Long = 0,
    var tradeDate: String = "",
    var tradeTime: String = "",
    var securityId: Int = 0,
    var tradeTransactionType: Int = 0
) : Serializable
