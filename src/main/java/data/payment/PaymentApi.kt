/*
 * Retrofit interface for fast-pay endpoints: submitting a payment request, reading constraints,
 * and listing payment requests between two dates. Each is a suspend call returning the raw
 * Retrofit Response around a ResultWrapped body.
 */
package data.payment

import app.dto.FastPayQuery
import app.dto.FastPaymentResultDto as FastPaymentResult
import app.dto.ConstraintDto
import app.dto.PaymentRequestList
import com.cylaren.trader.data.service.ResultWrapped
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PaymentApi {

    @POST("fastPay/addPaymentRequest")
    suspend fun addPaymentRequest(@Body request: FastPayQuery): Response<ResultWrapped<FastPaymentResult>>

    @GET("fastPay/getConstraints")
    suspend fun fetchConstraints(): Response<ResultWrapped<ConstraintDto>>

    /**
     * Both dates go out as the fromDate and toDate query parameters exactly as given, with no
     * formatting here.
     */
    @GET("fastPay/getPaymentRequests")
    suspend fun fetchPaymentRequests(
        @Query("fromDate") paymentRequestFromDate: String,
        @Query("toDate") paymentRequestToDate: String
    ): Response<ResultWrapped<PaymentRequestList>>

}
