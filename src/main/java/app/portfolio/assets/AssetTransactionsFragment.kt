/*
 * Loads one page of per-asset transactions for the current security into the base fragment's
 * paginated list. Null start or end dates are sent as empty strings, and each request asks for 30
 * rows ordered by TransactionDate, newest first. The rows and a more-pages flag, computed from the
 * current page index, go back through receivedData as a PageResult.
 */
package app.portfolio.assets

import app.data.repository.ErrorLogger
import app.transactions.AssetTransactionRepository
import app.ui.PaginatedListAdapter.PageResult
import com.cylaren.trader.controller.helper.extension.toDateString
import java.util.Calendar

class AssetTransactionsFragment : BaseTransactionsFragment() {

    override fun loadTransactions(
        page: Int,
        startDate: Calendar?,
        endDate: Calendar?,
        receivedData: (PageResult?) -> Unit,
    ) {
        // Apart from calling getAssetTransactions and using its own logger tag, the request is
        // built exactly as in the aggregated variant.
        AssetTransactionRepository()
            .getAssetTransactions(
                startDate?.toDateString().orEmpty(),
                endDate?.toDateString().orEmpty(),
                securityId,
                "{\"TransactionDate\":\"desc\"}",
                page,
                30)
            .runOn(coroutineScope, requireActivity())
            .addHandler(ErrorLogger("assetTransactionsFragment"))
            .enableErrorToast()
            .onSuccess { result ->
                receivedData(
                    PageResult(
                        result.hasMorePages(page),
                        result.data as ArrayList<Any>
                    )
                )
            }
            .onResult {
                // The onResult stage passes null as the page result through the same callback.
                receivedData(null)
            }
    }
}
