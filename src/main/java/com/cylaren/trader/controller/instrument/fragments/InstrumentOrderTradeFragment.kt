/*
 * Embedded orders and trades panel for the instrument page. A filter index and a sort key, each
 * chosen from a dialog, decide which child list fragment is built and placed in R.id.frameLayout.
 * onRefresh first updates the filter label and click listeners, then rebuilds the child, and both
 * dialog callbacks set their state before calling onRefresh. The host activity must be an
 * InstrumentPage, because createFilterFragment and the filter dialog cast it unconditionally.
 */
package com.cylaren.trader.controller.instrument.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import views.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.setVisible
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.order.BaseHistoryFragment
import com.cylaren.trader.controller.order.order.OrderHistoryFragment
import com.cylaren.trader.controller.order.order.OrdersFragment
import com.cylaren.trader.controller.order.trade.TradeHistoryFragment
import com.cylaren.trader.controller.order.trade.TradesFragment
import util.DialogHelper
import analytics.EventLogger
import org.json.JSONObject

class InstrumentOrderTradeFragment : ListFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_instrument_orders
    }

    /**
     * Set from the sort dialog and passed to the child as the "order" argument.
     */
    private var sortKey = 0
    /**
     * Index into R.array.order_types. It picks both the child fragment and the label text.
     */
    private var filterIndex = 0

    override fun onRefresh() {
        updateFilterViews()
        showFilterFragment()
    }

    fun createFilterFragment(filter: Int): Fragment {
        // Filter 6 gives TradesFragment, 2 and 3 give OrderHistoryFragment, 7 gives
        // TradeHistoryFragment, and any other value, such as 0, 1, 4 or 5, gives OrdersFragment.
        val fragment: Fragment = when (filter) {
            6 -> {
                TradesFragment()
            }
            2, 3 -> {
                OrderHistoryFragment()
            }
            7 -> {
                TradeHistoryFragment()
            }
            else -> {
                OrdersFragment()
            }
        }

        val activity = hostActivity()
        if (activity is InstrumentPage) {
            activity.selectFilter(filter)
        }

        val argument = Bundle()
        // Only filter 2 sets lastWeek. Filter 3 uses the same history fragment without it.
        if (filter == 2) {
            argument.putBoolean("lastWeek", true)
        }
        argument.putInt("filter", filter)
        argument.putInt("order", sortKey)
        // currentFragment is read before showFilterFragment replaces it, so this flag describes
        // the previously shown child. It is false on the first call.
        argument.putBoolean("switch_order_type", currentFragment is BaseHistoryFragment)
        // Throws ClassCastException if the host is not an InstrumentPage, unlike the guarded check
        // above.
        argument.putInt("id", (hostActivity() as InstrumentPage).instrumentData.id)
        argument.putBoolean("isEmbedded", true)
        fragment.arguments = argument

        return fragment
    }

    private var currentFragment: Fragment? = null
    private var ordersFragment: OrdersFragment? = null

    fun showFilterFragment() {
        val transition = childFragmentManager.beginTransaction()

        // Reset so that getOrdersFragment returns null whenever the new child is not an
        // OrdersFragment.
        ordersFragment = null

        currentFragment = createFilterFragment(filterIndex)
        // Filters whose page is not an OrdersFragment
        val historyFilters = listOf(6, 2, 3, 7)

        // This list must match the non-else branches of createFilterFragment, or the cast to
        // OrdersFragment below fails.
        if (!historyFilters.contains(filterIndex))
            ordersFragment = currentFragment as OrdersFragment

        currentFragment?.let { transition.replace(R.id.frameLayout, it) }
        // Commits synchronously, so the child is attached before this method returns. Allowing
        // state loss keeps the commit from throwing after state has been saved.
        transition.commitNowAllowingStateLoss()

        // The tools button is hidden for the trade filters
        val toolsButton = findCachedView(ViewIds.toolsButton) as ImageView
        // For example, filterIndex 7 hides the button and filterIndex 2 shows it.
        toolsButton.setVisible(!listOf(6, 7).contains(filterIndex))
    }

    fun updateFilterViews() {
        (findCachedView(ViewIds.filterTextView) as TextView?).takeIf {
            it != null
        }?.let {
            // The order_types array needs an entry for every filter index in use, or this lookup
            // throws.
            it.text = resources.getStringArray(R.array.order_types)[filterIndex]
        }

        (this@InstrumentOrderTradeFragment.findCachedView(ViewIds.filterLayout) as LinearLayout?)
                .takeIf {
                    it != null
                }?.setOnClickListener(::onFilterClick)

        (findCachedView(ViewIds.toolsButton) as ImageView?).takeIf {
            it != null
        }?.setOnClickListener(::onSortClick)
    }

    private fun onSortClick(view: View) {
        val activity = requireActivity()
        DialogHelper.showOptions(activity,
                R.array.order_embed_sort_keys,
                object : DialogHelper.OptionListener {
                    override fun onOptionSelected(index: Int) {
                        // The new key reaches the child only through the rebuild that onRefresh
                        // performs.
                        sortKey = index

                        onRefresh()
                    }
                })
    }

    private fun onFilterClick(view: View) {
        val activity = requireActivity()
        DialogHelper.showOptions(activity,
                R.array.order_types,
                object : DialogHelper.OptionListener {
                    override fun onOptionSelected(index: Int) {
                        val instrumentPage = hostActivity() as InstrumentPage
                        // The host is told first, then the index is stored, so reportOrdersPage
                        // logs the newly chosen filter before the child is rebuilt.
                        instrumentPage.setOrderType(index)

                        filterIndex = index

                        reportOrdersPage()

                        onRefresh()
                    }
                })
    }

    fun reportOrdersPage() {
        val fromParam = "from"
        val map = mapOf("filter" to OrdersFragment.getFilterName(filterIndex),
                fromParam to "instrument")

        val eventName = "orders_page"
        EventLogger.logEvent(eventName, JSONObject(map), 2)
    }

    fun getOrdersFragment(): OrdersFragment? {
        // Null before showFilterFragment has run, and while a trade or history child is shown.
        return ordersFragment
    }

    fun setMoreItemsVisible(visible: Boolean) {
        (findCachedView(ViewIds.moreItemsLayout) as LinearLayout).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setFilterIndex(filterIndex: Int) {
        // Only stores the index. The shown child changes on the next onRefresh.
        this.filterIndex = filterIndex
    }

    /**
     * This fragment keeps its own map, and the overrides below read and clear it instead of the
     * base class map.
     */
    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun findCachedView(id: Int): View? {
        return viewCache[id]
                ?: view?.findViewById<View>(id)
                        ?.let { viewCache[id] = it;it }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
