/*
 * Forwards a free-text security search to the API-key Retrofit service and returns its raw
 * response.
 */
package app.api

import app.network.ApiServiceFactory

class SecuritySearchRepository {
    private val api =
        ApiServiceFactory.createApiKeyService(SecuritySearchService::class.java)

    suspend fun searchMarketSecurities(query: String) = api.searchMarketSecurities(query)
}
