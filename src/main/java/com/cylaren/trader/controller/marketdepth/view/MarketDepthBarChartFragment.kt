/*
 * Draws the market depth bars from InstrumentRepository onto barChartView and supplies a landscape
 * toggle button for the action bar. The repository is built by a factory from the MainViewModel
 * passed to the constructor. onRefresh creates the orientation handler and the button. onResume
 * then hands the button to the host through viewsCallback. Clicks report the requested orientation
 * through orientationCallback.
 */
package com.cylaren.trader.controller.marketdepth.view

import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import chart.LineChartRenderer
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import kotlinx.android.synthetic.main.fragment_market_depth_chart.*
import orientation.OrientationHandler
import viewmodel.InstrumentRepository
import viewmodel.MainViewModel

class MarketDepthBarChartFragment : BaseFragment {
    /**
     * The delegate is lazy, so the factory runs on first access, after the constructor has set
     * mainViewModel.
     */
    val viewModel: InstrumentRepository by viewModels(factoryProducer = { InstrumentRepository.Factory(mainViewModel) })
    private val mainViewModel: MainViewModel

    private lateinit var landscapeButton: View
    private lateinit var orientationHandler: OrientationHandler

    var orientationCallback: ((Boolean) -> Unit)? = null
    var viewsCallback: ((ArrayList<View>) -> Unit)? = null

    constructor(mainViewModel: MainViewModel) : super() {
        this.mainViewModel = mainViewModel
    }

    override fun getLayoutId(): Int = R.layout.fragment_market_depth_chart

    override fun onRefresh() {
        orientationHandler = OrientationHandler(requireActivity())
        // Tied to viewLifecycleOwner, updates stop once the view is destroyed. A null value draws
        // nothing, and each non-null list gets a new renderer.
        viewModel.bars.observe(viewLifecycleOwner, Observer { bars ->
            bars?.let {
                val renderer = LineChartRenderer(bars)
                renderer.draw(barChartView)
            }
        })
        // The click handler given here is replaced by the listener set on the next line.
        landscapeButton = createActionBarItem(requireContext(), R.drawable.icon_landscape, ::ignoreClick)
        landscapeButton.setOnClickListener(::onLandscapeButtonClick)
    }

    override fun onResume() {
        super.onResume()
        // If onRefresh has not run yet, the button does not exist, and this check avoids an
        // uninitialized-property exception.
        if (::landscapeButton.isInitialized) {
            viewsCallback?.invoke(arrayListOf(landscapeButton))
        }
    }

    private fun ignoreClick(view: View) {
        // do nothing
    }

    private fun onLandscapeButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        orientationHandler.post {
            // The block asks for the opposite of the current state. In portrait, for example,
            // isLandscape is false, so true is sent. The icon then turns -90 degrees in landscape
            // and resets to 0 otherwise.
            orientationCallback?.invoke(!orientationHandler.isLandscape)
            landscapeButton.rotation = if (orientationHandler.isLandscape) -90F else 0F
        }
    }
}
