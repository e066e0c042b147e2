/*
 * Adds payment requests and lists them for a date range through the payment service. Each call
 * wraps a new PaymentService call in TimedStreamFlow, reshapes the reply with withDataMapper, and
 * returns the RequestState from collect().
 */
package app.fastpay

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.FastPayQuery
import app.dto.PaymentRequestDto
import app.network.FailureResult
import data.payment.PaymentService as FastPayService

class FastPayRepository {

    fun addPaymentRequest(addFastPayQuery: FastPayQuery):
        RequestState<AddPaymentRequestResult, FailureResult> {
        return TimedStreamFlow<_, AddPaymentRequestResult> { FastPayService().addPayment(addFastPayQuery) }
            .withDataMapper {
                it.result.let {
                    // Success wins even if error messages are present. Otherwise the first error
                    // message is used, and a blank one becomes an empty string. Only with no
                    // messages does it fall back to exceptionMessage, or an empty string if that
                    // is null.
                    when {
                        it.isSuccess -> AddPaymentRequestResult.Success
                        it.errorMessages.isNotEmpty() -> {
                            AddPaymentRequestResult.Error(
                                message = it.errorMessages[0].message.let {
                                    if (it.isNotBlank()) it else ""
                                }
                            )
                        }
                        else -> {
                            AddPaymentRequestResult.Error(message = it.exceptionMessage ?: "")
                        }
                    }
                }
            }.collect()
    }

    fun getPaymentRequests(fromDate:String,toDate:String):
        RequestState<ArrayList<PaymentRequestDto>, FailureResult> {
        return TimedStreamFlow<_, ArrayList<PaymentRequestDto>> { FastPayService().getPaymentRequests(fromDate,toDate) }
            .withDataMapper { it.result.paymentRequests }
            .collect()
    }

}
