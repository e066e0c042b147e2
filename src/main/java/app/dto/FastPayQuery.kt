package app.dto

/** A fast-payment (withdrawal) request: the amount and the destination sheba. */
data class FastPayQuery(val amount: Long, val sheba: String)
