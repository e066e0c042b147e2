/*
 * Wraps the payment data source's save and cancel calls, reducing each response to its success
 * flag inside a RequestState that also carries a FailureResult type.
 */
package trader.repository.request

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.PaymentQuery
import app.network.FailureResult
import app.api.PaymentRepository as PaymentDataSource

class PaymentRepository {
  fun addReceipt(paymentQuery: PaymentQuery)
  : RequestState<Boolean, FailureResult> =
    TimedStreamFlow<_, Boolean> {
      // A new data-source instance is built each time this block runs.
      PaymentDataSource().savePayment(paymentQuery)
    }
      .withDataMapper { it.success }
      .collect()


  fun cancelPayment(id: String)
          : RequestState<Boolean, FailureResult> =
    TimedStreamFlow<_, Boolean> {
      PaymentDataSource().cancelPayment(id)
    }
      .withDataMapper { it.success }
      .collect()


}
