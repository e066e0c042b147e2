/*
 * Retrofit client for per-instrument data keyed by isin, through the authorized service. Only
 * setInstrumentNote sends a body. Each public method forwards its arguments unchanged and returns
 * the raw Response.
 */
package app.data.remote

import app.dto.InstrumentChart
import app.dto.InstrumentNoteQuery
import app.dto.MarketDepth
import app.dto.RequestResponseDto
import app.dto.StockInfo
import app.dto.TradeHistory
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Instrument data: one instrument, its chart, the whole list as CSV, the customer's note, its order book and trades. */
class InstrumentApi {
    interface Api {
        @GET("instrument/get")
        suspend fun getInstrument(@Query("isin") isin: String): Response<StockInfo>

        /**
         * daysBack is sent as is; nothing here checks it for zero or negative values.
         */
        @GET("instrument/chart")
        suspend fun getInstrumentChart(@Query("isin") isin: String, @Query("daysBack") daysBack: Int): Response<InstrumentChart>

        /**
         * The whole CSV arrives as one String; no parsing happens in this class.
         */
        @GET("instruments/csv")
        suspend fun getInstrumentCsv(): Response<String>

        @POST("instrument/note")
        suspend fun setInstrumentNote(@Body query: InstrumentNoteQuery): Response<RequestResponseDto>

        @GET("instrument/marketDepth")
        suspend fun getMarketDepthList(@Query("isin") isin: String): Response<MarketDepth>

        /**
         * fromDate and toDate are plain strings in whatever format the caller builds; nothing here
         * checks them.
         */
        @GET("instrument/tradeHistory")
        suspend fun getTradeHistory(@Query("isin") isin: String, @Query("fromDate") fromDate: String, @Query("toDate") toDate: String): Response<ArrayList<TradeHistory>>
    }

    /**
     * One Api proxy per InstrumentApi instance, used by every wrapper below.
     */
    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    suspend fun getInstrument(isin: String) = api.getInstrument(isin)
    suspend fun getInstrumentChart(isin: String, daysBack: Int) = api.getInstrumentChart(isin, daysBack)
    suspend fun getInstrumentCsv() = api.getInstrumentCsv()
    suspend fun setInstrumentNote(query: InstrumentNoteQuery) = api.setInstrumentNote(query)
    suspend fun getMarketDepthList(isin: String) = api.getMarketDepthList(isin)
    suspend fun getTradeHistory(isin: String, fromDate: String, toDate: String) = api.getTradeHistory(isin, fromDate, toDate)
}
