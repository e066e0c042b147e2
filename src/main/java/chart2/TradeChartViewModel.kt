/*
 * Builds trade-chart data from a given MarketDepthViewModel, which the nested factory passes in
 * when ViewModelProvider asks for this class.
 */
package chart2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.dto.BidAskItem
import com.cylaren.asatrader.R

class TradeChartViewModel(mainViewModel: MarketDepthViewModel) : ChartViewModel(mainViewModel) {

    class TradeChartViewModelFactory(val viewModel: MarketDepthViewModel) :
        ViewModelProvider.Factory {
        /**
         * Creates the view model only if the requested class is assignable from
         * TradeChartViewModel, otherwise throws IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(TradeChartViewModel::class.java)) {
                return TradeChartViewModel(viewModel) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Returns two series, bids then asks, each of price/quantity points sorted by ascending price,
     * e.g. asks at 105, 103 plot as 103, 105, coloured positive and negative respectively.
     */
    override fun buildDataSets(bids: List<BidAskItem>, asks: List<BidAskItem>): List<DataSet> =
        listOf(

            DataSet(
                    bids.map { bid -> ChartPoint(bid.price, bid.quantity) }
                    .sortedBy { it.price },
                R.color.positiveColor,
            ),

            DataSet(asks.map { ask -> ChartPoint(ask.price, ask.quantity) }
                    .sortedBy { it.price },
                R.color.negativeColor
            )
        )
}
