/*
 * Wraps manual-transaction calls in timed flows and returns what each flow's collect() yields.
 * Every call builds a fresh ManualTransactionApi or PortfolioRepository inside its lambda, so the
 * class keeps no state. Request flows pass the response through unchanged, while stream flows map
 * it to a Boolean.
 */
package app.data.manual_transaction

import api.ManualTransactionApi
import portfolio.PortfolioRepository
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.AddManualTransactionQuery

class ManualTransactionRepository {

    /**
     * All filter and paging arguments reach the API unchanged and in the same order, so nulls go
     * through as they are.
     */
    fun getManualTransactions(
        assetTypeCode: String?,
        portfolioOrWalletId: String?,
        isAggregated: Boolean,
        filter: String,
        propertyName: String?,
        pageIndex: Int,
        pageSize: Int
    ) = TimedRequestFlow { ManualTransactionApi().getManualTransactions(assetTypeCode, portfolioOrWalletId, isAggregated, filter, propertyName, pageIndex, pageSize) }.collect()

    /**
     * The check goes through PortfolioRepository rather than ManualTransactionApi, taking the same
     * query body as the add call.
     */
    fun checkForAddManualTradeAsset(body: AddManualTransactionQuery) = TimedRequestFlow { PortfolioRepository().checkForAddManualTradeAsset(body) }.collect()

    // Only the success flag of the response is emitted
    fun addManualTradeAsset(body: AddManualTransactionQuery) = TimedStreamFlow<_, Boolean> { PortfolioRepository().addManualTradeAsset(body) }.withDataMapper { it.isSucceed }.collect()
    fun applyManualTradeAsset(id: Long) = TimedRequestFlow { ManualTransactionApi().applyManualTradeAsset(id) }.collect()
    /**
     * The Boolean comes from the response's success field, whereas the add call reads isSucceed.
     */
    fun deleteManualTradeAsset(id: Long) = TimedStreamFlow<_, Boolean> { ManualTransactionApi().deleteManualTradeAsset(id) }.withDataMapper { it.success }.collect()

    /**
     * Same mapping as deleteManualTradeAsset; only the API endpoint differs.
     */
    fun deleteManualTradeAssetByRefNo(id: Long) = TimedStreamFlow<_, Boolean> { ManualTransactionApi().deleteManualTradeAssetByRefNo(id) }.withDataMapper { it.success }.collect()
}
