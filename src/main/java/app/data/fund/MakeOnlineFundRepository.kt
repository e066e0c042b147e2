/*
 * Sends an online payment for a fund type and maps the reply into a FundResult whose success value
 * is the response's String data.
 */
package app.data.fund

import fund.api.FundRepository as FundApi
import app.data.repository.TimedStreamFlow
import app.dto.NewApiResponse
import app.dto.OnlinePaymentQuery

class MakeOnlineFundRepository {
    fun add(fundTypeId: String, onlinePaymentQuery: OnlinePaymentQuery) =
        TimedStreamFlow<NewApiResponse<String>, FundResult<String>>(
            serviceFlow = { FundApi().onlinePayment(fundTypeId, onlinePaymentQuery) },
        )
            .withDataMapper(AddOnlineFundMapper)
            .collect()

    private object AddOnlineFundMapper : (NewApiResponse<String>) -> FundResult<String> {
        override fun invoke(response: NewApiResponse<String>): FundResult<String> =
            if (response.isSuccess) {
                FundResult.Success(response.data)
            } else {
                FundResult.Error(response.message)
            }
    }

    companion object {
        /**
         * This field lives in the companion object, so one value is shared by all instances; it
         * starts as null.
         */
        var lastPaymentId: String? = null
    }
}
