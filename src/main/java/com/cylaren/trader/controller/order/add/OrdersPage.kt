/*
 * Shows pending order requests grouped by instrument in a RecyclerView. loadOrderItems flattens
 * OrderActions.requests into one mixed list of symbol strings (headers) and OrderItem rows, and
 * the adapter chooses the row layout by element class. Each OrderItem row is drawn either as a
 * request row or, once it has an order and is not flagged showAsRequest, through OrderViewFactory.
 * The item list is built once in onCreate; later, the Order change listener and the OrderSource
 * success callback both call notifyDataSetChanged to re-bind the same list. bindOrderRow keeps a
 * snapshot in each view's tag so a re-bind redraws only the fields that changed.
 */
package com.cylaren.trader.controller.order.add

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ids.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import orders.OrderActions
import api.OrderSource
import model.Order
import model.OrderItem
import util.ColorResolver
import ui.Fonts
import factory.OrderViewFactory
import analytics.AnalyticsEvent
import widget.Formatter
import page.BasePage

class OrdersPage : BasePage() {

    /**
     * Kept in a field so the same instance can be removed from Order when the listener is
     * registered again and in onDestroy.
     */
    var refreshRunnable: Runnable? = null
    var items = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setupViews, because setupRecyclerView hands the current items reference
        // to the adapter and loadOrderItems replaces that reference with a new list.
        loadOrderItems()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
        setupViews()
        fetchOrders()
        // Incremented here and decremented in onDestroy, so the shared counter follows how many
        // pages are between those two callbacks.
        openCount++
    }

    override fun onDestroy() {
        openCount--
        Order.removeChangeListener(refreshRunnable)
        super.onDestroy()
    }

    fun setupViews() {
        setPageTitle(R.string.orders_status)
        setupRecyclerView()
        findViewById<ConnectionLayout>(ViewIds.connectionLayout).setOnReloadRequestListener { isNetReach ->
            if (isActive() && isNetReach) {
                OrderSource()
                    .showProgress(false)
                    .bindTo(lifecycleScope, this)
                    .withEvent(AnalyticsEvent("ordersPage"))
                    .send()
                    .onSuccess { notifyAdapterChanged() }
            }
        }
    }

    fun setupRecyclerView() {
        findViewById<RecyclerView>(ViewIds.recyclerListView).layoutManager =
            LinearLayoutManager(findViewById<RecyclerView>(ViewIds.recyclerListView).context)
        findViewById<RecyclerView>(ViewIds.recyclerListView).adapter = OrderAdapter(items)
    }

    fun fetchOrders() {
        // The listener is registered before OrderActions.refresh, so change notifications raised
        // by the refresh can reach this page.
        registerRefreshListener()
        OrderActions.refresh()
        OrderSource()
            .showProgress(false)
            .bindTo(lifecycleScope, this)
            .withEvent(AnalyticsEvent("ordersPage"))
            .send()
            .onSuccess { notifyAdapterChanged() }
    }

    fun loadOrderItems() {
        // readList holds the instrument ids already emitted, so each instrument gets one header.
        // For example, requests A1, B1, A2 produce [symbol A, A1, A2, symbol B, B1], because
        // filter keeps request order.
        val readList = HashSet<Int>()
        items = ArrayList()
        // One header per instrument, followed by all of its requests
        for (orderRequest in OrderActions.requests) {
            if (!readList.contains(orderRequest.instrument.id)) {
                val orderIsin = orderRequest.instrument.symbol
                items.add(orderIsin)
                OrderActions.requests
                    .filter { it.instrument.id == orderRequest.instrument.id }
                    .forEach { items.add(it) }
                readList.add(orderRequest.instrument.id)
            }
        }
    }

    /**
     * This items parameter shadows the page field; the adapter keeps the list it was given even if
     * the field is later reassigned.
     */
    inner class OrderAdapter(val items: ArrayList<Any>) :
        RecyclerView.Adapter<ItemViewHolder<*>>() {

        inner class OrderRequestViewHolder(view: View) : ItemViewHolder<OrderItem>(view) {
            fun bind(item: OrderItem) {
                bindItem(itemView, item)
            }
        }

        inner class HeaderViewHolder(view: View) : ItemViewHolder<String>(view) {
            fun bind(item: String) {
                bindHeader(itemView, item)
            }
        }

        override fun onBindViewHolder(holder: ItemViewHolder<*>, position: Int) {
            // The when has no else branch, so a holder of any other type is left unbound.
            when (holder) {
                is HeaderViewHolder -> holder.bind(items[position] as String)
                is OrderRequestViewHolder -> holder.bind(items[position] as OrderItem)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> {
            return when (viewType) {
                0 -> HeaderViewHolder(
                    Fonts.inflate(
                        this@OrdersPage,
                        R.layout.layout_instrument_header_item
                    )
                )
                1 -> OrderRequestViewHolder(
                    Fonts.inflate(
                        this@OrdersPage,
                        R.layout.layout_order_request_item
                    )
                )
                else -> throw IllegalArgumentException("invalid type")
            }
        }

        override fun getItemCount() = items.size

        /**
         * OrderItem maps to type 1 and every other element (the header strings) maps to 0. These
         * are the two values onCreateViewHolder accepts.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is OrderItem -> 1
                else -> 0
            }
        }
    }

    /**
     * T only records which item type a holder binds; the class adds no members.
     */
    abstract class ItemViewHolder<T>(view: View) : RecyclerView.ViewHolder(view)

    private fun notifyAdapterChanged() {
        findViewById<RecyclerView>(ViewIds.recyclerListView).adapter?.notifyDataSetChanged()
    }

    fun registerRefreshListener() {
        // Removing the previous runnable first stops repeated calls from leaving duplicate
        // listeners on Order.
        Order.removeChangeListener(refreshRunnable)
        // The notify is posted with runOnUiThread, so the adapter is touched on the UI thread
        // whichever thread Order calls the listener from.
        refreshRunnable = Runnable { runOnUiThread { notifyAdapterChanged() } }
        Order.addChangeListener(refreshRunnable)
    }

    fun showOrderDetails(view: View, order: Order) {
        // Clearing the tag makes a later bindOrderRow on this recycled view treat it as fresh,
        // restoring layout visibility and redrawing every field.
        view.tag = null
        view.findViewById<View>(ViewIds.orderLayout).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(ViewIds.orderRequestLayout).visibility = View.GONE
        OrderViewFactory.bindOrderView(
            this,
            0,
            true,
            true,
            false,
            false,
            null,
            0,
            view.findViewById(ViewIds.orderLayout),
            order
        ) { }
    }

    fun bindOrderRow(view: View, orderRequest: OrderItem) {
        // A null tag means this view was never bound as a request row or was last used by
        // showOrderDetails.
        val oldOrder = view.tag as OrderItem?
        view.tag = orderRequest.snapshot()
        // The listener is replaced on every bind, so it always acts on the request currently shown
        // in the view.
        view.findViewById<ImageView>(ViewIds.statusImageView).setOnClickListener {
            // Tapping the status icon of a failed request sends it again
            if (orderRequest.status == 2) {
                OrderActions.resend(
                    orderRequest,
                    { notifyAdapterChanged() },
                    { },
                    true
                )
                // The row is redrawn at once; the first callback passed to resend notifies the
                // adapter again when it fires.
                notifyAdapterChanged()
            }
        }
        // Layout visibility is switched only on a fresh view. Each block below likewise redraws
        // only on a fresh view or when its field differs from the snapshot.
        if (oldOrder == null) {
            view.findViewById<View>(ViewIds.orderLayout).visibility = View.GONE
            view.findViewById<LinearLayout>(ViewIds.orderRequestLayout).visibility = View.VISIBLE
        }
        if (oldOrder == null || oldOrder.side != orderRequest.side) {
            view.findViewById<FrameLayout>(ViewIds.typeBar).setBackgroundColor(
                ColorResolver.getColor(
                    if (orderRequest.isBuy) R.color.positiveColor else R.color.negativeColor
                )
            )
        }
        if (oldOrder == null || oldOrder.price != orderRequest.price) {
            Formatter.setNumber(
                view.findViewById<TextView>(ViewIds.priceTextView),
                orderRequest.price,
                false
            )
        }
        if (oldOrder == null || oldOrder.quantity != orderRequest.quantity) {
            Formatter.setNumber(
                view.findViewById<TextView>(ViewIds.quantityTextView),
                orderRequest.quantity,
                false
            )
        }
        // Status 2 gets the negative color, status 0 gets the hint color, and anything else gets
        // the page text color. Icon and text come from the request itself.
        if (oldOrder == null || oldOrder.status != orderRequest.status) {
            view.findViewById<TextView>(ViewIds.statusTextView).setTextColor(
                ColorResolver.getColor(
                    when {
                        orderRequest.status == 2 -> R.color.negativeColor
                        orderRequest.status == 0 -> R.color.hintText
                        else -> R.color.pageText
                    }
                )
            )
            view.findViewById<TextView>(ViewIds.statusTextView).text = orderRequest.statusText
            view.findViewById<ImageView>(ViewIds.statusImageView)
                .setImageResource(orderRequest.statusIcon)
            if (orderRequest.status != 0) {
                view.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                view.findViewById<ImageView>(ViewIds.statusImageView).visibility = View.VISIBLE
            } else {
                view.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.statusImageView).visibility = View.GONE
                // For status 0 this replaces the statusText set above, showing a spinner and the
                // sending string instead of the icon.
                view.findViewById<TextView>(ViewIds.statusTextView).text =
                    getString(R.string.sending)
            }
        }
    }

    /**
     * Receives the header strings from loadOrderItems, which are instrument symbols, and shows the
     * orders_on string, a space, then that value.
     */
    private fun bindHeader(view: View, date: String) {
        view.findViewById<TextView>(ViewIds.nameTextView).text =
            getString(R.string.orders_on) + " " + date
    }

    private fun bindItem(view: View, item: OrderItem) {
        val order = item.order
        // showAsRequest forces the request row even when an order is already attached.
        if (order == null || item.showAsRequest) {
            bindOrderRow(view, item)
        } else showOrderDetails(view, order)
    }

    companion object {

        /**
         * Shared by all instances through the companion object.
         */
        var openCount = 0
    }
}
