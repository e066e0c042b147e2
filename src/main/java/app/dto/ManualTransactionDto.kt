/*
 * Describes one manual share transaction and turns its numeric type and state codes into a type
 * name, status flags and the actions a row allows. Every check compares state directly, so a null
 * state makes each flag and action false.
 */
package app.dto

import java.io.Serializable

data class ManualTransactionDto(
    var transactionType: Int? = null,
    var state: Int? = null,
    val id: Long? = null,
    var cost: Double? = null,
    var price: Double? = null,
    var totalAmount: Double? = null,
    var numberOfShares: Long? = null,
    val transactionDate: String? = null,
    val requestDate: String? = null,
    var securityTitle: String? = null,
    val applyDate: String? = null
) : Serializable {

    /**
     * Types 1 and 2 map to fixed labels; null or any other code gives an empty string.
     */
    val transactionTypeName: String
        get() = when (transactionType) {
            1 -> "خرید"
            2 -> "فروش"
            else -> ""
        }

    val isApproved: Boolean
        get() = state?.let { it == 1 } ?: false

    /**
     * Unlike isApproved, this is also true for state 3; a null state gives false because null is
     * not in the list.
     */
    val isActive: Boolean
        get() = state in listOf(1, 3)

    val isRejected: Boolean
        get() = state?.let { it == 2 } ?: false

    val isCancelled: Boolean
        get() = state?.let { it == 4 } ?: false

    /** Actions a row offers: a registered one is deleted, an approved one cancelled, one awaiting applying applied or refused. */
    val canDelete: Boolean get() = state == 0
    val canCancel: Boolean get() = state == 1
    /**
     * canApply and canRefuse test the same state 3, so they are always both true or both false.
     */
    val canApply: Boolean get() = state == 3
    val canRefuse: Boolean get() = state == 3
}
