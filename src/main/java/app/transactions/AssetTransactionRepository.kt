/*
 * Offers two paged transaction queries that run a PortfolioRepository call inside TimedRequestFlow
 * and return the collected RequestState, holding either a PaginationList of StockTransaction or a
 * FailureResult.
 */
package app.transactions

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.PaginationList
import app.dto.StockTransaction
import app.network.FailureResult
import portfolio.PortfolioRepository

class AssetTransactionRepository {

    fun getAggregateTransactions(
        code: String,
        ric: String,
        orderId: Long,
        direction: String,
        page: Int,
        pageSize: Int,
    ): RequestState<PaginationList<StockTransaction>, FailureResult> =
        TimedRequestFlow {
            // A fresh PortfolioRepository is created each time the block runs, so no repository
            // state carries across requests.
            PortfolioRepository().getAggregatedTransactions(
                code,
                ric,
                orderId,
                direction,
                page,
                pageSize,
            )
        }.collect()

    fun getAssetTransactions(
        code: String,
        ric: String,
        orderId: Long,
        direction: String,
        page: Int,
        pageSize: Int,
    ): RequestState<PaginationList<StockTransaction>, FailureResult> =
        TimedRequestFlow {
            // Takes the same arguments and uses the same flow as the aggregated query; only the
            // PortfolioRepository method differs.
            PortfolioRepository().getAssetTransactions(
                code,
                ric,
                orderId,
                direction,
                page,
                pageSize,
            )
        }.collect()

}
