/*
 * Declares the Retrofit endpoints for general requests: a paged and filtered list, saving an
 * OfflineOrderQuery as an order request, and cancelling a request by requestId.
 */
package app.api

import app.dto.OfflineOrderQuery
import app.dto.OfflineOrderRequestDto
import app.dto.PaginationList
import app.dto.SuccessResponse
import retrofit2.Response as ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RequestService {
    @GET("request/list")
    suspend fun getRequests(
        @Query("fromDate") fromDate: String?,
        @Query("toDate") toDate: String?,
        @Query("sort") sort: String,
        @Query("filter") filter: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
    ): ApiResponse<PaginationList<OfflineOrderRequestDto>>

    @POST("request/saveOrderRequest")
    suspend fun saveOrderRequest(
        @Body query: OfflineOrderQuery
    ): ApiResponse<SuccessResponse>

    /**
     * Cancellation sends requestId as a query parameter on a DELETE with no body, on a different
     * path from the create endpoint.
     */
    @DELETE("request/cancel")
    suspend fun cancelRequest(
        @Query("requestId") requestId: String
    ): ApiResponse<SuccessResponse>
}
