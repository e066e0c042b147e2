/*
 * Fetches the trades of one instrument between two dates, passed as strings unchanged to the API,
 * and returns the list unmapped inside a request state.
 */
package app.data.instrument

import app.data.remote.InstrumentApi
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.TradeHistory
import app.network.FailureResult

class TradeHistoryRepository {

    fun getTradeHistory(isin: String, fromDate: String, toDate: String): RequestState<ArrayList<TradeHistory>, FailureResult> {
        return TimedRequestFlow {
            InstrumentApi().getTradeHistory(isin, fromDate, toDate)
        }.collect()
    }
}
