package app.data.fund

import app.data.repository.TimedStreamFlow
import app.service.FundService

class FundBankAccountRepository {

    /**
     * Emits Success with the service data, or Error carrying the service message when the call
     * fails.
     */
    fun getBankAccountByFundTypeId(fundTypeId: String) =
        TimedStreamFlow {
            FundService().getBankAccountByFundTypeId(fundTypeId)
        }.withDataMapper {
            if (it.isSuccess)
                FundResult.Success(it.data)
            else
                FundResult.Error(it.message)
        }.collect()

}
