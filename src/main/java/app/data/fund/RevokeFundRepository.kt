package app.data.fund

import app.api.FundApi
import app.data.repository.TimedStreamFlow
import app.dto.NewApiResponse
import app.dto.RevokeFundQuery

class RevokeFundRepository {
    fun add(fundTypeId: String, revokeFundQuery: RevokeFundQuery) =
        TimedStreamFlow(requestBlock = { FundApi().addRevokeFund(fundTypeId, revokeFundQuery) })
            .withDataMapper(AddRevokeFundMapper)
            .collect()

    /**
     * Both branches use response.message, so only isSuccess separates success from error.
     */
    private object AddRevokeFundMapper : (NewApiResponse<*>) -> FundResult<String> {
        override fun invoke(response: NewApiResponse<*>): FundResult<String> =
            if (response.isSuccess) {
                FundResult.Success(response.message)
            } else {
                FundResult.Error(response.message)
            }
    }
}
