/*
 * Gives callers portfolio calls without building the Retrofit service themselves. Every method
 * forwards its arguments unchanged, in the same order, to the PortfolioApi method of the same name
 * and returns that Response as is. Nothing here maps, caches or handles errors, so the caller must
 * check HTTP failures on the returned Response.
 */
package portfolio

import app.dto.AddManualTransactionQuery
import app.dto.AddReceivedProfitQuery
import app.network.ApiServiceFactory

class PortfolioRepository {
    /**
     * Built once per repository instance through ApiServiceFactory.createAuthorizedService, and
     * reused by every call below.
     */
    private val api: PortfolioApi = ApiServiceFactory.createAuthorizedService(PortfolioApi::class.java)

    suspend fun getInstrumentPriceRangeByDate(instrumentIsin: String, date: String) =
        api.getInstrumentPriceRangeByDate(instrumentIsin, date)

    suspend fun checkForAddManualTradeAsset(query: AddManualTransactionQuery) =
        api.checkForAddManualTradeAsset(query)

    /**
     * The four Booleans are passed by position and share one type, so swapping two at a call site
     * still compiles but sends the wrong flags.
     */
    suspend fun getAsset(
        showGuaranteeValue: Boolean,
        hideZeroAsset: Boolean,
        isLastPrice: Boolean,
        calculateByTotalNumberOfShare: Boolean
    ) = api.getAsset(showGuaranteeValue, hideZeroAsset, isLastPrice, calculateByTotalNumberOfShare)

    suspend fun addManualTradeAsset(query: AddManualTransactionQuery) =
        api.addManualTradeAsset(query)

    suspend fun getAssetTransactions(
        fromDate: String,
        toDate: String,
        securityId: Long,
        sort: String,
        page: Int,
        limit: Int
    ) = api.getAssetTransactions(fromDate, toDate, securityId, sort, page, limit)

    suspend fun getAggregatedTransactions(
        fromDate: String,
        toDate: String,
        securityId: Long,
        sort: String,
        page: Int,
        limit: Int
    ) = api.getAggregatedTransactions(fromDate, toDate, securityId, sort, page, limit)

    suspend fun getGainSociety(
        fromDate: String,
        toDate: String,
        sort: String,
        page: Int,
        limit: Int
    ) = api.getGainSociety(fromDate, toDate, sort, page, limit)

    suspend fun getReceivedProfit(
        fromDate: String,
        toDate: String,
        sort: String,
        filter: String,
        showAll: String,
        page: Int,
        limit: Int
    ) = api.getReceivedProfit(fromDate, toDate, sort, filter, showAll, page, limit)

    suspend fun addReceivedProfit(query: AddReceivedProfitQuery) = api.addReceivedProfit(query)

    suspend fun getTurnOver(fromDate: String, toDate: String, includeAllSecurityType: Boolean) =
        api.getTurnOver(fromDate, toDate, includeAllSecurityType)
}
