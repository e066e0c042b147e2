package app.dto

/**
 * One error of a [FastPaymentResultDto].
 */
data class ErrorMessage(val message: String = "")
