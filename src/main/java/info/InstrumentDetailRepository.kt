package info

import app.data.remote.InstrumentApi
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.TradeVolumeDto
import app.network.FailureResult

/**
 * The buyer and seller figures of one instrument, read from its current data.
 */
class InstrumentDetailRepository {
    /**
     * Only the trade summary of the instrument reply is kept; a new API client is made on each
     * call.
     */
    fun loadDetail(isin: String): RequestState<TradeVolumeDto, FailureResult> =
        TimedStreamFlow<_, TradeVolumeDto> { InstrumentApi().getInstrument(isin) }
            .withDataMapper { it.tradeSummary }
            .collect()
}
