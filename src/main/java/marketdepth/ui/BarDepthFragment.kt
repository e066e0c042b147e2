/*
 * Shows market depth as a bar chart, using a DepthChartViewModel built from the
 * MarketDepthViewModel passed to the constructor. onRefresh observes dataSets for the view's
 * lifetime, and each non-null list is drawn into barChartView through ChartRenderer. It also
 * creates a landscape button that toggles orientation, reports it and rotates its icon. onResume
 * passes that button to viewsListener once it exists.
 */
package marketdepth.ui

import android.view.View
import androidx.fragment.app.viewModels
import com.cylaren.asatrader.R
import com.github.mikephil.charting.charts.BarChart
import app.context.ViewIds
import app.screen.OrientationLock
import chart.ChartRenderer
import chart2.DepthChartViewModel
import chart2.MarketDepthViewModel
import co.belnetro.helper.ui.fragment.BaseFragment

class BarDepthFragment(private val mainViewModel: MarketDepthViewModel) : BaseFragment() {

    private lateinit var landscapeButton: View
    var orientationListener: ((isPortrait: Boolean) -> Unit)? = null
    var viewsListener: ((ArrayList<View>) -> Unit)? = null
    
    private lateinit var orientationHandler: OrientationLock

    /**
     * The factory receives mainViewModel, so each fragment's chart model reads from the instance
     * it was built with.
     */
    private val viewModel: DepthChartViewModel by viewModels { DepthChartViewModel.DepthChartViewModelFactory(mainViewModel) }

    override fun getLayoutId(): Int = R.layout.fragment_market_depth_chart

    override fun onRefresh() {
        // Assigned before the click listener is set, because the listener reads isLandscape from
        // it.
        orientationHandler = OrientationLock(requireActivity())

        viewModel.dataSets.observe(viewLifecycleOwner) { dataSets ->
            renderChartData(dataSets)
        }

        landscapeButton = createActionBarItem(requireContext(), R.drawable.icon_landscape) {}

        landscapeButton.setOnClickListener {
            orientationHandler.toggleOrientation {
                orientationListener?.invoke(!orientationHandler.isLandscape)
                // Landscape turns the icon by -90 degrees; portrait resets it to 0.
                landscapeButton.rotation = if (orientationHandler.isLandscape) -90f else 0f
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume can run before onRefresh has assigned the button, so this check prevents a
        // lateinit access error.
        if (::landscapeButton.isInitialized) {
            viewsListener?.invoke(arrayListOf(landscapeButton))
        }
    }

    private fun renderChartData(data: List<chart2.DataSet>?) {
        // A null emission draws nothing and leaves the chart as it was.
        data ?: return

        val chartRenderer = ChartRenderer(data)
        val barChartView = requireView().findViewById<BarChart>(ViewIds.barChartView).apply { visibility = View.VISIBLE }

        chartRenderer.renderBarChart(barChartView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
