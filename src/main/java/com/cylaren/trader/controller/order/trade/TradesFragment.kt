/*
 * Lists trades in a swipe-to-refresh list, keeping only those whose id matches the "id" argument
 * unless it is 0. Each refresh reads the arguments, builds the list from
 * TradeRepository.cachedTrades() and then starts a request. The list is rebuilt from the cache
 * again once that request completes. A swipe gesture starts the same request.
 */
package com.cylaren.trader.controller.order.trade

import android.view.View
import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.ListFragment
import ids.ViewIds
import dto.TradeDto
import renderer.TradeRowRenderer
import analytics.AnalyticsEvent
import adapter.SwipeListAdapter
import repository.TradeRepository

class TradesFragment : ListFragment() {
    private var isEmbedded = false
    private var fragmentId = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_table_with_swipe
    }

    override fun onRefresh() {
        readArguments()
        setupList()
        fetchTrades()
    }

    private fun readArguments() {
        // If arguments are missing, the !! throws, the exception is swallowed and both fields keep
        // their previous values, which start as false and 0.
        try {
            isEmbedded = arguments?.getBoolean("isEmbedded")!!
            fragmentId = arguments?.getInt("id")!!
        } catch (ex: Exception) {
        }
    }

    private fun setupList() {
        // The adapter constructor reads the view, so nothing is built before the view exists.
        if (view == null) return
        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).run {
            isRefreshing = false
            setOnRefreshListener { fetchTrades() }
        }

        // Keep only trades of the selected id; 0 keeps all
        val trades: ArrayList<TradeDto> =
            ArrayList(TradeRepository.cachedTrades().filter { it.id == fragmentId || fragmentId == 0 })
        val adapter = TradesAdapter(trades)
        view!!.findViewById<ListView>(ViewIds.listView).adapter = adapter
    }


    private fun fetchTrades() {
        // The spinner stays on until setupList resets it after the request.
        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = true
        TradeRepository()
            .all()
            .track(AnalyticsEvent("tradesFragment"))
            .execute()
            .bindTo(lifecycleScope, requireActivity())
            .onComplete {
                // This runs on completion, so the list is rebuilt and the spinner cleared whether
                // or not the request succeeded.
                setupList()
            }
    }


    inner class TradesAdapter(items: ArrayList<TradeDto>) :
        SwipeListAdapter<TradeDto>(
            hostActivity()!!,
            items,
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
        ) {

        override fun createView(item: TradeDto, position: Int): View? {
            return TradeRowRenderer.render(hostActivity()!!, isEmbedded, items[position])
        }
    }
}
