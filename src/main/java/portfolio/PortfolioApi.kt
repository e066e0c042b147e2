/*
 * Declares the Retrofit HTTP contract for the portfolio endpoints under myPortfolio, with
 * arguments sent as query parameters or as a JSON body. Each method is a suspend call returning a
 * Retrofit Response, so an HTTP error arrives as an unsuccessful Response rather than an
 * exception, and callers must check it before reading the body. List endpoints share the sort,
 * page and limit parameters and return a PaginationList. Dates travel as plain strings, so their
 * format is fixed by callers, not here.
 */
package portfolio

import app.dto.AddManualTransactionQuery
import app.dto.AddReceivedProfitQuery
import app.dto.AssetDto
import app.dto.InstrumentPriceRangeDto
import app.dto.ManualTradeResponseDto
import app.dto.ManualTransactionRequest
import app.dto.PaginationList
import app.dto.ProfitDto
import app.dto.SocietyGainDto
import app.dto.StockTransaction
import app.dto.TurnOverDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PortfolioApi {
    @GET("myPortfolio/getInstrumentPriceRangeByDate")
    suspend fun getInstrumentPriceRangeByDate(
        @Query("instrumentIsin") instrumentIsin: String,
        @Query("date") date: String
    ): Response<InstrumentPriceRangeDto>

    /**
     * Takes the same AddManualTransactionQuery as addManualTradeAsset, so one built query can be
     * sent to both; this one returns a ManualTransactionRequest, not a trade result.
     */
    @POST("myPortfolio/checkForAddManualTradeAsset")
    suspend fun checkForAddManualTradeAsset(@Body query: AddManualTransactionQuery): Response<ManualTransactionRequest>

    /**
     * Query names are sent exactly as written, including the mixed capitalisation of
     * showGuaranteeValue versus HideZeroAsset. Renaming the Kotlin parameters is harmless, but
     * editing the annotation strings changes the request.
     */
    @GET("myPortfolio/asset")
    suspend fun getAsset(
        @Query("showGuaranteeValue") showGuaranteeValue: Boolean,
        @Query("HideZeroAsset") hideZeroAsset: Boolean,
        @Query("IsLastPrice") isLastPrice: Boolean,
        @Query("CalculateByTotalNumberOfShare") calculateByTotalNumberOfShare: Boolean
    ): Response<AssetDto>

    @POST("myPortfolio/addManualTradeAsset")
    suspend fun addManualTradeAsset(@Body query: AddManualTransactionQuery): Response<ManualTradeResponseDto>

    @GET("myPortfolio/assetTransactions")
    suspend fun getAssetTransactions(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("securityId") securityId: Long,
        @Query("sort") sort: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PaginationList<StockTransaction>>

    /**
     * Has the same parameters and result type as getAssetTransactions; only the path differs.
     */
    @GET("myPortfolio/aggregateTransactions")
    suspend fun getAggregatedTransactions(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("securityId") securityId: Long,
        @Query("sort") sort: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PaginationList<StockTransaction>>

    @GET("myPortfolio/gainSociety")
    suspend fun getGainSociety(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("sort") sort: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PaginationList<SocietyGainDto>>

    /**
     * showAll is a String here, unlike the Boolean flags elsewhere, so whatever text the caller
     * passes is sent unchanged.
     */
    @GET("myPortfolio/receivedProfit")
    suspend fun getReceivedProfit(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("sort") sort: String,
        @Query("filter") filter: String,
        @Query("showAll") showAll: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PaginationList<ProfitDto>>

    /**
     * Returns a PaginationList of ProfitDto, the same shape that getReceivedProfit yields.
     */
    @POST("myPortfolio/addReceivedProfit")
    suspend fun addReceivedProfit(@Body query: AddReceivedProfitQuery): Response<PaginationList<ProfitDto>>

    @GET("myPortfolio/turnOver")
    suspend fun getTurnOver(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("includeAllSecurityType") includeAllSecurityType: Boolean
    ): Response<TurnOverDto>
}
