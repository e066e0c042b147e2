/*
 * Shows market depth as a line chart, fed by a TradeChartViewModel built from the given
 * MarketDepthViewModel. onRefresh observes dataSets with the view lifecycle, and each non-null
 * list is drawn into lineChartView by a new ChartRenderer. It also adds a landscape button whose
 * click toggles orientation, tells orientationListener the result and rotates the icon. onResume
 * hands the button to viewsListener after onRefresh has created it.
 */
package marketdepth.ui

import android.view.View
import androidx.fragment.app.viewModels
import com.cylaren.asatrader.R
import com.github.mikephil.charting.charts.LineChart
import app.context.ViewIds
import app.screen.OrientationLock
import chart.ChartRenderer
import chart2.MarketDepthViewModel
import chart2.TradeChartViewModel
import co.belnetro.helper.ui.fragment.BaseFragment

class LineDepthFragment(val mainViewModel: MarketDepthViewModel) : BaseFragment() {
    private lateinit var landscapeButton: View
    var orientationListener: ((isPortrait: Boolean) -> Unit)? = null

    var viewsListener: ((ArrayList<View>) -> Unit)? = null
    private lateinit var orientationHandler: OrientationLock

    /**
     * viewModels scopes this model to the fragment, and the factory links it to mainViewModel.
     */
    private val viewModel: TradeChartViewModel by viewModels { TradeChartViewModel.TradeChartViewModelFactory(mainViewModel) }

    override fun getLayoutId(): Int = R.layout.fragment_market_depth_chart

    override fun onRefresh() {
        orientationHandler = OrientationLock(requireActivity())
        viewModel.dataSets.observe(viewLifecycleOwner) { dataSets ->
            renderChartData(dataSets)
        }

        landscapeButton = createActionBarItem(requireContext(), R.drawable.icon_landscape) {}

        landscapeButton.setOnClickListener {
            orientationHandler.toggleOrientation {
                // The argument is true when the screen is not in landscape after the toggle, which
                // matches the listener's isPortrait name.
                orientationListener?.invoke(!orientationHandler.isLandscape)
                landscapeButton.rotation = if (orientationHandler.isLandscape) -90f else 0f
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips the callback if onRefresh has not yet created the button, since reading it earlier
        // would throw.
        if (::landscapeButton.isInitialized) {
            viewsListener?.invoke(arrayListOf(landscapeButton))
        }
    }

    private fun renderChartData(data: List<chart2.DataSet>?) {
        data ?: return

        val chartRenderer = ChartRenderer(data)
        // The chart is made visible on every render, so it stays shown after the first non-null
        // data.
        val lineChartView = requireView().findViewById<LineChart>(ViewIds.lineChartView).apply { visibility = View.VISIBLE }

        chartRenderer.renderLineChart(lineChartView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
