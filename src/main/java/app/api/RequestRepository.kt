/*
 * Wraps RequestService to list requests by page, submit offline order requests and cancel
 * requests, passing arguments by name and returning the raw Retrofit response.
 */
package app.api

import app.dto.OfflineOrderQuery
import app.network.ApiServiceFactory

class RequestRepository {
    private val api = ApiServiceFactory.createApiKeyService(RequestService::class.java)

    /**
     * Retrofit drops null date bounds from the URL, while sort, filter, page and limit are always
     * sent.
     */
    suspend fun getRequests(
        fromDate: String?,
        toDate: String?,
        sort: String,
        filter: String,
        page: Int,
        limit: Int,
    ) = api.getRequests(
        fromDate = fromDate,
        toDate = toDate,
        sort = sort,
        filter = filter,
        page = page,
        limit = limit,
    )

    suspend fun saveOrderRequest(query: OfflineOrderQuery) = api.saveOrderRequest(query)

    suspend fun cancelRequest(requestId: String) = api.cancelRequest(requestId)
}
