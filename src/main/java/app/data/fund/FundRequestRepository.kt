/*
 * Fetches a fund's issuing and revoke order lists for an optional date range and turns each API
 * response into a FundResult. Each public method hands its service call to TimedStreamFlow,
 * attaches one of two private mappers and returns what collect gives back. Both mappers use the
 * same rule: a successful response becomes Success with its data, and any other becomes Error with
 * its message.
 */
package app.data.fund

import fund.api.FundRepository as FundApi
import app.data.repository.TimedStreamFlow
import app.dto.FundOrder
import app.dto.NewApiResponse

class FundRequestRepository {
    fun getIssuingOrderRequests(
        fundTypeId: String,
        fromDate: String?,
        toDate: String?,
    ) = TimedStreamFlow<NewApiResponse<List<FundOrder>>, FundResult<List<FundOrder>>>(
        serviceFlow = { FundApi().getIssuingOrderList(fundTypeId, fromDate, toDate) },
    )
        .withDataMapper(IssuingOrderRequestsMapper)
        .collect()

    fun getRevokeOrderRequests(
        fundTypeId: String,
        fromDate: String?,
        toDate: String?,
    ) = TimedStreamFlow<NewApiResponse<List<FundOrder>>, FundResult<List<FundOrder>>>(
        serviceFlow = { FundApi().getRevokeOrderList(fundTypeId, fromDate, toDate) },
    )
        .withDataMapper(RevokeOrderRequestsMapper)
        .collect()

    private object IssuingOrderRequestsMapper : (NewApiResponse<List<FundOrder>>) -> FundResult<List<FundOrder>> {
        // showSupport is never set here, so every Error from this mapper keeps its default of
        // false.
        override fun invoke(response: NewApiResponse<List<FundOrder>>): FundResult<List<FundOrder>> =
            if (response.isSuccess) {
                FundResult.Success(response.data)
            } else {
                FundResult.Error(response.message)
            }
    }

    private object RevokeOrderRequestsMapper : (NewApiResponse<List<FundOrder>>) -> FundResult<List<FundOrder>> {
        override fun invoke(response: NewApiResponse<List<FundOrder>>): FundResult<List<FundOrder>> =
            if (response.isSuccess) {
                FundResult.Success(response.data)
            } else {
                FundResult.Error(response.message)
            }
    }
}
