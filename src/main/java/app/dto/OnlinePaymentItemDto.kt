package app.dto

/** One online (PayWay) payment of the request/payWayPayments list. */
data class OnlinePaymentItemDto(
    val entryDate: String = "",
    val price: Long = 0,
    val status: String = "",
    val traceNo: String? = null
)
