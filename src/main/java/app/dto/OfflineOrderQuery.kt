/*
 * Serializable, all-nullable order request whose one method maps a code to a value that depends on
 * whether orderSide marks a buy.
 */
package app.dto

import java.io.Serializable

data class OfflineOrderQuery(
    var requestType: Int? = null,
    var orderRequestType: Int? = null,
    var orderSide: Int? = null,
    var validityType: Int? = null,
    var validityDate: String? = null,
    var marketId: Int? = null,
    var securityId: Long? = null,
    var quantity: Long? = null,
    var fund: Long? = null,
    var thresholdPrice: Long? = null
) : Serializable {

    // Maps the given code to a side-dependent code; 0 when the code is in neither group.
    fun resolveOrderCode(code: Int?): Int {
        var result = 0
        // Only orderSide 1 counts as buy; null or any other value takes the second branch.
        val isBuy = if (orderSide != null && orderSide == 1) 1 else 0
        // For example, code 4 with orderSide 1 yields 1, and with orderSide 2 yields 2; a null
        // code is in neither list and returns 0.
        if (listOf(2, 4, 7, 8).contains(code)) {
            result = if (isBuy != 0) 1 else 2
        } else if (listOf(3, 5, 6, 9).contains(code)) {
            // Codes 3, 5, 6 and 9 give 7 for a buy and 8 otherwise.
            result = if (isBuy != 0) 7 else 8
        }
        return result
    }
}
