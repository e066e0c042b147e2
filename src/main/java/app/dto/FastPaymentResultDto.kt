package app.dto

/**
 * Structured result for fast payment flow.
 */
data class FastPaymentResultDto(
    val result: Boolean = false,
    val isSuccess: Boolean = false,
    val errorMessages: List<ErrorMessage> = emptyList(),
    val exceptionMessage: String? = null
)
