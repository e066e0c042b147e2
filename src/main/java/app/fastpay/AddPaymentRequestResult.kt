/*
 * Outcome of adding a payment request: success, or error with message text.
 */
package app.fastpay

sealed class AddPaymentRequestResult {

    object Success : AddPaymentRequestResult()

    data class Error(val message: String) : AddPaymentRequestResult()
}
