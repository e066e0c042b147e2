/*
 * Passes payment saving and cancelling to PaymentService, built through the API-key factory, and
 * returns its raw Retrofit responses unchanged.
 */
package app.api

import app.dto.PaymentQuery
import app.network.ApiServiceFactory

class PaymentRepository {
    private val api =
        ApiServiceFactory.createApiKeyService(PaymentService::class.java)

    suspend fun savePayment(query: PaymentQuery) = api.savePayment(query)

    suspend fun cancelPayment(id: String) = api.cancelPayment(id)
}
