package app.dto

/** One row of the account statement (account/transactions). */
data class Transaction(
    val transactionDate: String = "",
    val transactionTypeId: Int = 0,
    val transactionTypeTitle: String = "",
    val description: String = "",
    val debit: Long = 0,
    val credit: Long = 0,
    val lastBalance: Long = 0
)
