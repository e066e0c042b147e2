/*
 * Shows a list of orders picked by the filter type, sorted by the order type and optionally
 * narrowed to one instrument. onRefresh reads the fragment arguments and starts a network fetch,
 * and each successful fetch rebuilds the adapter from the in-memory order sources. For filters 0,
 * 1 and 5 a polling task redraws the rows and starts background fetches. In selection mode, row
 * checkboxes fill selectedKeys and ordersByKey, which the send, edit and delete actions read
 * before finishSelection runs the callback, leaves selection mode and reloads.
 */
package com.cylaren.trader.controller.order.order

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.View
import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import market.InstrumentLookup
import com.cylaren.asatrader.R
import ids.ViewIds
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.playSound
import com.cylaren.trader.controller.helper.extension.refreshDelayMillis
import com.cylaren.trader.controller.helper.extension.setViewVisible
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.order.add.AddOrderPage
import trading.OrderActions
import orders.OrderBatchRequest
import orders.OrderSource
import model.Order
import model.OrderItem
import model.OrderSorter
import ui.DialogHelper
import ui.ToastHelper
import views.OrderViewFactory
import settings.SelectionState
import network.AnalyticsEvent
import listing.BaseListAdapter
import yd.f_2

class OrdersFragment : ListFragment(), InstrumentPage.Companion.InstrumentPageListener {

    /**
     * Stays -1 until readArguments runs; the values match the keys in getFilterKey, and 0, 1, 4
     * and 5 select which list is shown and fetched.
     */
    var filterType = -1
        private set
    /**
     * Index into Order.SORT_KEYS; only 0 gives an ascending sort, every other value sorts
     * descending.
     */
    private var orderType = 0
    private var instrumentId = 0
    private var embedded = false
    /**
     * Makes sure the polling task keeps at most one delayed background fetch waiting at a time.
     */
    private var reloadPending = false
    /**
     * ListView scroll state; bindList applies it once, on the first rebind after a successful
     * fetch, and then clears it.
     */
    private var listState: Parcelable? = null
    /**
     * Current polling task, kept so it can be cancelled before a new one is scheduled and in
     * onDestroy.
     */
    private var refreshTask: Runnable? = null

    private var selectionMode = false
    /**
     * Keys of checked rows; ordersByKey maps each checked key to its Order so the actions can look
     * it up with a non-null assertion.
     */
    private val selectedKeys = HashSet<String>()
    private val ordersByKey = HashMap<String, Order>()
    private val selection = SelectionState()
    private var completionCallback: Runnable? = null

    override fun getLayoutId(): Int = R.layout.fragment_orders_list

    /**
     * bindList runs before readArguments, so on the first call filterType is still -1 and the list
     * starts empty until the fetch succeeds.
     */
    override fun onRefresh() {
        bindList()
        readArguments()
        fetchOrders()

        requireView().findViewById<ConnectionLayout>(ViewIds.connectionLayout)
            .setOnReloadRequestListener {
                // A true flag from the connection layout triggers a spinner-free refetch, except
                // for drafts (filter 5).
                if (it && filterType != 5) {
                    fetchOrders(true)
                }
            }

        // Lets the host page call requestReload; onDestroy removes the listener again.
        if (activity is InstrumentPage) {
            (activity as InstrumentPage).setPageListener(this)
        }

        // Embedded lists hide the connection layout.
        setViewVisible(requireView().findViewById<ConnectionLayout>(ViewIds.connectionLayout), !embedded)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        listState = savedInstanceState?.getParcelable("list")
    }

    override fun onDestroy() {
        if (activity is InstrumentPage) {
            (activity as InstrumentPage).setPageListener(null)
        }
        Order.cancelPolling(refreshTask)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Prefers the live list state and falls back to the stored one when the view is already
        // gone.
        listState = view?.findViewById<ListView>(ViewIds.listView)?.onSaveInstanceState() ?: listState
        outState.putParcelable("list", listState)
    }

    fun setSelectionModeOn() {
        setSelectionMode(true)
    }

    fun exitSelectionMode() {
        setSelectionMode(false)
    }

