package app.dto

/** The fastPay/getPaymentRequests reply: the customer's payment requests. */
data class PaymentRequestList(val paymentRequests: ArrayList<PaymentRequestDto> = ArrayList())
