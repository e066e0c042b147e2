/*
 * Shows an order book as two side-by-side lists, bids and asks, each backed by its own
 * OrderBookAdapter and kept in step with the view model. onRefresh wires everything: it sets the
 * adapters, attaches one shared scroll listener and observes LiveData for full lists, single-level
 * updates and loading state. Single updates edit the view model's ArrayLists in place and notify
 * the adapter. padListsToMatch then appends or trims trailing null rows so both lists keep equal
 * length. The shared Scroller mirrors scrolling between the lists and sets viewModel.isActive,
 * which decides whether new data scrolls a list back to the top.
 */
package marketdepth.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.context.ViewIds
import app.media.DialogHelper
import app.ui.Tooltip
import chart.OrderBookAdapter
import chart2.MarketDepthViewModel
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import co.belnetro.helper.ui.fragment.BaseFragment
import kotlinx.coroutines.launch
import app.dto.BidAskItem
import kotlin.math.abs

class MarketDepthListFragment(private val viewModel: MarketDepthViewModel, val instrumentId: Long) :
    BaseFragment() {

    /**
     * Receives the refresh button on every resume, so an outside toolbar can show it.
     */
    var listCallback: ((ArrayList<View>) -> Unit)? = null
    /**
     * Assigned only in onRefresh, so onRefresh must run before onResume or any loading-state
     * callback reads it, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var refreshButton: View

    /**
     * The boolean is false here and true for bidAdapter. Both adapters route tooltip requests from
     * their rows to showTooltip.
     */
    private val askAdapter = OrderBookAdapter(false, instrumentId) { view, tooltip ->
        showTooltip(view, tooltip)
    }
    private val bidAdapter = OrderBookAdapter(true, instrumentId) { view, tooltip ->
        showTooltip(view, tooltip)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_market_depth_list
    }

    override fun onResume() {
        super.onResume()
        listCallback?.invoke(arrayListOf(refreshButton))
    }

    /**
     * Runs the whole list setup; the observers are bound to the fragment itself as lifecycle
     * owner.
     */
    override fun onRefresh() {
        val scrolls = Scroller()
        val bidList: RecyclerView = requireView().findViewById(ViewIds.bidList)
        val askList: RecyclerView = requireView().findViewById(ViewIds.askList)

        bidList.adapter = bidAdapter
        askList.adapter = askAdapter
        // Both lists share one Scroller instance, so a scroll on either list goes through the same
        // mirroring logic.
        bidList.addOnScrollListener(scrolls)
        askList.addOnScrollListener(scrolls)

        val layoutManager = DividerItemDecoration(
            requireContext(),
            DividerItemDecoration.VERTICAL
        )

        // The same divider decoration instance is added to both lists.
        askList.addItemDecoration(layoutManager)
        bidList.addItemDecoration(layoutManager)

        // bids and asks deliver whole replacement lists; buyOrders and sellOrders deliver one
        // price level to merge into the current list.
        viewModel.bids.observe(this) {
            submitBids(it)
        }

        viewModel.asks.observe(this) {
            submitAsks(it)
        }

        viewModel.buyOrders.observe(this) { newBuyOrder ->
            onBidUpdated(newBuyOrder)
        }

        viewModel.sellOrders.observe(this) { newSellOrder ->
            onAskUpdated(newSellOrder)
        }

        // The click action passed here does nothing; the real handler is set on the next line.
        refreshButton = createActionBarItem(requireContext(), R.drawable.icon_refresh_white) {
            // no-op.
        }

        refreshButton.setOnClickListener { onRefreshClicked(it) }

        viewModel.loadingState.observe(this) { loading ->
            onLoadingChanged(loading)
        }
    }

    /**
     * Shows a blocking loading dialog that the view model's refresh callback dismisses when it
     * finishes.
     */
    private fun onRefreshClicked(it: View) {
        DialogHelper.showLoading(requireActivity())
        viewModel.refresh { DialogHelper.dismissLoading() }
    }

    private fun onLoadingChanged(loading: Boolean) {
        // The refresh button is visible only while nothing is loading.
        refreshButton.setVisibilityState(!loading)
    }

    /**
     * The list may hold null padding rows; the cast does not filter them out. The list jumps back
     * to the top only while the user is at the top of either list (isActive).
     */
    private fun submitBids(list: ArrayList<BidAskItem?>) {
        bidAdapter.submitList(list as List<BidAskItem>)
        if (viewModel.isActive) {
            requireView().findViewById<RecyclerView>(ViewIds.bidList).scrollToPosition(0)
        }
    }

    private fun submitAsks(list: ArrayList<BidAskItem?>) {
        askAdapter.submitList(list as List<BidAskItem>)
        if (viewModel.isActive) {
            requireView().findViewById<RecyclerView>(ViewIds.askList).scrollToPosition(0)
        }
    }

    /**
     * Updates are ignored until a full bid list has arrived, because they are merged into
     * viewModel.bids.value.
     */
    private fun onBidUpdated(args: BidAskItem?) {
        val bids = viewModel.bids.value
        if (bids != null) {
            updateOrderList(args, bids, bidAdapter, true)
        }
    }

    private fun onAskUpdated(args: BidAskItem?) {
        val asks = viewModel.asks.value
        if (asks != null) {
            updateOrderList(args, asks, askAdapter, false)
        }
    }

    /**
     * Works out an arrow position for the anchor view inside the tooltip container, then replaces
     * any existing tooltip.
     */
    private fun showTooltip(view: View, text: String) {
        val rect = Rect()
        val container =
            requireView().findViewById<ConstraintLayout>(ViewIds.tooltipContainer)
        container.getGlobalVisibleRect(rect)

        val viewRect = Rect()
        view.getDrawingRect(viewRect)

        container.offsetDescendantRectToMyCoords(view, viewRect)

        // Chooses BOTTOM when one more anchor height would pass the container's bottom. Example:
        // container height 600, anchor bottom 560 and height 50 gives 610 > 600, so BOTTOM.
        val verticalPosition = if (viewRect.bottom + viewRect.height() > rect.height()) {
            Tooltip.ArrowPosition.BOTTOM
        } else {
            Tooltip.ArrowPosition.TOP
        }
        var arrowPosition = verticalPosition

        // An anchor touching the container's right edge gets the matching right-corner variant.
        if (viewRect.right == rect.width()) {
            arrowPosition = if (verticalPosition == Tooltip.ArrowPosition.TOP) {
                Tooltip.ArrowPosition.CORNER_RIGHT_TOP
            } else {
                verticalPosition
            }
            arrowPosition = if (verticalPosition == Tooltip.ArrowPosition.BOTTOM) {
                Tooltip.ArrowPosition.CORNER_RIGHT_BOTTOM
            } else {
                arrowPosition
            }
        }

        // Because Rect.width() is right minus left, the right side of this check is always 0, so
        // this tests viewRect.left == 0.
        if (viewRect.left == rect.right - (rect.left + rect.width())) {
            arrowPosition = if (verticalPosition == Tooltip.ArrowPosition.TOP) {
                Tooltip.ArrowPosition.CORNER_LEFT_TOP
            } else {
                arrowPosition
            }
            arrowPosition = if (verticalPosition == Tooltip.ArrowPosition.BOTTOM) {
                Tooltip.ArrowPosition.CORNER_LEFT_BOTTOM
            } else {
                arrowPosition
            }
        }

        // Removes the tooltip layout currently in the container before creating the new one.
        val tooltipView = container.findViewById<LinearLayout?>(ViewIds.tooltipLayout)
        if (tooltipView != null) {
            tooltipView.hide()
            val parent = tooltipView.parent as ViewGroup
            parent.removeView(tooltipView)
        }

        Tooltip.createTooltipForAnchor(view, container, arrowPosition, text)
    }

    /**
     * Mutates list in place. This list is the object held as the LiveData value, so
     * padListsToMatch sees the change.
     */
    private fun updateOrderList(
        order: BidAskItem?,
        list: ArrayList<BidAskItem?>,
        adapter: OrderBookAdapter,
        isBid: Boolean
    ) {
        if (order == null) {
            return
        }

        // Find the order with the same price.
        val pos = list.filterNotNull().indexOfFirst { it.price == order.price }

        if (pos >= 0) {
            // A zero number or quantity means the price level is gone.
            val size = order.number == 0L || order.quantity == 0L
            if (size) { // Zero used to remove from the list!
                list.removeAt(pos)
                adapter.notifyItemRemoved(pos)

                padListsToMatch(isBid, false)
            } else {
                list[pos] = order
                adapter.notifyItemChanged(pos)
            }
        } else {
            // Have we a new order size and number?
            if (order.quantity != 0L && order.number != 0L) {
                // Add a new item to the list.
                list.add(order)

                // Sort the new list.
                if (isBid) { // greater to lowest.
                    // compareByDescending reverses nullsFirst, so nulls still end up last for
                    // bids.
                    list.sortWith(compareByDescending(nullsFirst(naturalOrder())) { it?.price })
                } else {  // lowest to highest.
                    list.sortWith(compareBy(nullsLast(naturalOrder())) { it?.price })
                }

                // Sorted list index.
                val index = list.indexOf(order)

                // Check the last item; if it is empty and not the new one, remove it.
                val lastItem = list.lastOrNull()
                // This drops a trailing padding row so the list length stays the same. Example:
                // bids [100, 99, null] with a new bid at 98 become [100, 99, 98, null] after
                // sorting. The index is 2 and the last slot is null, so it is removed, giving
                // [100, 99, 98].
                if (lastItem == null && list.lastIndex != index) {
                    list.removeLast()
                    adapter.notifyItemRemoved(list.lastIndex)
                }

                adapter.notifyItemInserted(index)

                // Adding can lengthen this side, so the opposite side may need more null rows.
                padListsToMatch(isBid, true)
            }
        }

        if (viewModel.isActive) {
            requireView().findViewById<RecyclerView>(if (isBid) ViewIds.bidList else ViewIds.askList).scrollToPosition(0)
        }
    }

    /**
     * Adjusts the opposite side: asks when isBid is true, with the opposite adapter.
     */
    private fun padListsToMatch(isBid: Boolean, added: Boolean) {
        val currentList = (if (isBid) viewModel.bids else viewModel.asks).value
        val otherList = (if (isBid) viewModel.asks else viewModel.bids).value

        val adapter = if (isBid) askAdapter else bidAdapter

        if (currentList != null && otherList != null) {
            // A positive diff means the changed side is longer than the other side.
            val diff = currentList.size - otherList.size

            // After a removal, trailing nulls are trimmed from the longer opposite side, at most
            // |diff| of them. A real order at the end stops any trimming. Example: bids shrink to
            // 3 while asks are [101, 102, null, null]; the diff is -1, so one null goes and asks
            // have 3 rows.
            if (!added && diff < 0) {
                val absDiff = abs(diff)

                for (i in 0 until absDiff) {
                    // Remove from the other list at the end to match size of the regular list.
                    val lastItem = otherList.lastOrNull()
                    if (lastItem == null) {
                        otherList.removeLast()
                        adapter.notifyItemRemoved(otherList.size)
                    }
                }
            } else if (added && diff > 0) {
                // After an addition, one null per missing row is appended so both columns line up.
                for (i in 0 until diff) {
                    // Add to the other list at the end to match size of the regular list.
                    otherList.add(null)
                    adapter.notifyItemInserted(otherList.lastIndex)
                }
            }
        }
    }

    /**
     * Keeps both lists at the same scroll offset and clears any open tooltip on scroll.
     */
    inner class Scroller : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val askList: RecyclerView = requireView().findViewById(ViewIds.askList)
            val askLayoutManager = askList.layoutManager as LinearLayoutManager
            val askListTopPos =
                askLayoutManager.findFirstVisibleItemPosition()

            val bidList: RecyclerView = requireView().findViewById(ViewIds.bidList)
            val bidLayoutManager = bidList.layoutManager as LinearLayoutManager
            val bidListTopPos =
                bidLayoutManager.findFirstVisibleItemPosition()

            // Either list showing its first row marks the view as active, and active lets new data
            // snap the lists to the top.
            viewModel.isActive = (askListTopPos == 0 || bidListTopPos == 0)

            // The listener is detached from the other list while it scrolls it, so the mirrored
            // scroll does not call back and bounce between the two lists.
            if (recyclerView == bidList) {
                askList.removeOnScrollListener(this)
                askList.scrollBy(dx, dy)
                askList.addOnScrollListener(this)
            } else {
                bidList.removeOnScrollListener(this)
                bidList.scrollBy(dx, dy)
                bidList.addOnScrollListener(this)
            }

            // Tooltip removal is posted as a coroutine on the view lifecycle scope rather than
            // done inside the scroll callback. Failures are only printed.
            viewLifecycleOwner.lifecycleScope.launch {
                run {
                    val container =
                        requireView().findViewById<ConstraintLayout>(ViewIds.tooltipContainer)
                    val tooltipView = container.findViewById<LinearLayout?>(ViewIds.tooltipLayout)

                    try {
                        if (tooltipView != null) {
                            tooltipView.hide()
                            val parent = tooltipView.parent as ViewGroup
                            parent.removeView(tooltipView)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Only defers to the base class; no extra teardown happens here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