    fun setCompletionCallback(callback: Runnable?) {
        completionCallback = callback
    }

    /**
     * Swipe-to-refresh is disabled while selecting; leaving the mode clears selectedKeys but not
     * ordersByKey.
     */
    private fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
        refreshAdapter()
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isEnabled = !enabled
        if (!enabled) selectedKeys.clear()
    }

    override fun requestReload() {
        fetchOrders(false)
    }

    private fun createAdapter(): ListAdapter = ListAdapter(buildOrderList())

    /**
     * The orders are built from shared in-memory sources without any network call.
     */
    private fun buildOrderList(): ArrayList<Order> {
        val ascending = orderType == 0
        // Only the current-orders list uses this column; with orderType 0 it sorts ascending by
        // "responseTime", while the other lists always use SORT_KEYS[orderType].
        val sortColumn = if (ascending) "responseTime" else Order.SORT_KEYS[orderType]
        // Orders that have no "orderSide" field get their default side written into them in place.
        val filtered = OrderSource.getOrders().map { order ->
            if (order.getField("orderSide") == null) order.setSide(order.getDefaultSide())
            order
        }

        var sorted = ArrayList(filtered)
        // String literals are interned, so this lock is shared by any code that synchronizes on
        // the same literal. The source lists are sorted in place, and any sort exception leaves
        // them in whatever order they reached.
        synchronized("sort") {
            try {
                OrderSorter.sort(OrderSource.getCurrentOrders(), sortColumn, ascending)
                OrderSorter.sort(sorted, Order.SORT_KEYS[orderType], ascending)
                val pending = OrderBatchRequest.getPendingOrders()
                OrderSorter.sort(pending, Order.SORT_KEYS[orderType], ascending)
            } catch (ignored: Exception) {
            }
        }

        // Filter 4 keeps the full list built above
        sorted = when (filterType) {
            // Filter 0 shows live current orders, 1 shows all current orders, 4 the sorted copy of
            // every order and 5 the pending drafts. Any other value, including -1, gives an empty
            // list.
            0 -> OrderSource.getCurrentOrders().filterNotNull().filterTo(ArrayList()) { it.isLive() }
            1 -> OrderSource.getCurrentOrders()
            4 -> sorted
            5 -> OrderBatchRequest.getPendingOrders()
            else -> ArrayList()
        }

        // An instrumentId of 0 keeps every instrument; nulls are dropped and a new list is built,
        // so the adapter does not hold a source list directly.
        val byInstrument = sorted.filterNotNull().filterTo(ArrayList()) {
            instrumentId == 0 || it.getInstrumentId() == instrumentId
        }

        return byInstrument
    }

    private fun hasSelection(): Boolean {
        return if (selectedKeys.isEmpty()) {
            showToastResource(R.string.select_item_is_empty_error)
            false
        } else {
            true
        }
    }

    /**
     * Compares every pair of selected orders, so n selections make n² checks. The first pair whose
     * kind or instrument differs shows a toast and stops the check.
     */
    private fun areSelectionCompatible(): Boolean {
        if (!hasSelection()) return false
        selectedKeys.forEach { key1 ->
            selectedKeys.forEach { key2 ->
                val o1 = ordersByKey[key1]!!
                val o2 = ordersByKey[key2]!!
                if (o1.getKind() != o2.getKind()) {
                    showToastResource(R.string.select_item_different_error)
                    return false
                }
                if (o1.getInstrumentId() != o2.getInstrumentId()) {
                    showToastResource(R.string.select_item_different_error)
                    return false
                }
            }
        }
        return true
    }

    fun selectionToggleAll() {
        // isAllSelected compares counts only, so a tap clears the selection when the counts match
        // and otherwise selects every row.
        val adapter = requireView().findViewById<ListView>(ViewIds.listView).adapter as ListAdapter
        if (adapter.isAllSelected()) {
            adapter.clearSelection()
        } else {
            adapter.selectAll()
        }
    }

    /**
     * The callback runs first, then selection mode is left, which clears the keys, and then a
     * foreground fetch starts.
     */
    private fun finishSelection() {
        completionCallback?.run()
        setSelectionMode(false)
        requestReload()
    }

    fun sendSelectedOrders() {
        if (!hasSelection()) return
        val items = ArrayList<OrderItem>()
        selectedKeys.forEach { key ->
            val order = ordersByKey[key]!!
            // Each order is tagged with the invoice or list source before it is wrapped as item
            // type 0 with its instrument attached.
            order.setSource(if (selection.isInvoice) "invoice" else "list")
            val item = OrderItem(0, order)
            item.setShowInstrument(true)
            item.setInstrument(InstrumentLookup.getInstrument(order.getInstrumentId())!!)
            items.add(item)
        }
        // The orders are sent and the selection is finished only when the fragment still has an
        // activity.
        activity?.let {
            if (selection.isInvoice) OrderActions.sendInvoices(it, items) else OrderActions.send(items)
            finishSelection()
        }
    }

    fun editSelectedOrders() {
        // Editing needs every selected order to share kind and instrument, and they reach
        // AddOrderPage as one string extra.
        if (!areSelectionCompatible()) return
        val orders = ArrayList<Order>(selectedKeys.size)
        selectedKeys.forEach { key -> orders.add(ordersByKey[key]!!) }
        startActivity(
            Intent(activity, AddOrderPage::class.java)
                .putExtra("orders", f_2().s(orders).toString())
        )
        finishSelection()
    }

    fun deleteSelectedOrders() {
        if (!hasSelection()) return
        val hostActivity = activity
        if (hostActivity != null) {
            // On the live filter the orders are cancelled in one batch of type-2 items; any other
            // filter deletes drafts one request at a time behind a progress dialog.
            if (filterType == 0) {
                DialogHelper.showConfirm(hostActivity, R.string.delete_order, R.string.delete_orders_description, onConfirm = {
                    val items = ArrayList<OrderItem>()
                    selectedKeys.forEach { key ->
                        val order = ordersByKey[key]!!
                        items.add(OrderItem(2, order))
                    }
                    OrderActions.send(items)
                    finishSelection()
                    if (selection.isEnabled) {
                        playSound(R.raw.audio_trash)
                    }
                })
            } else {
                DialogHelper.showConfirm(hostActivity, R.string.delete_draft, R.string.delete_drafts_description, onConfirm = {
                    DialogHelper.showProgress(hostActivity)
                    deleteNextOrder()
                    if (selection.isEnabled) {
                        playSound(R.raw.audio_trash)
                    }
                })
            }
        }
    }

    // Deletes the selected drafts one after another
    private fun deleteNextOrder() {
        // Each key is removed before its request, and the next call starts from the previous
        // request's onComplete. For example, three keys give three requests in sequence, and the
        // fourth call closes the dialog and finishes the selection.
        if (selectedKeys.isEmpty()) {
            DialogHelper.dismissProgress()
            finishSelection()
            return
        }
        val key = selectedKeys.first()
        selectedKeys.remove(key)
        OrderBatchRequest().forKey(key)
            .delete()
            .execute(lifecycleScope, requireActivity())
            .track(AnalyticsEvent("ordersFragment"))
            .onComplete { deleteNextOrder() }
    }

    private fun readArguments() {
        if (arguments != null) {
            // Bundle getters return 0 or false for missing keys, so arguments without "filter"
            // give filter 0.
            filterType = requireArguments().getInt("filter")
            orderType = requireArguments().getInt("order")
            instrumentId = requireArguments().getInt("id")
            embedded = requireArguments().getBoolean("isEmbedded")
        }
    }

    /**
     * Each call creates a new adapter. restoreState is true only after a successful fetch, and
     * polling is restarted for filters 0, 1 and 5.
     */
    private fun bindList(restoreState: Boolean = false) {
        if (view == null) return

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).setOnRefreshListener {
            fetchOrders()
        }

        requireView().findViewById<ListView>(ViewIds.listView).adapter = createAdapter()
        if (listState != null && restoreState) {
            requireView().findViewById<ListView>(ViewIds.listView).onRestoreInstanceState(listState)
            listState = null
        }
        if (filterType == 0 || filterType == 1 || filterType == 5) {
            startPolling()
        }
    }

    private fun startPolling() {
        // The previous task is cancelled before a new one is scheduled.
        Order.cancelPolling(refreshTask)
        refreshTask = Runnable {
            activity?.runOnUiThread {
                refreshAdapter()
                if (!reloadPending) {
                    reloadPending = true
                    // This Handler binds to the looper of the UI thread it is created on. The flag
                    // is reset only when the delayed fetch fires.
                    Handler().postDelayed({ fetchOrders(true); reloadPending = false }, refreshDelayMillis(2))
                }
            }
        }
        Order.schedulePolling(refreshTask)
    }

    /**
     * Rebuilds rows from memory without a fetch, and does nothing once the view is gone.
     */
    private fun refreshAdapter() {
        view?.findViewById<ListView>(ViewIds.listView)?.let {
            val adapter = it.adapter as ListAdapter
            adapter.setItems(buildOrderList())
            (it.adapter as ListAdapter).notifyDataSetChanged()
        }
    }

    private fun fetchOrders(background: Boolean = false) {
        if (activity == null) return

        // Background fetches leave the spinner off; bindList turns it off again after a success.
        if (!background) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = true
        }

        // Filter 0 and unknown filters fetch all orders.
        val request = when (filterType) {
            1 -> OrderSource().fetchCurrent(false)
            4 -> OrderSource().fetchErrors()
            5 -> OrderBatchRequest().fetchDrafts()
            else -> OrderSource().fetchAll()
        }

        request.execute(lifecycleScope, requireActivity())
            .track(AnalyticsEvent("ordersFragment"))
            .onSuccess {
                bindList(restoreState = true)
            }
            .onFailure {
                showRetryError()
            }
    }

    /**
     * Row checkbox callbacks add the key and map the order, or remove only the key, and then
     * redraw the list. The retry action on a row triggers a foreground fetch.
     */
    inner class ListAdapter(items: ArrayList<Order>) : BaseListAdapter<Order>(requireActivity(), items, requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)) {

        override fun createItemView(item: Order, position: Int): View {
            val selected = selectedKeys.contains(item.getKey())
            return OrderViewFactory.createView(
                requireActivity(), filterType, embedded, selectionMode, selected,
                { checked -> if (checked) { selectedKeys.add(item.getKey()); ordersByKey[item.getKey()] = item } else selectedKeys.remove(item.getKey()); refreshAdapter() },
                position, item,
                { fetchOrders() })
        }

        override fun bindItemView(convertView: View, item: Order, position: Int) {
            val selected = selectedKeys.contains(item.getKey())
            OrderViewFactory.bindView(
                requireActivity(), filterType, embedded, false, selectionMode, selected,
                { checked -> if (checked) { selectedKeys.add(item.getKey()); ordersByKey[item.getKey()] = item } else selectedKeys.remove(item.getKey()); refreshAdapter() },
                position, convertView, item,
                { fetchOrders() })
        }

        fun isAllSelected(): Boolean = selectedKeys.size == items.size

        fun selectAll() {
            // Clears without notifying, so one notifyDataSetChanged covers both steps.
            clearSelection(false)
            items.forEach {
                selectedKeys.add(it.getKey())
                ordersByKey[it.getKey()] = it
            }
            notifyDataSetChanged()
        }

        fun clearSelection(notify: Boolean = true) {
            selectedKeys.clear()
            ordersByKey.clear()
            if (notify) notifyDataSetChanged()
        }

        /**
         * Replaces the contents in place, so the adapter keeps the same list instance.
         */
        fun setItems(newItems: ArrayList<Order>) {
            this.items.clear()
            newItems.forEach { this.items.add(it) }
        }
    }

    private fun showRetryError() {
        ToastHelper.showMessage(R.string.please_try_again)
    }

    companion object FilterNames {
        /**
         * Filter types 2 and 3 share one key.
         */
        fun getFilterKey(type: Int): String {
            return when (type) {
                0 -> "live"
                1 -> "today"
                2, 3 -> "custom_orders"
                4 -> "errors"
                5 -> "draft"
                6 -> "trades"
                7 -> "custom_trades"
                else -> ""
            }
        }
    }
}
