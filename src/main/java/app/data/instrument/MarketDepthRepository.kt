/*
 * Fetches the market depth for one instrument by ISIN and returns the API result unmapped inside a
 * request state or failure.
 */
package app.data.instrument

import app.data.remote.InstrumentApi
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.MarketDepth
import app.network.FailureResult

class MarketDepthRepository {

    fun getMarketDepthList(isin: String): RequestState<MarketDepth, FailureResult> {
        return TimedRequestFlow {
            InstrumentApi().getMarketDepthList(isin)
        }.collect()
    }
}
