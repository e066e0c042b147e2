/*
 * Submits a revoke request for a fund type and maps the reply into a FundResult of String.
 */
package app.data.fund

import fund.api.FundRepository as FundApi
import app.data.repository.TimedStreamFlow
import app.dto.NewApiResponse
import app.dto.RevokeFundQuery

class RevokeFundRepository {
    fun add(fundTypeId: String, revokeFundQuery: RevokeFundQuery) =
        TimedStreamFlow<NewApiResponse<*>, FundResult<String>>(serviceFlow = { FundApi().revoke(fundTypeId, revokeFundQuery) })
            .withDataMapper(AddRevokeFundMapper)
            .collect()

    private object AddRevokeFundMapper : (NewApiResponse<*>) -> FundResult<String> {
        // As in the cash mapper, the data is ignored behind the star projection, and the message
        // is returned for both success and failure.
        override fun invoke(response: NewApiResponse<*>): FundResult<String> =
            if (response.isSuccess) {
                FundResult.Success(response.message)
            } else {
                FundResult.Error(response.message)
            }
    }
}
