/*
 * Merges the bid and ask LiveData of a MarketDepthViewModel into one dataSets stream: whenever
 * either side emits, the subclass's buildDataSets turns both non-null lists into chart data sets.
 * Each source reads the other side's current value with !!, so both must hold a list before either
 * emits.
 */
package chart2

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import app.dto.BidAskItem

abstract class ChartViewModel(mainViewModel: MarketDepthViewModel) : ViewModel() {
    val dataSets = MediatorLiveData<List<DataSet>>()

    init {
        // Rebuild the chart data whenever either side of the order book changes
        dataSets.addSource(mainViewModel.bids) { bids ->
            dataSets.setValue(
                buildDataSets(
                    bids.filterNotNull(),
                    mainViewModel.asks.value!!.filterNotNull()
                )
            )
        }
        dataSets.addSource(mainViewModel.asks) { asks ->
            dataSets.setValue(
                buildDataSets(
                    mainViewModel.bids.value!!.filterNotNull(),
                    asks.filterNotNull()
                )
            )
        }
    }

    abstract fun buildDataSets(
        bids: List<BidAskItem>,
        asks: List<BidAskItem>
    ): List<DataSet>

}
