/*
 * Retrofit client for the portfolio's hand-entered trades. The list call pages and filters them,
 * and three calls act on one trade by id or by reference number. Each public method passes its
 * arguments straight to the Api and returns the Retrofit Response, whose success callers must
 * check themselves.
 */
package api

import app.dto.ManualTransactionDto
import app.dto.PaginationList
import app.dto.SuccessResponse
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Transactions the customer entered by hand in the portfolio: the list, applying one, deleting one. */
class ManualTransactionApi {
    interface Api {
        @GET("myPortfolio/manualTradeAssets")
        suspend fun getManualTransactions(
            @Query("fromDate") fromDate: String?,
            @Query("toDate") toDate: String?,
            @Query("isAggregated") isAggregated: Boolean,
            @Query("filter") filter: String,
            @Query("sort") sort: String?,
            @Query("page") page: Int,
            @Query("limit") limit: Int,
        ): Response<PaginationList<ManualTransactionDto>>

        /**
         * The id travels as a query parameter even on this POST; no body is sent.
         */
        @POST("myPortfolio/applyManualTradeAsset")
        suspend fun applyManualTradeAsset(@Query("id") id: Long): Response<SuccessResponse>

        @DELETE("myPortfolio/deleteManualTradeAsset")
        suspend fun deleteManualTradeAsset(@Query("id") id: Long): Response<SuccessResponse>

        /**
         * Deletes by reference number instead of id; both deletes use DELETE with a single query
         * parameter.
         */
        @DELETE("myPortfolio/deleteManualTradeAssetByRefNo")
        suspend fun deleteManualTradeAssetByRefNo(@Query("refNo") refNo: Long): Response<SuccessResponse>
    }

    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    suspend fun getManualTransactions(fromDate: String?, toDate: String?, isAggregated: Boolean, filter: String, sort: String?, page: Int, limit: Int) =
        api.getManualTransactions(fromDate, toDate, isAggregated, filter, sort, page, limit)
    suspend fun applyManualTradeAsset(id: Long) = api.applyManualTradeAsset(id)
    suspend fun deleteManualTradeAsset(id: Long) = api.deleteManualTradeAsset(id)
    suspend fun deleteManualTradeAssetByRefNo(refNo: Long) = api.deleteManualTradeAssetByRefNo(refNo)
}
