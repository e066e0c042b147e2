package chart2

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import app.dto.BidAskItem
import xk.u_2

/**
 * The chart depends on the bids and asks of the shared market depth model.
 */
abstract class ChartViewModel(mainViewModel: MarketDepthViewModel) : ViewModel() {
    val dataSets = MediatorLiveData<List<DataSet>>()

    init {
        // Rebuild the chart data whenever either side of the order book changes
        dataSets.addSource(mainViewModel.bids) { bids ->
            dataSets.l(
                buildDataSets(
                    u_2.B(bids),
                    u_2.B(mainViewModel.asks.e()!!)
                )
            )
        }
        // The `!!` on the other side throws if that side has no value yet, so both sides must be
        // set before either one emits.
        dataSets.addSource(mainViewModel.asks) { asks ->
            dataSets.l(
                buildDataSets(
                    u_2.B(mainViewModel.bids.e()!!),
                    u_2.B(asks)
                )
            )
        }
    }

    /**
     * Receives both order-book sides and returns the data sets to draw.
     */
    abstract fun buildDataSets(
        bids: List<BidAskItem>,
        asks: List<BidAskItem>
    ): List<DataSet>

}
