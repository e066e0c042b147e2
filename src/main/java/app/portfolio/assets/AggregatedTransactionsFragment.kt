/*
 * Loads one page of aggregated transactions for the current security into the base fragment's
 * paginated list. Null start or end dates are sent as empty strings, and each request asks for 30
 * rows ordered by TransactionDate, newest first. The page goes back through receivedData as a
 * PageResult that carries the rows and whether more pages follow.
 */
package app.portfolio.assets

import app.data.repository.ErrorLogger
import app.transactions.AssetTransactionRepository
import app.ui.PaginatedListAdapter.PageResult
import com.cylaren.trader.controller.helper.extension.toDateString
import java.util.Calendar

class AggregatedTransactionsFragment : BaseTransactionsFragment() {

    override fun loadTransactions(
        page: Int,
        startDate: Calendar?,
        endDate: Calendar?,
        receivedData: (PageResult?) -> Unit,
    ) {
        // A new repository instance is built for every page request, and the page index is passed
        // through unchanged.
        AssetTransactionRepository()
            .getAggregateTransactions(
                startDate?.toDateString().orEmpty(),
                endDate?.toDateString().orEmpty(),
                securityId,
                "{\"TransactionDate\":\"desc\"}",
                page,
                30
            )
            .runOn(coroutineScope, requireActivity())
            .addHandler(ErrorLogger("aggregatedTransactionsFragment"))
            .enableErrorToast()
            .onSuccess { result ->
                receivedData(
                    PageResult(result.hasMorePages(page), result.data as ArrayList<Any>)
                )
            }
            .onResult {
                // The onResult stage passes null as the page result through the same callback.
                receivedData(null)
            }
    }
}
