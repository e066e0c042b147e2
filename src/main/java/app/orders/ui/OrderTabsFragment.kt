/*
 * Hosts the orders-and-trades tab. An integer page picks which child fragment fills the frame, and
 * the action bar lets the user change the page or the sort order. onRefresh rebuilds the action
 * bar and then swaps in a new child, passing the page and sort order as arguments. History pages
 * get sort changes through setPickerMode instead of being recreated. The page starts from the
 * "filter" argument, and a page chosen in the dialog is also pushed to the hosting HomePage.
 */
package app.orders.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import app.context.ViewIds

import app.media.DialogHelper

import app.order.item.HistoryFragment
import app.order.item.OrdersFragment

import app.trades.TradeHistoryFragment
import app.trades.TradesFragment

import app.ui.AnalyticsLogger

import com.cylaren.asatrader.R

import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.search.SearchPage

import co.belnetro.helper.ui.fragment.BaseFragment

class OrderTabsFragment : BaseFragment() {

    companion object

    /**
     * Index into R.array.order_types. It must be in range, because the action bar title is read
     * from that array with it.
     */
    private var selectedPage: Int = 0
    private var sortOrder: Int = 0
    private var currentFragment: Fragment? = null
    private var ordersFragment: OrdersFragment? = null
    private var toolsButton: View? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_frame
    }

    fun loadArguments() {
        arguments?.let {
            selectedPage = it.getInt("filter", 0)
        }
    }

    fun showCurrentFragment() {
        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
        // Cleared first so that an earlier OrdersFragment is not kept after switching to another
        // kind of page.
        ordersFragment = null
        currentFragment = createFragment(selectedPage)
        // Page 5 gets an OrdersFragment from createFragment but is not tracked here. Every page
        // outside this list is cast to OrdersFragment.
        if (!listOf(6, 2, 3, 7, 5).contains(selectedPage)) {
            ordersFragment = currentFragment as OrdersFragment
        }
        currentFragment?.let {
            transaction.replace(R.id.frameLayout, it)
        }
        // commit() schedules the replace instead of running it at once.
        transaction.commit()
        // The tools (sort) button shows on every page except 6 and 7. While toolsButton is still
        // null, this line does nothing.
        toolsButton?.setVisibilityState(selectedPage !in listOf(6, 7))
    }

    fun createFragment(orderType: Int): Fragment {
        val fragment = when (orderType) {
            6 -> TradesFragment()
            2, 3 -> HistoryFragment()
            7 -> TradeHistoryFragment()
            else -> OrdersFragment()
        }
        val args = Bundle()
        // Only page 2 gets lastWeek. Page 3 builds the same HistoryFragment without it.
        if (orderType == 2) {
            args.putBoolean("lastWeek", true)
        }
        args.putInt("filter", orderType)
        args.putInt("order", sortOrder)
        args.putBoolean("isEmbedded", false)
        fragment.arguments = args
        return fragment
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Read before super.onCreateView, so selectedPage already holds the argument's page for
        // the calls that follow.
        loadArguments()
        AnalyticsLogger.logWithParam(
            "order_trades_page_opened",
            "source",
            "order_trades_tab"
        )
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun resetActionBar() {
        (getCachedView(ViewIds.selectLayout) as LinearLayout?)?.setOnClickListener { view ->
            AnalyticsLogger.logWithParam(
                "filter_button_clicked",
                "source",
                "order_type"
            )
            DialogHelper.showSelectDialog(
                requireActivity(),
                R.array.order_types, object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(index: Int) {
                selectedPage = index
                (activity as HomePage).filter = selectedPage
                onRefresh()
            } })
        }
        (getCachedView(ViewIds.actionBarTitleTextView) as TextView).text =
            resources.getStringArray(
                R.array.order_types
            )[selectedPage]
        // onRefresh calls this on every refresh, so the left items are cleared before search and
        // tools are added again.
        clearLeftActionBar()
        addLeftActionBarItem(R.drawable.icon_search_white) { v: View? ->
            startActivity2(
                SearchPage::class.java
            )
        }
        toolsButton = addLeftActionBarItem(
            R.drawable.icon_tools_white
        ) { _: View? ->
            AnalyticsLogger.logWithParam(
                "filter_button_clicked",
                "source",
                "order_sort"
            )
            var sortArray: Array<String?>
            sortArray = if (selectedPage == 3) {
                resources.getStringArray(
                    R.array.order_embed_sort_keys
                )
            } else {
                resources.getStringArray(
                    R.array.order_sort_keys
                )
            }
            DialogHelper.showListDialog(
                requireActivity(),
                ArrayList<String?>(sortArray.toList()), object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(i: Int) {
                sortOrder = i
                // For page 3 the embedded sort list skips value 1: index 0 stays 0, index 1
                // becomes 2, and index 2 becomes 3.
                if (selectedPage == 3 && sortOrder > 0) {
                    sortOrder += 1
                }
                // These pages show a BaseHistoryFragment, which re-sorts in place
                if (listOf(7, 3, 2).contains(selectedPage)) {
                    (currentFragment as BaseHistoryFragment).setPickerMode(sortOrder)
                } else {
                    // Other pages get the new order only through a rebuilt child, whose "order"
                    // argument carries sortOrder.
                    onRefresh()
                }
            } })
        }
    }

    override fun onRefresh() {
        // Order matters here: resetActionBar creates toolsButton before showCurrentFragment sets
        // its visibility.
        resetActionBar()
        showCurrentFragment()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private val viewCache = mutableMapOf<Int, View>()
    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Works like BaseHistoryFragment's cache: a missing view is never stored, and onDestroyView
     * empties the map.
     */
    fun getCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) {
            view?.findViewById(viewId) ?: return null
        }
    }
}
