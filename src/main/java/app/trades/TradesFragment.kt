/*
 * Lists trades from TradeRepository.cachedTrades as expandable group cards, optionally limited to
 * one instrument. onRefresh reads arguments, shows the cached list at once, then requests fresh
 * trades from the server. fetchTrades turns on the swipe spinner and rebuilds the list from the
 * cache when the request finishes. loadTrades turns the spinner off and rewires swipe-to-refresh
 * to fetchTrades, so each pull repeats the cycle.
 */
package app.trades

import android.view.View
import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapter.BaseListAdapter
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.TradeDto
import app.trade.repository.TradeRepository
import app.ui.ColumnFragment
import com.cylaren.asatrader.R

/**
 * Trades list fragment
 */
class TradesFragment : ColumnFragment() {
	private var embedded = false
	override fun getLayoutId(): Int = R.layout.fragment_table_with_swipe

	/**
	 * Fetch trades data again
	 */
	public override fun onRefresh() {
		readArguments()
		loadTrades()
		fetchTrades()
	}

	/**
	 * Read arguments of fragment
	 */
	fun readArguments() {
		try {
			// Missing arguments throw and are swallowed. If the first read fails, tradeId keeps
			// its previous value.
			embedded = arguments?.getBoolean("isEmbedded")!!
			tradeId = arguments?.getInt("id")!!
		} catch (ignored: Exception) {
		}
	}

	var tradeId = 0

	/**
	 * Show cached trades of the selected instrument, or all of them when no instrument is set
	 */
	fun loadTrades() {
		// Without a view the cached lookups below would be null and the casts would throw.
		if (view == null) {
			return
		}
		(getCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).isRefreshing = false
		(getCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).setOnRefreshListener {
			fetchTrades()
		}

		(getCachedView(ViewIds.listView) as ListView).adapter = TradeAdapter(
			TradeRepository.cachedTrades.filter {
				// A tradeId of 0 shows every cached trade.
				it.instrumentId == tradeId
						|| tradeId == 0
			} as ArrayList<TradeDto>
		)
	}

	/**
	 * Request trades from the server and reload the list when done
	 */
	fun fetchTrades() {
		(getCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).isRefreshing = true
		TradeRepository().getTrades()
			.addHandler(ErrorLogger("tradesFragment"))
			.runOn(lifecycleScope, requireActivity())
			.onFinished {
				// Runs on completion whatever the outcome, so the spinner is always cleared by
				// loadTrades.
				loadTrades()
			}
	}

	/**
	 * Adapter to show items in list
	 */
	inner class TradeAdapter(
		items: ArrayList<TradeDto>
	) : BaseListAdapter<TradeDto>(
		activity!!, items,
		getCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout
	) {
		override fun createItemView(
			item: TradeDto?,
			position: Int
		): View {
			// Uses the default expandable mode, so tapping a card loads its details.
			return TradeCardFactory.createGroupView(
				this@TradesFragment.activity!!,
				embedded,
				items[position]
			)
		}
	}

	private var viewCache5: MutableMap<Int, View> = mutableMapOf()
	override fun onDestroyView() {
		super.onDestroyView()
		clearViewCache()
	}

	override fun clearViewCache() {
		viewCache5.clear()
	}

	fun getCachedView(id: Int): View? {
		return viewCache5.getOrPut(id) {
			// A missing view or id returns null without caching it, so the lookup is retried on
			// the next call.
			view?.findViewById(id) ?: return null
		}
	}
}
