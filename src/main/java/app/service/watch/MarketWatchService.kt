/*
 * Declares the watch-list endpoints as one Retrofit interface and builds a single service from it
 * when a MarketWatchService is constructed. Each public method forwards to that service and
 * returns the raw Retrofit Response. getMarketWatchSimpleInstruments is the only one that adds
 * anything: it fixes two flags of the instruments call.
 */
package app.service.watch

import app.dto.AddInstrumentToMarketQuery
import app.dto.DeleteMarketWatchDto
import app.dto.MarketPriorityQuery
import app.dto.MarketWatchDto
import app.dto.MarketWatchQuery
import app.dto.RequestResponseDto
import app.dto.StockInfo
import app.dto.WatchIdDto
import app.network.ApiServiceFactory
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The customer's watch lists and their instruments. */
class MarketWatchService {
    interface Api {
        /**
         * Add and edit take the same MarketWatchQuery and both answer with a WatchIdDto.
         */
        @POST("marketWatch/add")
        suspend fun addMarketWatch(@Body query: MarketWatchQuery): Response<WatchIdDto>

        @POST("marketWatch/edit")
        suspend fun editMarketWatch(@Body query: MarketWatchQuery): Response<WatchIdDto>

        /**
         * isEdit is sent as "true" or "false".
         */
        @GET("marketWatch/list")
        suspend fun getWatchList(@Query("isEdit") isEdit: Boolean): Response<ArrayList<MarketWatchDto>>

        /**
         * The list is named here by marketWatchLimitId, while the instrument calls take a
         * marketWatchId.
         */
        @DELETE("marketWatch/delete")
        suspend fun deleteMarketWatch(@Query("marketWatchLimitId") marketWatchLimitId: Int): Response<DeleteMarketWatchDto>

        /**
         * The reply is left as a raw Gson JsonObject.
         */
        @POST("marketWatch/setPriority")
        suspend fun setPriorityByIndex(@Body query: MarketPriorityQuery): Response<JsonObject>

        /**
         * Both flags go out as "true" or "false" on every call.
         */
        @GET("marketWatch/instruments")
        suspend fun getMarketWatchInstruments(
            @Query("marketWatchId") marketWatchId: Int,
            @Query("includeAssets") includeAssets: Boolean,
            @Query("simple") simple: Boolean,
        ): Response<ArrayList<StockInfo>>

        @POST("marketWatch/addInstrument")
        suspend fun addInstrumentToMarketWatch(@Body query: AddInstrumentToMarketQuery): Response<RequestResponseDto>
    }

    /**
     * Built once per instance and shared by every method.
     */
    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    suspend fun addMarketWatch(query: MarketWatchQuery) = api.addMarketWatch(query)
    suspend fun editMarketWatch(query: MarketWatchQuery) = api.editMarketWatch(query)
    suspend fun getWatchList(isEdit: Boolean) = api.getWatchList(isEdit)
    suspend fun deleteMarketWatch(marketWatchLimitId: Int) = api.deleteMarketWatch(marketWatchLimitId)
    suspend fun setPriorityByIndex(query: MarketPriorityQuery) = api.setPriorityByIndex(query)
    suspend fun getMarketWatchInstruments(marketWatchId: Int, includeAssets: Boolean, simple: Boolean) =
        api.getMarketWatchInstruments(marketWatchId, includeAssets, simple)
    /**
     * Sends includeAssets=false and simple=true. For example, a marketWatchId of 7 gives
     * marketWatchId=7&includeAssets=false&simple=true.
     */
    suspend fun getMarketWatchSimpleInstruments(marketWatchId: Int) = api.getMarketWatchInstruments(marketWatchId, false, true)
    suspend fun addInstrumentToMarketWatch(query: AddInstrumentToMarketQuery) = api.addInstrumentToMarketWatch(query)
}
