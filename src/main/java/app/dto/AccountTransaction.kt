/*
 * Serializable account statement row with date, branch, debit, credit, balance and comments.
 */
package app.dto

import java.io.Serializable

class AccountTransaction : Serializable {
    val balance: Double = 0.0
    val branchName: String? = null
    val comments: String? = null
    val creditAmount: Double = 0.0
    val debitAmount: Double = 0.0
    val transactionDate: String? = null
}
