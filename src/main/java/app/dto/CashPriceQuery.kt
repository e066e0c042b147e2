package app.dto

/** The amount sent to the customer-club login and cash request. */
data class CashPriceQuery(val amount: Long)
