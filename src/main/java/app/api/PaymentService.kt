/*
 * Declares the Retrofit endpoints that create a payment from a PaymentQuery body and cancel a
 * payment by its id.
 */
package app.api

import app.dto.PaymentQuery
import app.dto.SuccessResponse
import retrofit2.Response as ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Query

interface PaymentService {
    @POST("request/savePayment")
    suspend fun savePayment(
        @Body query: PaymentQuery
    ): ApiResponse<SuccessResponse>

    /**
     * The id goes in the query string, because this DELETE carries no body.
     */
    @DELETE("request/cancelPayment")
    suspend fun cancelPayment(
        @Query("id") id: String
    ): ApiResponse<SuccessResponse>
}
