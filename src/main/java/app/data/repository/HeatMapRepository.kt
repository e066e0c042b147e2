package app.data.repository

import app.data.remote.HeatMapApi
import app.dto.HeatMapCellDto
import app.network.FailureResult

/** Cells of the market map; marketBase true sizes them by market value instead of trade value. */
class HeatMapRepository {
    /**
     * A new HeatMapApi per call; marketBase is passed through as byMarketValue.
     */
    fun getInstrumentsMap(marketBase: Boolean): RequestState<ArrayList<HeatMapCellDto>, FailureResult> =
        TimedRequestFlow { HeatMapApi().getInstrumentsMap(marketBase) }.collect()

    /**
     * Same sizing rule as getInstrumentsMap, one cell per sector.
     */
    fun getSectorsMap(marketBase: Boolean): RequestState<ArrayList<HeatMapCellDto>, FailureResult> =
        TimedRequestFlow { HeatMapApi().getSectorsMap(marketBase) }.collect()
}
