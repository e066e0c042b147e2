/*
 * Wraps the fund service's bank-account lookup for one fund type in a TimedStreamFlow whose result
 * is a FundResult.
 */
package app.data.fund

import app.data.repository.TimedStreamFlow
import app.dto.FundBankAccountDto
import fund.api.FundRepository as FundService

class FundBankAccountRepository {

    fun getBankAccountByFundTypeId(fundTypeId: String) =
        TimedStreamFlow<_, FundResult<List<FundBankAccountDto>?>> {
            FundService().getBankAccounts(fundTypeId)
        }.withDataMapper {
            // The list passes through unchanged, so Success may carry null.
            if (it.isSuccess)
                FundResult.Success(it.data)
            else
                FundResult.Error(it.message)
        }.collect()

}
