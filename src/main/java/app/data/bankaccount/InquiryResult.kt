/*
 * Outcome of an add or reprocess request: pending, further processing with a message, or an error.
 */
package app.data.bankaccount

sealed interface InquiryResult {
    object Pending: InquiryResult

    data class NeedProcess(
        val message: String
    ): InquiryResult

    data class Error(
        val errorMessage: String?
    ): InquiryResult
}
