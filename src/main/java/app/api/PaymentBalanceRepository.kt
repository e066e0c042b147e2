/*
 * Fetches the available payment balances by calling the API-key Retrofit service directly.
 */
package app.api

import app.network.ApiServiceFactory

class PaymentBalanceRepository {
    private val api =
        ApiServiceFactory.createApiKeyService(PaymentBalanceService::class.java)

    suspend fun getPaymentAvailableBalance() = api.getPaymentAvailableBalance()
}
