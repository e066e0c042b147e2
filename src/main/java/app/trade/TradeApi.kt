/*
 * Retrofit endpoints for trades. Each one suspends and returns the raw Retrofit `Response`, so
 * callers must check the status code and body themselves.
 */
package app.trade

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

import java.util.ArrayList

import app.dto.PaginationList
import app.dto.TradeDetailDto
import app.dto.TradeDto

interface TradeApi {
    @GET("trade/today")
    suspend fun getTodayTrades(): Response<ArrayList<TradeDto>>

    @GET("trade/details")
    suspend fun getTradeDetails(
            @Query("instrumentId") instrumentId: String,
            @Query("tradeSide") tradeSide: String): Response<ArrayList<TradeDetailDto>>

    /**
     * The dates and sort are sent unchanged as query strings. `page` and `limit` choose which
     * slice of the paginated list comes back.
     */
    @GET("trade/getTrades")
    suspend fun getTrades(
            @Query("fromDate") fromDate: String,
            @Query("toDate") toDate: String,
            @Query("sort") sort: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int,
    ): Response<PaginationList<TradeDto>>

}
