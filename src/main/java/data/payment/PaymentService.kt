/*
 * Thin pass-through to PaymentApi, which forwards each argument unchanged and returns the Retrofit
 * Response. Callers therefore check HTTP status and catch network exceptions themselves.
 */
package data.payment

import app.dto.FastPayQuery
import app.dto.FastPaymentResultDto as FastPaymentResult
import app.dto.ConstraintDto
import app.dto.PaymentRequestList
import app.network.ApiServiceFactory
import com.cylaren.trader.data.service.ResultWrapped
import retrofit2.Response

class PaymentService {

    /**
     * The authorized service is built when PaymentService is constructed, not on first call.
     */
    private val api: PaymentApi =
        ApiServiceFactory.createAuthorizedService(PaymentApi::class.java)

    suspend fun addPayment(request: FastPayQuery): Response<ResultWrapped<FastPaymentResult>> =
        api.addPaymentRequest(request)

    suspend fun getConstraints(): Response<ResultWrapped<ConstraintDto>> =
        api.fetchConstraints()

    suspend fun getPaymentRequests(
        fromDate: String,
        toDate: String
    ): Response<ResultWrapped<PaymentRequestList>> =
        api.fetchPaymentRequests(fromDate, toDate)

}
