/*
 * Shows a selectable list of orders or drafts for one instrument, or for all instruments, and lets
 * the user delete, edit or send the selected ones. The arguments read in readArguments choose
 * which repository is fetched and which cache loadOrderList filters and sorts. After a fetch
 * succeeds, the list view gets a new ListAdapter and stale selections are dropped. The fields
 * selectedIds and selectedOrdersObjects are shared by the fragment and its inner adapter, and
 * every selection change updates both. For filters 0, 1 and 5, push notifications refresh the list
 * from the caches right away and trigger at most one fetch per two-second window.
 */
package app.order.item

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import adapter.RecyclingListAdapter
import app.data.instrument.InstrumentRepository
import app.data.repository.ErrorLogger
import app.media.AlertManager
import app.media.DialogHelper
import app.order.DraftOrderRepository
import app.order.OrderRepository
import app.order2.OrderRequestManager
import app.order3.Order
import app.order3.OrderRequest
import app.order3.SortableItem
import app.settings3.AppSettings
import app.ui.ColumnFragment
import app.ui.binding.OrderSelectionBinding
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.playSound
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.google.gson.Gson
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.instrument.InstrumentPage.Companion.Listener
import com.cylaren.trader.controller.order.add.AddOrderPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OrdersFragment : ColumnFragment(), Listener {

    /**
     * Read for two choices: whether to play the trash sound, and whether sending drafts opens the
     * confirmation page or sends at once.
     */
    private val settings = AppSettings()

    /**
     * Holds the orderKey of each selected row. selectedOrdersObjects maps the same keys to their
     * orders, and the two must change together because later lookups use !! on the map.
     */
    private var selectedIds = HashSet<String>()
    private var selectedOrdersObjects = HashMap<String, Order>()

    /**
     * An instrument id to filter by; 0 keeps orders of every instrument.
     */
    private var ordersId = 0
    /**
     * Picks the data source in loadOrderList and loadOrders. Values other than 0, 1, 4 and 5 give
     * an empty list from the caches.
     */
    private var filterType = -1
    /**
     * Index into the sort keys; 0 also switches the live cache to responseTime with direction 1.
     */
    private var orderType = 0
    private var isEmbedded = false

    /**
     * Push callback registered with Order; kept so it can be removed before re-registering and in
     * onDestroy.
     */
    private var refreshRunnable: Runnable? = null

    /**
     * Scroll state saved under "list". It is applied only by setupListView(true) and then cleared,
     * so it is restored once.
     */
    private var listState: Parcelable? = null

    /**
     * Set while a delayed reload is scheduled, so further pushes in that window do not schedule
     * another.
     */
    private var reloadPending = false

    /**
     * lateinit, so any access before onViewCreated throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: OrderSelectionBinding

    override fun getLayoutId(): Int = R.layout.fragment_orders_list

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        listState = binding.listView.onSaveInstanceState()
        outState.putParcelable("list", listState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = OrderSelectionBinding.bind(view)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        listState = savedInstanceState?.getParcelable("list")
    }

    /**
     * setupListView runs before readArguments, so the first adapter is built with the current
     * field values. loadOrders then rebuilds the list with the new ones once its fetch succeeds.
     */
    override fun onRefresh() {
        setupListView()
        readArguments()
        loadOrders()

        // Only broadcast reloads are honoured, and never for drafts. They pass increase=true, so
        // no spinner shows.
        binding.connectionLayout.setOnReloadRequestListener { fromBroadcast ->
            if (fromBroadcast && filterType != 5)
                loadOrders(true)
        }

        (activity as? InstrumentPage)?.let {
            // Cleared again in onDestroy so the host does not keep a reference to this fragment.
            it.setListener(this)
        }

        binding.headerLayout.apply {
            if (isEmbedded) {
                firstColumnTitleTextView.text = getString(
                    if (filterType == 5) R.string.date else R.string.time
                )
            }
            fourthColumnTitleTextView.text = getString(
                if (filterType == 4) R.string.error else R.string.status
            )
            // The select-all checkbox is offered only for filters 0 and 5, the two cases
            // confirmDelete handles.
            val checkBoxVisibility = filterType in listOf(5, 0)
            headerCheckBox.setVisibilityState(checkBoxVisibility)
            headerCheckBox.setOnClickListener(::onHeaderCheckClick)
        }

        binding.selectAllTextView.setOnClickListener(::onSelectionToggle)

        binding.submitTextView.apply {
            // The label matches onEditOrSendClick: drafts are sent, every other filter opens the
            // edit page.
            text = getString(if (filterType == 5) R.string.send else R.string.edit)
            setOnClickListener(::onEditOrSendClick)
        }

        binding.deleteTextView.setOnClickListener(::onDeleteClick)

        binding.connectionLayout.setVisibilityState(!isEmbedded)
    }

    override fun onDestroy() {
        (activity as? InstrumentPage)?.let {
            it.setListener(null)
            it.setTradeBottomVisible(true)
        }
        // Unregisters the push callback so later pushes do not post reloads for a destroyed
        // fragment.
        Order.removeReceivePushListener(refreshRunnable)
        super.onDestroy()
    }

    /**
     * Does something only when some rows, but not all, are selected; the HEADER path then selects
     * all. Example: 4 rows with 1 selected becomes 4 selected.
     */
    private fun onSelectionToggle(view: View) {
        if (selectedIds.isNotEmpty()) {
            val adapter = binding.listView.adapter as OrdersFragment.ListAdapter
            if (!adapter.isAllSelected()) {
                updateOrderRowType(OrderRowType.HEADER)
            }
        }
    }

    private fun onEditOrSendClick(view: View) {
        if (filterType == 5) submitSelectedOrders()
        else openAddOrderPage()
    }

    private fun onHeaderCheckClick(view: View) {
        updateOrderRowType(OrderRowType.HEADER)
    }

    private fun onDeleteClick(view: View) {
        confirmDelete()
    }

    /**
     * HEADER toggles between all and none, ITEM recomputes the header icon from the current
     * selection, and NONE resets it with no animation. Every mode then updates the count, shows
     * the host's trade bar only when nothing is selected, and shows the selection bar only when
     * something is selected and the mode is not NONE.
     */
    private fun updateOrderRowType(mode: OrderRowType) {
        val adapter = binding.listView.adapter as OrdersFragment.ListAdapter
        when (mode) {
            OrderRowType.HEADER -> {
                if (adapter.isAllSelected()) {
                    animateCheckbox(binding.headerLayout.headerCheckBox, R.drawable.icon_checkbox_unchecked)
                    adapter.clearSelections()
                } else {
                    animateCheckbox(binding.headerLayout.headerCheckBox, R.drawable.icon_checkbox_checked)
                    adapter.selectAll()
                }
            }

            OrderRowType.ITEM -> {
                // Tri-state header: 5 rows with 5 selected gives checked, 0 gives unchecked, 2
                // gives indeterminate. With an empty list, isAllSelected is true, so the icon
                // shows checked.
                val itemState = when {
                    adapter.isAllSelected() -> R.drawable.icon_checkbox_checked
                    selectedIds.isEmpty() -> R.drawable.icon_checkbox_unchecked
                    else -> R.drawable.icon_checkbox_indeterminate
                }
                animateCheckbox(binding.headerLayout.headerCheckBox, itemState)
            }

            else -> {
                binding.headerLayout.headerCheckBox.setImageResource(R.drawable.icon_checkbox_unchecked)
            }
        }
        binding.selectedOrdersTextView.text =
            getString(R.string.selected_items_count, selectedIds.size)
        (activity as? InstrumentPage)?.setTradeBottomVisible(selectedIds.isEmpty())
        binding.selectionModeLayout.setVisibilityState(
            selectedIds.isNotEmpty() && mode != OrderRowType.NONE
        )
    }

    /**
     * Shrinks the icon to 0.85 over 80 ms, then animateStateImage swaps the drawable and scales it
     * back to 1.
     */
    private fun animateCheckbox(view: ImageView, stateRes: Int) {
        view.animate()
            .scaleX(0.85f)
            .scaleY(0.85f)
            .setDuration(80)
            .withEndAction {
                animateStateImage(view, stateRes)
            }
    }

    /**
     * Compares every pair of selected orders, so one mismatch in orderSide or instrumentId rejects
     * the whole set. Example: two buys on instrument 7 pass; a buy and a sell fail with a toast.
     */
    private fun validateSameSelection(): Boolean {
        if (!checkSelectionNotEmpty()) return false
        for (id1 in selectedIds)
            for (id2 in selectedIds) {
                val order1 = selectedOrdersObjects[id1]!!
                val order2 = selectedOrdersObjects[id2]!!
                if (order1.orderSide != order2.orderSide) {
                    showToastResource(R.string.select_item_different_error)
                    return false
                }
                if (order1.instrumentId != order2.instrumentId) {
                    showToastResource(R.string.select_item_different_error)
                    return false
                }
            }
        return true
    }

    private fun checkSelectionNotEmpty(): Boolean {
        if (selectedIds.isEmpty()) {
            showToastResource(R.string.select_item_is_empty_error)
            return false
        }
        return true
    }

    private fun resetSelectionAndReload() {
        clearSelection()
        refreshOrders()
    }

    private fun clearSelection() {
        selectedIds.clear()
        selectedOrdersObjects.clear()
        updateOrderRowType(OrderRowType.NONE)
        refreshAdapterList()
    }


    /**
     * Builds the rows from caches only, with no network call. Orders missing "orderSide" get it
     * copied from side; this changes the cached objects themselves.
     */
    private fun loadOrderList(): ArrayList<Order> {
        val direction = if (orderType == 0) 1 else 0
        val sortBy = if (orderType == 0) "responseTime" else Order.SORT_KEYS[orderType]
        val orders = ArrayList(OrderRepository.getTodayOrdersCache().map {
            if (it.getValue("orderSide") == null)
                it.orderSide = it.side
            it
        })
        // When embedded, "instrumentName" is dropped, so orderType indexes the shorter list. For
        // any position after the removed key, the embedded and full views pick different keys.
        val sortKeys = if (isEmbedded)
            Order.SORT_KEYS.toMutableList().apply { remove("instrumentName") } else Order.SORT_KEYS

        // Sorts the live cache and the draft list in place, and the copied today list. Any sort
        // exception is swallowed, leaving that list in its prior order.
        synchronized("sort") {
            try {
                SortableItem.sort(
                    OrderRepository.getLiveOrdersCache(), sortBy, direction
                )
                SortableItem.sort(
                    orders, sortKeys[orderType], direction
                )
                SortableItem.sort(
                    DraftOrderRepository.orders, sortKeys[orderType], direction
                )
            } catch (e: Exception) {
            }
        }

        var sortedOrders = orders

        // 0 keeps pending live orders, 1 all live orders, 4 today's orders, 5 drafts.
        when (filterType) {
            0 -> {
                sortedOrders = ArrayList()
                for (order in OrderRepository.getLiveOrdersCache())
                    if (order.isPending)
                        sortedOrders.add(order)
            }

            1 -> sortedOrders = OrderRepository.getLiveOrdersCache()

            4 -> sortedOrders = orders

            5 -> sortedOrders = DraftOrderRepository.orders

            else -> sortedOrders = ArrayList()
        }
        // Example: with ordersId 7, only orders whose instrumentId is 7 remain; with 0, all
        // remain.
        val filtered = ArrayList<Order>()
        for (order in sortedOrders)
            if (order.instrumentId == ordersId || ordersId == 0)
                filtered.add(order)
        return filtered
    }

    /**
     * Inner class, so it reads and writes the fragment's selection sets directly.
     */
    private inner class ListAdapter(items: ArrayList<Order>) :
        RecyclingListAdapter<Order>(activity!!, items, binding.swipeLayout) {

        fun isAllSelected(): Boolean = selectedIds.size == items.size

        /**
         * selectAll passes false so the list is notified only once, after refilling.
         */
        fun clearSelections(notify: Boolean = true) {
            selectedIds.clear()
            selectedOrdersObjects.clear()
            if (notify) notifyDataSetChanged()
        }

        fun selectAll() {
            clearSelections(false)
            items.forEach { order ->
                selectedIds += order.orderKey
                selectedOrdersObjects[order.orderKey] = order
            }
            notifyDataSetChanged()
        }

        /**
         * Replaces the contents without notifying; callers call notifyDataSetChanged afterwards.
         */
        fun setItems(orders: ArrayList<Order>) {
            items.clear()
            orders.forEach { items.add(it) }
        }

        /**
         * The checkbox callback adds or removes the row in both selection structures, then
         * refreshes the header as ITEM. The trailing lambda lets a row request a full reload.
         */
        override fun createItemView(obj: Order, position: Int): View {
            return OrderItemViewFactory.createOrderItemView(
                this@OrdersFragment.activity!!,
                filterType,
                isEmbedded,
                selectedIds.contains(obj.orderKey),
                { checked ->
                    if (checked) {
                        selectedIds += obj.orderKey
                        selectedOrdersObjects[obj.orderKey] = obj
                    } else {
                        selectedIds -= obj.orderKey
                        selectedOrdersObjects.remove(obj.orderKey)
                    }
                    updateOrderRowType(OrderRowType.ITEM)
                },
                position,
                obj
            ) { refreshOrders() }
        }

        override fun bindItemView(view: View, obj: Order, position: Int) {
        }
    }

    private fun createAdapter(): ListAdapter {
        return ListAdapter(loadOrderList())
    }

    /**
     * Filter 0 cancels real orders; every other filter goes down the draft-deletion path.
     */
    private fun confirmDelete() {
        if (!checkSelectionNotEmpty()) return

        val activity = activity ?: return

        if (filterType == 0) DialogHelper.showConfirmDialogRes(
            activity, R.string.delete_order, R.string.delete_orders_description
        , onYes = Runnable {
            deleteSelectedOrders()
        }) else DialogHelper.showConfirmDialogRes(
            activity, R.string.delete_draft, R.string.delete_drafts_description
        , onYes = Runnable {
            deleteSelectedDrafts(activity)
        })
    }

    /**
     * Turns each selected order into a TYPE_CANCEL request and sends them together, then clears
     * the selection and reloads.
     */
    private fun deleteSelectedOrders() {
        val orders = selectedIds.mapTo(ArrayList()) {
            OrderRequest(OrderRequest.TYPE_CANCEL, selectedOrdersObjects[it]!!)
        }

        OrderRequestManager.sendFrom(orders)
        resetSelectionAndReload()

        if (settings.isPlaySound()) activity.playSound(R.raw.audio_trash)
    }

    /**
     * Passes the selected orders to AddOrderPage as a JSON array under "orders", then clears the
     * selection.
     */
    fun openAddOrderPage() {
        if (!validateSameSelection()) return

        startActivity(
            Intent(activity, AddOrderPage::class.java)
                .putExtra("orders", Gson().toJson(ArrayList(selectedOrdersObjects.values)))
        )
        resetSelectionAndReload()
    }

    /**
     * If arguments are null, the fields keep their values. A missing key reads as 0 or false,
     * which gives filter 0 and no instrument filter.
     */
    private fun readArguments() {
        arguments?.let {
            filterType = it.getInt("filter")
            orderType = it.getInt("order")
            ordersId = it.getInt("id")
            isEmbedded = it.getBoolean("isEmbedded")
        }
    }

    /**
     * Each call installs a new adapter filled from the caches; scroll state is restored only when
     * increase is true.
     */
    private fun setupListView(increase: Boolean = false) {
        if (view == null) return

        binding.swipeLayout.apply {
            isRefreshing = false
            setOnRefreshListener { loadOrders() }

        }
        binding.listView.adapter = createAdapter()

        if (listState != null && increase) {
            binding.listView.onRestoreInstanceState(listState)
            listState = null
        }

        if (filterType == 0 || filterType == 1 || filterType == 5) {
            initListener()
        }
    }

    /**
     * Removes any earlier callback first, so repeated setup leaves exactly one registered.
     */
    private fun initListener() {
        Order.removeReceivePushListener(refreshRunnable)

        refreshRunnable = Runnable {
            // runOnUiThread moves the reload onto the main thread whatever thread the push arrives
            // on.
            activity?.runOnUiThread { startDelayedReload() }
        }
        Order.addReceivePushListener(refreshRunnable)
    }

    /**
     * Refreshes rows from the caches at once and schedules one fetch two seconds later. Example:
     * three pushes within two seconds give three cache refreshes but a single loadOrders(true).
     */
    private fun startDelayedReload() {
        refreshAdapterList()
        if (!reloadPending) {
            reloadPending = true
            lifecycleScope.launch(Dispatchers.Main) {
                delay(2.secondsToMillis())
                loadOrders(true)
                reloadPending = false
            }
        }
    }

    /**
     * increase=true is the quiet mode: no spinner, and saved scroll state is restored when the
     * list is rebuilt.
     */
    private fun loadOrders(increase: Boolean = false) {
        if (activity == null) return
        if (!increase)
            binding.swipeLayout.isRefreshing = true

        // On success the list is rebuilt from the refreshed caches, and selections whose orderKey
        // is gone are removed.
        val initialize = Runnable {
            setupListView(true)
            val adapter = binding.listView.adapter as ListAdapter
            try {
                // drop selections whose orders are no longer in the list
                selectedIds.removeAll { selectedId ->
                    adapter.items.none { it.orderKey == selectedId }
                }
                // Same pruning for the map, so it stays keyed exactly like selectedIds.
                selectedOrdersObjects.entries.removeAll { selectedId ->
                    adapter.items.none { it.orderKey == selectedId.key }
                }
                binding.selectedOrdersTextView.text =
                    getString(R.string.selected_items_count, selectedIds.size)
            } catch (e: Exception) {
            }
        }
        val error = Runnable {
            AlertManager.showError(getString(R.string.please_try_again))
        }
        // Filters 1, 4 and 5 have their own fetches; every other value fetches live orders.
        val repository = when (filterType) {
            1 -> OrderRepository().getTodayOrders(false)

            4 -> OrderRepository().getTodayErrors()

            5 -> DraftOrderRepository().getDraftList()

            else -> OrderRepository().getLiveOrders()
        }

        // Runs the fetch on the fragment's lifecycle scope and logs errors under "ordersFragment".
        repository.runOn(lifecycleScope, activity)
            .addHandler(ErrorLogger("ordersFragment"))
            .onSuccess { initialize.run() }
            .onResult { error.run() }
    }


    /**
     * Keeps the existing adapter, so the scroll position stays, and only swaps its items.
     */
    private fun refreshAdapterList() {
        val listView = binding.listView
        (listView.adapter as ListAdapter).setItems(loadOrderList())
        (listView.adapter as ListAdapter).notifyDataSetChanged()
    }

    /**
     * Marks each selected order as a draft send and attaches its instrument, which must be found.
     * With confirmation on, the requests go to the confirmation page; otherwise they are sent at
     * once.
     */
    private fun submitSelectedOrders() {
        if (!checkSelectionNotEmpty()) return

        val requests = selectedIds.map {
            val order = selectedOrdersObjects[it]!!
            order.from = if (settings.isOrderConfirmationShown()) "invoice" else "list"
            OrderRequest(OrderRequest.TYPE_SEND, order).apply {
                isDraft = true
                instrument = InstrumentRepository.findById(order.instrumentId)!!
            }
        }

        activity?.let {
            if (settings.isOrderConfirmationShown()) {
                OrderRequestManager.startAddOrderPage(it, ArrayList(requests))
            } else OrderRequestManager.sendFrom(ArrayList(requests))
            resetSelectionAndReload()
        }
    }

    /**
     * Shows a loading dialog, which deleteNextDraft dismisses once every selected id has been
     * processed.
     */
    private fun deleteSelectedDrafts(activity: FragmentActivity) {
        DialogHelper.showLoading(activity)
        deleteNextDraft()
        if (settings.isPlaySound()) activity.playSound(R.raw.audio_trash)
    }

    /**
     * Deletes drafts one at a time: each onFinished removes the next id, so 3 selected ids make 3
     * sequential requests before the selection is reset and the list reloaded.
     */
    private fun deleteNextDraft() {
        if (selectedIds.isEmpty()) {
            DialogHelper.dismissLoading()
            resetSelectionAndReload()
            return
        }

        val id = selectedIds.first()
        selectedIds -= id

        DraftOrderRepository()
            .deleteDraft(id)
            .runOn(lifecycleScope, activity)
            .addHandler(ErrorLogger("ordersFragment"))
            .onFinished { deleteNextDraft() }
    }

    /**
     * Calls loadOrders with no argument, so it shows the spinner.
     */
    override fun refreshOrders() = loadOrders()

    companion object {

        // Second half of animateCheckbox: sets the new icon and grows it back to full size over 80
        // ms.
        private fun animateStateImage(view: ImageView, stateRes: Int) {
            view.setImageResource(stateRes)
            view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(80)
        }
    }
}
