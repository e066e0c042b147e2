/*
 * Shows an instrument's orders, history or trades as a child fragment whose kind is picked by a
 * numeric filter, with a sort index chosen from a second dialog. Both dialogs store their choice
 * and call onRefresh. onRefresh rebinds the filter label and click listeners, then replaces the
 * child in R.id.frameLayout. The host activity must be an InstrumentPage, which supplies the
 * instrument id and receives the pending filter.
 */
package app.instrument.detail

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.context.ViewIds
import app.media.DialogHelper
import app.order.item.HistoryFragment
import app.order.item.OrdersFragment
import app.orders.ui.BaseHistoryFragment
import app.trades.TradeHistoryFragment
import app.trades.TradesFragment
import app.ui.ColumnFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.instrument.InstrumentPage

class InstrumentOrdersFragment : ColumnFragment() {

    /**
     * Set only when the child is an OrdersFragment for a filter other than 2, 3, 5, 6 or 7, and
     * null otherwise, even though filter 5 also builds an OrdersFragment.
     */
    private var ordersFragment: OrdersFragment? = null
    /**
     * Index into R.array.order_embed_sort_keys, passed to the child as "order" and kept across
     * filter changes.
     */
    private var orderSort = 0
    /**
     * Index into R.array.order_types that picks both the label text and the child fragment type.
     */
    private var filterType = 0
    private var currentFragment: Fragment? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_instrument_orders
    }

    override fun onRefresh() {
        bindFilterViews()
        updateChildFragment()
    }

    /**
     * The chosen index is also written to the InstrumentPage's pendingFilter before the refresh,
     * and the cast throws if the activity is not an InstrumentPage.
     */
    private fun onFilterClick(view: View) {
        DialogHelper.showSelectDialog(requireActivity(), R.array.order_types, object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(index: Int) {
                val instrumentPage = activity as InstrumentPage
                instrumentPage.pendingFilter = index
                setFilterType(index)
                onRefresh()
            }
        })
    }

    private fun onToolsClick(view: View) {
        DialogHelper.showSelectDialog(requireActivity(), R.array.order_embed_sort_keys, object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(index: Int) {
                orderSort = index
                onRefresh()
            }
        })
    }

    /**
     * Maps the filter to a child: 2 and 3 give HistoryFragment, 6 gives TradesFragment, 7 gives
     * TradeHistoryFragment, and any other value gives OrdersFragment. For example, filter 2 yields
     * a HistoryFragment with lastWeek true, filter 2, the current sort, the instrument id and
     * isEmbedded true.
     */
    private fun createFragment(filter: Int): Fragment {
        val fragment: Fragment = when (filter) {
            2, 3 -> HistoryFragment()
            6 -> TradesFragment()
            7 -> TradeHistoryFragment()
            else -> OrdersFragment()
        }
        val bundle = Bundle()
        if (filter == 2) {
            bundle.putBoolean("lastWeek", true)
        }
        bundle.putInt("filter", filter)
        bundle.putInt("order", orderSort)
        // Checked against the child that is still shown, before it gets replaced
        bundle.putBoolean("switch_order_type", (currentFragment is BaseHistoryFragment))
        val instrumentPage = activity as InstrumentPage
        bundle.putInt("id", instrumentPage.instrument.instrumentId)
        bundle.putBoolean("isEmbedded", true)
        fragment.arguments = bundle
        return fragment
    }

    /**
     * Builds a new child on every refresh, even when filter and sort are unchanged, and commits
     * the replace asynchronously.
     */
    private fun updateChildFragment() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        ordersFragment = null
        currentFragment = createFragment(filterType)
        // Only the remaining filters keep the child as the orders list
        if (!listOf(6, 2, 3, 7, 5).contains(filterType)) {
            // For these filters createFragment takes its else branch, so the child is an
            // OrdersFragment.
            ordersFragment = currentFragment as OrdersFragment
        }
        currentFragment?.let { fragmentTransaction.replace(R.id.frameLayout, it) }
        fragmentTransaction.commit()
        // The view must exist here, because the !! below throws if onRefresh runs before the view
        // is created or after it is destroyed.
        val v: ImageView? = view?.findViewById<ImageView>(ViewIds.toolsButton)
        // The tools button is hidden for filters 6 and 7
        v!!.setVisibilityState(!listOf(6, 7).contains(filterType))
    }

    /**
     * Each lookup is null-checked, so missing views are skipped, and the listeners are set again
     * on every refresh.
     */
    private fun bindFilterViews() {
        val text: TextView? = view?.findViewById<TextView>(ViewIds.filterTextView)
        if (text != null) {
            val resources = getResources()
            // filterType must lie within the array's bounds, or the indexing throws.
            text.setText(resources.getStringArray(R.array.order_types)[filterType])
        }
        val layout: LinearLayout? = view?.findViewById<LinearLayout>(ViewIds.filterLayout)
        if (layout != null) {
            layout.setOnClickListener { onFilterClick(it) }
        }
        val v: ImageView? = view?.findViewById<ImageView>(ViewIds.toolsButton)
        if (v != null) {
            v.setOnClickListener { onToolsClick(it) }
        }
    }

    /**
     * Only stores the value; the child is rebuilt when onRefresh next runs.
     */
    fun setFilterType(i: Int) {
        filterType = i
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
