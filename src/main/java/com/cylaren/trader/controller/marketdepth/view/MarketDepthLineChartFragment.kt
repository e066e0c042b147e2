/*
 * Draws market depth items as a line chart and offers an action-bar button that toggles
 * orientation. onRefresh must run first: it creates the orientation handler, observes the view
 * model and builds the button that onResume and toggleOrientation use.
 */
package com.cylaren.trader.controller.marketdepth.view

import android.view.View
import androidx.fragment.app.viewModels
import charts.LineChartRenderer
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import kotlinx.android.synthetic.main.fragment_market_depth_chart.lineChartView
import orientation.OrientationHandler
import viewmodels.MainViewModel
import viewmodels.MarketDepthViewModel

class MarketDepthLineChartFragment(val mainViewModel: MainViewModel) : BaseFragment() {
	val viewModel: MarketDepthViewModel by viewModels { MarketDepthViewModel.Factory(mainViewModel) }
	private lateinit var landscapeButton: View
	private lateinit var orientationHandler: OrientationHandler
	override val layoutId = R.layout.fragment_market_depth_chart
	var orientationListener: ((expanded: Boolean) -> Unit)? = null
	var viewsListener: ((views: ArrayList<View>) -> Unit)? = null

	override fun onRefresh() {
		orientationHandler = OrientationHandler(requireActivity())
		viewModel.marketDepthItems.observe(viewLifecycleOwner) {
			// Null emissions are skipped, so the chart keeps its last drawing.
			it?.let { marketDepthItems ->
				LineChartRenderer(marketDepthItems).render(lineChartView)
			}
		}

		// The click handling is attached separately below
		landscapeButton =
			requireContext().createActionBarItem(R.drawable.icon_landscape) { }.apply {
				setOnClickListener { toggleOrientation() }
			}
	}

	override fun onResume() {
		super.onResume()
		// The button exists only after onRefresh has run; reading the lateinit field earlier would
		// throw.
		if (this::landscapeButton.isInitialized)
			viewsListener?.invoke(arrayListOf(landscapeButton))
	}

	private fun toggleOrientation() =
		orientationHandler.execute {
			// The listener gets the negation of isLandscape as read here; the icon turns -90
			// degrees when isLandscape is true.
			orientationListener?.invoke(!orientationHandler.isLandscape)
			landscapeButton.rotation = if (orientationHandler.isLandscape) -90F else 0F
		}
}
