package payment.config

object PaymentConfig {
    const val BASE_URL = "https://mobile.broker.example/"

    /** Payment return page, with the app's fund orders deep link as callback */
    val RETURN_URL: String = BASE_URL + "payment-return.html?callback=asatrader://fund-orders"
}
