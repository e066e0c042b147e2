/*
 * Fetches trade details for one instrument and side by running a fresh API client call inside
 * TimedRequestFlow and returning the RequestState that collect() yields.
 */
package app.trade.repository

import app.network.FailureResult
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.trade.TradeRepository as TradeApiClient
import app.dto.TradeDetailDto

class TradeDetailRepository {

    fun getTradeDetails(
        instrumentId: String,
        tradeSide: String
    ): RequestState<ArrayList<TradeDetailDto>, FailureResult> {
        return TimedRequestFlow {
            // TradeApiClient is an alias for app.trade.TradeRepository, the network client, not
            // this class.
            TradeApiClient().getTradeDetails(instrumentId, tradeSide)
        }.collect()
    }
}
