/*
 * Hosts one order or trade list at a time in R.id.frameLayout and drives it from the action bar.
 * orderType, read from the "filter" argument or picked in the filter dialog, indexes the
 * order_types titles and chooses the child page, while sortIndex goes to that page as its "order"
 * argument. onRefresh rebuilds the action bar before loading the page, because loadPage sets the
 * visibility of the buttons resetActionBar creates. Selection-mode buttons forward to
 * ordersFragment, which is non-null only while an OrdersFragment is shown.
 */
package com.cylaren.trader.controller.order

import analytics.Analytics
import analytics.EventLogger
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setVisible
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.order.order.OrderHistoryFragment
import com.cylaren.trader.controller.order.order.OrdersFragment
import com.cylaren.trader.controller.order.trade.TradeHistoryFragment
import com.cylaren.trader.controller.order.trade.TradesFragment
import com.cylaren.trader.controller.search.SearchPage
import helper.DialogHelper
import org.json.JSONObject

class OrderTradeFragment : BaseFragment() {
    /**
     * In createPage, 2 and 3 give OrderHistoryFragment, 6 TradesFragment, 7 TradeHistoryFragment
     * and any other value OrdersFragment.
     */
    private var orderType: Int = 0
    /**
     * Kept across filter changes, so a new page is built with the last sort chosen.
     */
    private var sortIndex: Int = 0
    /**
     * Reset on every loadPage and set only for OrdersFragment pages; otherwise the selection
     * actions do nothing.
     */
    private var ordersFragment: OrdersFragment? = null
    private var checklistButton: View? = null
    private var sortButton: View? = null

