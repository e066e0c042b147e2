/*
 * Requests bank account types from BankAccountApi through TimedStreamFlow, maps the wrapped
 * response to its inner list with ResultToList, and collects the outcome as a RequestState.
 */
package app.data.bankaccount

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.AccountTypeDto
import app.network.FailureResult
import com.cylaren.trader.data.service.ResultWrapped
import app.api.BankAccountApi

class BankAccountTypeRepository {

    /**
     * Mapper handed to withDataMapper; it returns the wrapper's result list as is.
     */
    object ResultToList : (ResultWrapped<ArrayList<AccountTypeDto>>) -> ArrayList<AccountTypeDto> {
        override fun invoke(p1: ResultWrapped<ArrayList<AccountTypeDto>>): ArrayList<AccountTypeDto> {
            return p1.result
        }

    }

    fun getBankAccountTypeList(): RequestState<ArrayList<AccountTypeDto>, FailureResult> {
        return TimedStreamFlow<_, ArrayList<AccountTypeDto>>(
            serviceFlow = { BankAccountApi().bankAccountTypes() },
        ).withDataMapper(ResultToList).collect()
    }

}
