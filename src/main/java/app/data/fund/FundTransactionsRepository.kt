/*
 * Loads a customer's account turnovers for a fund type and optional date range, and maps the API
 * response into a FundResult.
 */
package app.data.fund

import fund.api.FundRepository as FundApi
import app.data.repository.TimedStreamFlow
import app.dto.AccountTransaction
import app.dto.NewApiResponse

class FundTransactionsRepository {
    fun getTransactions(
        fundTypeId: String,
        fromDate: String?,
        toDate: String?,
    ) = TimedStreamFlow<NewApiResponse<List<AccountTransaction>>, FundResult<List<AccountTransaction>>>(
        serviceFlow = { FundApi().getTurnOversPerCustomer(fundTypeId, fromDate, toDate) },
    )
        .withDataMapper(TransactionsMapper)
        .collect()

    private object TransactionsMapper : (NewApiResponse<List<AccountTransaction>>) -> FundResult<List<AccountTransaction>> {
        // Success wraps response.data unchanged; any response whose isSuccess is false becomes
        // Error with response.message, and showSupport stays false.
        override fun invoke(response: NewApiResponse<List<AccountTransaction>>): FundResult<List<AccountTransaction>> =
            if (response.isSuccess) {
                FundResult.Success(response.data)
            } else {
                FundResult.Error(response.message)
            }
    }
}
