/*
 * Passes PayWay payment listing and new-payment requests straight through to the API-key Retrofit
 * service.
 */
package app.api

import app.network.ApiServiceFactory

class PayWayRepository {
    private val api = ApiServiceFactory.createApiKeyService(PayWayService::class.java)

    suspend fun getPayWayPayments() = api.getPayWayPayments()
    suspend fun addPayWayPayment(price: Long) = api.addPayWayPayment(price)
}