    private var currentFragment: Fragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments are read first so orderType is set before the base class creates the view.
        readArguments()
        Analytics.logEvent("order_trades_page_opened", "source", "order_trades_tab")
        val v = super.onCreateView(inflater, container, savedInstanceState)
        return v
    }

    override fun onRefresh() {
        // The action bar comes first because it creates sortButton and checklistButton, which
        // loadPage then shows or hides for the new orderType.
        resetActionBar()
        loadPage()
        EventLogger.track(
            "orders_page",
            JSONObject(
                mapOf(
                    "filter" to OrdersFragment.filterString(orderType),
                    "from" to "tab"
                )
            ),
            2
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_frame
    }

    fun readArguments() {
        arguments?.let {
            orderType = it.getInt("filter")
        }
    }

    fun loadPage() {
        val transaction = childFragmentManager.beginTransaction()
        ordersFragment = null
        currentFragment = createPage(orderType)
        // The cast relies on createPage returning an OrdersFragment for every type other than 6,
        // 2, 3 and 7.
        if (arrayOf(6, 2, 3, 7).contains(orderType).not()) {
            ordersFragment = currentFragment as OrdersFragment
        }
        // When the orders list reports completion, selection mode is closed.
        ordersFragment?.setCompletionCallback {
            onChildReady()
        }
        currentFragment?.let {
            transaction.replace(R.id.frameLayout, it)
        }
        // commitAllowingStateLoss lets the swap happen even after the state was saved, though then
        // it is not restored.
        transaction.commitAllowingStateLoss()

        // Selection is offered only for types 0 and 5, and sorting is hidden for 6 and 7.
        checklistButton?.setVisible(orderType == 0 || orderType == 5)

        sortButton?.setVisible(orderType !in arrayOf(6, 7))
    }

    fun createPage(filter: Int): Fragment {
        val page = when (filter) {
            2,
            3 -> OrderHistoryFragment()
            6 -> TradesFragment()
            7 -> TradeHistoryFragment()
            else -> OrdersFragment()
        }
        val args = Bundle()
        // Only type 2 gets lastWeek, and isEmbedded is always false from this host.
        if (filter == 2) args.putBoolean("lastWeek", true)
        args.putInt("filter", filter)
        args.putInt("order", sortIndex)
        args.putBoolean("isEmbedded", false)
        page.arguments = args
        return page
    }

    override fun resetActionBar() {
        requireView().findViewById<LinearLayout>(R.id.selectLayout)?.setOnClickListener {
            onFilterClicked()
        }
        requireView().findViewById<TextView>(R.id.actionBarTitleTextView).text =
            resources.getStringArray(R.array.order_types)[orderType]
        clearLeftActionBar()

        addRightActionBarItem(R.drawable.icon_search_white, onClick = {
            startActivity2(SearchPage::class.java)
        })
        sortButton = addRightActionBarItem(R.drawable.icon_tools_white, onClick = {
            onSortClicked()
        })

        // For filter 5 the selection bar shows Send instead of Edit; any other filter shows Edit.
        checklistButton = addRightActionBarItem(R.drawable.icon_check_list_white, onClick = {
            if (ordersFragment?.getFilterType() == 5) {
                setSelectionMode(true, false)
            } else {
                setSelectionMode(true, true)
            }
            ordersFragment?.enterSelectionMode()
        })
        // Hidden until loadPage decides, so it stays hidden on the history and trade pages.
        checklistButton?.visibility = View.GONE

        requireView().findViewById<TextView>(R.id.actionBarEditButton).setOnClickListener {
            ordersFragment?.editSelectedOrders()
        }
        requireView().findViewById<TextView>(R.id.actionBarSendButton).setOnClickListener {
            ordersFragment?.sendSelectedOrders()
        }
        requireView().findViewById<ImageView>(R.id.actionBarSelectAllButton).setOnClickListener {
            ordersFragment?.toggleSelectAll()
        }
        requireView().findViewById<ImageView>(R.id.actionBarCloseButton).setOnClickListener {
            ordersFragment?.exitSelectionMode()
            setSelectionMode(false)
        }
        requireView().findViewById<TextView>(R.id.actionBarDeleteButton).setOnClickListener {
            ordersFragment?.confirmDelete()
        }
    }

    /**
     * Swaps the normal bar for the selection bar; isOrderFilter true shows Edit, false shows Send.
     */
    fun setSelectionMode(selectMode: Boolean, isOrderFilter: Boolean = false) {
        requireView().findViewById<View>(R.id.actionBarLayout).visibility =
            if (selectMode) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.selectOrderActionBarLayout).visibility =
            if (selectMode) View.VISIBLE else View.GONE

        requireView().findViewById<TextView>(R.id.actionBarEditButton).visibility =
            if (isOrderFilter) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.actionBarSendButton).visibility =
            if (isOrderFilter.not()) View.VISIBLE else View.GONE
    }

    private fun onFilterClicked() {
        Analytics.logEvent("filter_button_clicked", "source", "order_type")
        // The chosen index becomes orderType, the HomePage host is told, and onRefresh rebuilds
        // the bar and the page.
        DialogHelper.showArrayDialog(requireActivity(), R.array.order_types) { index ->
            orderType = index
            (getHostActivity() as HomePage).onOrderTypeSelected(orderType)
            onRefresh()
        }
    }

    private fun onSortClicked() {
        Analytics.logEvent("filter_button_clicked", "source", "order_sort")
        // Type 3 offers its own sort list.
        val listSort = if (orderType == 3) {
            resources.getStringArray(R.array.order_embed_sort_keys)
        } else {
            resources.getStringArray(R.array.order_sort_keys)
        }
        DialogHelper.showListDialog(requireActivity(), ArrayList(listSort.toList())) { index ->
            sortIndex = index
            // For type 3, any choice after the first is shifted up one, e.g. index 1 becomes
            // sortIndex 2 while 0 stays 0. Types 7, 3 and 2 keep their page, which must be a
            // BaseHistoryFragment, and pass sortIndex to updateFilter; other types rebuild the
            // page with the new "order" argument.
            if (orderType == 3 && sortIndex > 0) sortIndex++
            if (arrayOf(7, 3, 2).contains(orderType)) {
                (currentFragment as BaseHistoryFragment).updateFilter(sortIndex)
            } else {
                onRefresh()
            }
        }
    }

    private fun onChildReady() {
        setSelectionMode(false)
    }

    companion object {}

}
