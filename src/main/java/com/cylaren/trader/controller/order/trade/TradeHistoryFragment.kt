/*
 * Shows trades a page at a time, limited to the dates chosen in two date pickers. A refresh reads
 * the fragment arguments and, when embedded, shows the connection layout before the base class
 * refreshes. setupAdapter installs TradeAdapter, whose loadPage fetches the next server page and
 * filters it by fragmentId. The adapter's serverOffset counts rows received across calls, so pages
 * must be requested in order.
 */
package com.cylaren.trader.controller.order.trade

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cylaren.trader.controller.helper.extension.showView
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import com.cylaren.trader.controller.order.BaseHistoryFragment
import ids.ViewIds
import dto.TradeDto
import format.DateFormatter
import java.util.Calendar
import renderer.TradeRowRenderer
import analytics.AnalyticsEvent
import paging.ReceiptPagedAdapter
import repository.TradeRepository

class TradeHistoryFragment : BaseHistoryFragment() {
    private var isEmbedded = false

    override fun onRefresh() {
        // Arguments are read first because the isEmbedded check below and the adapter's id filter
        // depend on them.
        readArguments()
        if (this.isEmbedded) {
            showView(view!!.findViewById<ConnectionLayout>(ViewIds.connectionLayout))
        }
        super.onRefresh()
    }

    private fun readArguments() {
        arguments?.apply {
            fragmentId = getInt("id")
            isEmbedded = getBoolean("isEmbedded")
        }
    }

    override fun setupAdapter() {
        view!!.findViewById<ListView>(ViewIds.listView).adapter = hostActivity()?.let { TradeAdapter(it) }
    }

    inner class TradeAdapter(activity: Activity) : ReceiptPagedAdapter(activity) {
        private var serverOffset = 0
        override fun createView(item: Any?, position: Int): View? {
            return TradeRowRenderer.render(hostActivity()!!, isEmbedded, (item as TradeDto), false)
        }

        override fun loadPage(position: Int, onReceivedData: (ReceiptPagedAdapter.Page?) -> Unit) {
            // An unset date picker sends an empty date
            val from = (view!!.findViewById<TextView>(ViewIds.fromDatePicker).tag as Calendar?)
                ?.let { DateFormatter.format(it) } ?: ""
            val to = (view!!.findViewById<TextView>(ViewIds.toDatePicker).tag as Calendar?)
                ?.let { DateFormatter.format(it) } ?: ""

            // Asks for 30 trades starting after the server rows already received, newest trade date first.
            TradeRepository().fetchHistory(from, to, "{\"TradeDate\":\"desc\"}", serverOffset, 30)
                .track(AnalyticsEvent("tradeHistoryFragment"))
                .bindTo(this@TradeHistoryFragment.lifecycleScope, hostActivity())
                .onSuccess {
                    // The offset grows by the unfiltered count, so the next request starts after
                    // every row the server sent, including rows the id filter drops. For example,
                    // 30 fetched with 12 matching gives a 12-item page and offset 30.
                    serverOffset += (it.items as ArrayList<TradeDto>).size
                    // Keep only trades of the selected id; 0 keeps all
                    val list =
                        (it.items as ArrayList<TradeDto>).filter { receipt -> receipt.id == fragmentId || fragmentId == 0 }
                    onReceivedData(ReceiptPagedAdapter.Page(it.hasMore, ArrayList(list)))
                }
                .onError {
                    // A null page tells the paged adapter that loading failed.
                    onReceivedData(null)
                }

        }
    }
}
