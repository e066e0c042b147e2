/*
 * A single Retrofit GET that returns a list of BalanceDto, wrapped in retrofit2.Response so the
 * caller can check the status.
 */
package app.api

import app.dto.BalanceDto
import retrofit2.Response as ApiResponse
import retrofit2.http.GET

interface PaymentBalanceService {
    @GET("request/paymentAvailableBalance")
    suspend fun getPaymentAvailableBalance(): ApiResponse<ArrayList<BalanceDto>>
}
