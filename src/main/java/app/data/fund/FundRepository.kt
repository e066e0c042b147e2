/*
 * Reads the fund list and the details of one fund type from the fund service. Each call is wrapped
 * in a TimedStreamFlow that maps the response to FundResult: Success with the response data, which
 * may be null, or Error with its message.
 */
package app.data.fund

import app.data.repository.TimedStreamFlow
import app.dto.FundDetails
import app.dto.FundDto
import fund.api.FundRepository as FundService

class FundRepository {

    fun getFunds() =
        TimedStreamFlow<_, FundResult<List<FundDto>?>> {
            FundService().getFunds()
        }.withDataMapper {
            if (it.isSuccess)
                FundResult.Success(it.data)
            else
                FundResult.Error(it.message)
        }.collect()

    fun getFund(fundTypeId: String) =
        TimedStreamFlow<_, FundResult<FundDetails?>> {
            FundService().getFund(fundTypeId)
        }.withDataMapper {
            if (it.isSuccess)
                FundResult.Success(it.data)
            else
                FundResult.Error(it.message)
        }.collect()

}
