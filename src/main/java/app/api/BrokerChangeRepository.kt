/*
 * Wraps the broker-change Retrofit service, built by ApiServiceFactory.createApiKeyService, and
 * passes each call straight through, so callers get the raw Retrofit response and must check its
 * status and body.
 */
package app.api

import app.dto.SecurityIdListQuery
import app.network.ApiServiceFactory

class BrokerChangeRepository {
    private val api =
        ApiServiceFactory.createApiKeyService(BrokerChangeService::class.java)

    /**
     * A null fromDate or toDate is passed on as null, and Retrofit then leaves that query
     * parameter out of the URL.
     */
    suspend fun getBrokerChanges(
        fromDate: String?,
        toDate: String?,
        sort: String,
        filter: String,
        page: Int,
        limit: Int,
    ) = api.getBrokerChanges(
        fromDate = fromDate,
        toDate = toDate,
        sort = sort,
        filter = filter,
        page = page,
        limit = limit,
    )

    suspend fun saveBrokerChange(query: SecurityIdListQuery) = api.saveBrokerChange(query)

    suspend fun cancelBrokerChange(requestId: String) = api.cancelBrokerChange(requestId)
}
