/*
 * Declares the Retrofit endpoints for listing, creating and cancelling broker-change requests.
 * Each suspend call returns retrofit2.Response, so non-2xx statuses arrive as unsuccessful
 * responses, while network failures still throw.
 */
package app.api

import app.dto.ChangeBrokerRequestDto
import app.dto.ChangeBrokerRequestResponse
import app.dto.PaginationList
import app.dto.SuccessResponse
import app.dto.SecurityIdListQuery
import retrofit2.Response as ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BrokerChangeService {
    /**
     * This is a paged list: page, limit, sort and filter are always sent, and the date bounds are
     * sent only when they are non-null.
     */
    @GET("request/changeBroker")
    suspend fun getBrokerChanges(
        @Query("fromDate") fromDate: String?,
        @Query("toDate") toDate: String?,
        @Query("sort") sort: String,
        @Query("filter") filter: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
    ): ApiResponse<PaginationList<ChangeBrokerRequestDto>>

    /**
     * Create and cancel use the same v2 path and differ only in HTTP method. The body is
     * serialized by the converter the factory installs.
     */
    @POST("request/changeBroker/v2")
    suspend fun saveBrokerChange(
        @Body query: SecurityIdListQuery
    ): ApiResponse<ChangeBrokerRequestResponse>

    @DELETE("request/changeBroker/v2")
    suspend fun cancelBrokerChange(
        @Query("requestId") requestId: String
    ): ApiResponse<SuccessResponse>
}
