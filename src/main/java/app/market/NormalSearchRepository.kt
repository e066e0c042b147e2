/*
 * Retrofit client for one search of normal-market securities by text with a result limit; the
 * public method returns the raw Response.
 */
package app.market

import app.dto.Security
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** Searches the securities of the normal (non-off-market) list, next to request/searchBothMarketSecurities. */
class NormalSearchRepository {
    interface Api {
        @GET("request/searchNormalSecurities")
        suspend fun searchNormals(@Query("query") query: String, @Query("limit") limit: Int): Response<ArrayList<Security>>
    }

    /**
     * Built with createApiKeyService rather than the createAuthorizedService used by most other
     * clients here.
     */
    private val api = ApiServiceFactory.createApiKeyService(Api::class.java)

    suspend fun searchNormals(query: String, limit: Int) = api.searchNormals(query, limit)
}
