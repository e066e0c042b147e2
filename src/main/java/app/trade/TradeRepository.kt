/*
 * Forwards each trade query to a `TradeApi` built by the authorized service factory, and returns
 * the Retrofit responses unchanged.
 */
package app.trade

import app.network.ApiServiceFactory

class TradeRepository {

    private val api: TradeApi = ApiServiceFactory.createAuthorizedService(TradeApi::class.java)

    suspend fun getTradeDetails(instrumentId: String, tradeSide: String) = api.getTradeDetails(instrumentId, tradeSide)

    suspend fun getTrades(fromDate: String, toDate: String, sort: String, page: Int, limit: Int) = api.getTrades(fromDate, toDate, sort, page, limit)

    suspend fun getTodayTrades() = api.getTodayTrades()
}
