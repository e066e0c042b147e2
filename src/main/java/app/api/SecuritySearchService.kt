/*
 * A single Retrofit GET that sends the search text as the query parameter and returns a list of
 * matching Security entries.
 */
package app.api

import app.dto.Security
import retrofit2.Response as ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface SecuritySearchService {
    @GET("request/searchBothMarketSecurities")
    suspend fun searchMarketSecurities(@Query("query") query: String): ApiResponse<ArrayList<Security>>
}
