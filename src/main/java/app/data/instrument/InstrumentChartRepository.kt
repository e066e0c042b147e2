/*
 * Fetches price history for one instrument over a number of past days and reduces the response to
 * its live price list, wrapped in a request state.
 */
package app.data.instrument

import app.data.remote.InstrumentApi
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.PriceItem
import app.network.FailureResult

class InstrumentChartRepository {

    fun getInstrumentChart(isin: String, daysBack: Int): RequestState<ArrayList<PriceItem>, FailureResult> {
        return TimedStreamFlow<_, ArrayList<PriceItem>> {
            InstrumentApi().getInstrumentChart(isin, daysBack)
        }.withDataMapper {
            it.livePrices

        }.collect()
    }
}
