/*
 * Declares the Retrofit endpoints for online payments: a GET that lists payments and a POST that
 * returns a payment link.
 */
package app.api

import app.dto.OnlinePaymentItemDto
import app.dto.OnlinePaymentLink
import retrofit2.Response as ApiResponse
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PayWayService {
    @GET("request/payWayPayments")
    suspend fun getPayWayPayments(): ApiResponse<ArrayList<OnlinePaymentItemDto>>

    /**
     * The price is sent as a URL query parameter, not in a request body.
     */
    @POST("request/addPayWayPayment")
    suspend fun addPayWayPayment(@Query("price") price: Long): ApiResponse<OnlinePaymentLink>
}
