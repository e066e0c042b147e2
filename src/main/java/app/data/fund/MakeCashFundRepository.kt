/*
 * Submits a cash payment as an uploaded file part plus its query map and reports the outcome as a
 * FundResult of String.
 */
package app.data.fund

import fund.api.FundRepository as FundApi
import app.data.repository.TimedStreamFlow
import app.network.UploadFileQuery
import app.dto.NewApiResponse

class MakeCashFundRepository {
    fun add(uploadQuery: UploadFileQuery) =
        TimedStreamFlow<NewApiResponse<*>, FundResult<String>>(
            serviceFlow = { FundApi().submitCashPayment(uploadQuery.filePart, uploadQuery.queryMap) },
        )
            .withDataMapper(AddCashFundMapper)
            .collect()

    private object AddCashFundMapper : (NewApiResponse<*>) -> FundResult<String> {
        // The response is read through a star projection, so its data is ignored: both outcomes
        // carry response.message and differ only in their wrapper.
        override fun invoke(response: NewApiResponse<*>): FundResult<String> =
            if (response.isSuccess) {
                FundResult.Success(response.message)
            } else {
                FundResult.Error(response.message)
            }
    }
}
