/*
 * Shows an order book as two side-by-side RecyclerViews, bids and asks, fed from LiveData in
 * MainViewModel. Full lists arrive through bids and asks and go straight to the adapters.
 * Single-level changes arrive through bidUpdates and askUpdates and are applied in place on the
 * same list objects the view model holds, followed by targeted adapter notifications. After each
 * insert or removal the opposite list is padded or trimmed with null rows so both sides keep equal
 * length, and one shared scroll listener keeps the two lists moving together.
 */
package com.cylaren.trader.controller.marketdepth.view

import adapter.DepthListAdapter
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.cancelAnimation
import com.cylaren.trader.controller.helper.extension.setVisible
import dialog.DialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.MarketDepthEntry
import res.ViewIds
import tooltip.TooltipHelper
import tooltip.TooltipHelper.TooltipPosition
import viewmodel.MainViewModel
import kotlin.math.abs

/**
 * depthLevel is only passed on, unchanged, to both adapters.
 */
class MarketDepthListFragment(
        private val viewModel: MainViewModel,
        private val depthLevel: Long,
) : BaseFragment() {

    /**
     * The first adapter argument is false here and true for bidAdapter. Both adapters route row
     * taps to showTooltip with the tapped view and its text.
     */
    private val askAdapter = DepthListAdapter(false, depthLevel) { v, str ->
        showTooltip(v, str)
    }
    private val bidAdapter = DepthListAdapter(true, depthLevel) { v, str ->
        showTooltip(v, str)
    }

    /**
     * Assigned in onRefresh and read in onResume and updateRefreshButton. Reading it before
     * onRefresh has run throws UninitializedPropertyAccessException.
     */
    lateinit var refreshButton: View

    var viewsCallback: ((ArrayList<View>) -> Unit)? = null

    override fun onRefresh() {

        // One listener instance serves both lists, so Scroller tells which side moved from its
        // RecyclerView argument.
        val scrollListener = Scroller()

        requireView().findViewById<RecyclerView>(ViewIds.bidList).adapter = bidAdapter
        requireView().findViewById<RecyclerView>(ViewIds.askList).adapter = askAdapter

        requireView().findViewById<RecyclerView>(ViewIds.bidList).addOnScrollListener(scrollListener)
        requireView().findViewById<RecyclerView>(ViewIds.askList).addOnScrollListener(scrollListener)

        // The same decoration object is added to both lists, giving them identical vertical
        // dividers.
        val dividerDecoration = DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
        )


        requireView().findViewById<RecyclerView>(ViewIds.askList)
                .addItemDecoration(dividerDecoration)
        requireView().findViewById<RecyclerView>(ViewIds.bidList)
                .addItemDecoration(dividerDecoration)

        // Observers are tied to the fragment as lifecycle owner. A full list replaces the adapter
        // content, while update events are merged into the current list one entry at a time.
        viewModel.bids.observe(this) {
            submitBids(it)
        }

        viewModel.asks.observe(this) {
            submitAsks(it)
        }

        viewModel.bidUpdates.observe(this) {
            onBidUpdated(it)
        }

        viewModel.askUpdates.observe(this) {
            onAskUpdated(it)
        }

        refreshButton = createActionBarItem(requireContext(), R.drawable.icon_refresh_white) {
            ignoreClick(it)
        }

        refreshButton.setOnClickListener {
            onRefreshClicked(it)
        }

        // The button is hidden while refreshing is true and shown again when it turns false.
        viewModel.refreshing.observe(this) {
            updateRefreshButton(it)
        }
    }

    /**
     * Row bounds come from getDrawingRect and are shifted into the tooltip container's
     * coordinates, so both rectangles compared below share one origin.
     */
    private fun showTooltip(v: View, str: String) {
        val windowRect = Rect()
        requireView().findViewById<ConstraintLayout>(ViewIds.tooltipContainer)
                .getGlobalVisibleRect(windowRect)

        val viewRect = Rect()
        v.getDrawingRect(viewRect)
        requireView().findViewById<ConstraintLayout>(ViewIds.tooltipContainer)
                .offsetDescendantRectToMyCoords(v, viewRect)

        // BOTTOM is chosen when there is no room for another row's height below this one. For
        // example, container height 1000 with row bottom 950 and height 60 gives 1010 > 1000, so
        // BOTTOM.
        val verticalPosition: TooltipPosition =
                if (viewRect.bottom + viewRect.height() > windowRect.height()) {
                    TooltipPosition.BOTTOM
                } else {
                    TooltipPosition.TOP
                }
        var tooltipPosition = verticalPosition

        // A row touching the container's right edge gets the right corner variant of whichever
        // vertical position was chosen.
        if (viewRect.right == windowRect.width()) {
            tooltipPosition =
                    if (verticalPosition == TooltipPosition.TOP)
                        TooltipPosition.CORNER_RIGHT_TOP
                    else
                        verticalPosition
            tooltipPosition =
                    if (verticalPosition == TooltipPosition.BOTTOM)
                        TooltipPosition.CORNER_RIGHT_BOTTOM
                    else
                        tooltipPosition
        }

        // A Rect's width is right minus left, so the right-hand side evaluates to 0 and this
        // branch applies to rows flush with the container's left edge. It runs after the
        // right-edge check and overrides it when both hold.
        if (viewRect.left == windowRect.right - (windowRect.left + windowRect.width())) {
            tooltipPosition =
                    if (verticalPosition == TooltipPosition.TOP)
                        TooltipPosition.CORNER_LEFT_TOP
                    else
                        tooltipPosition
            tooltipPosition =
                    if (verticalPosition == TooltipPosition.BOTTOM)
                        TooltipPosition.CORNER_LEFT_BOTTOM
                    else
                        tooltipPosition
        }


        // Any tooltip layout already inside the container has its animation cancelled and is
        // detached first, so a new tap replaces the previous tooltip instead of stacking.
        val layout =
                requireView().findViewById<ConstraintLayout>(ViewIds.tooltipContainer)
                        .findViewById<LinearLayout>(ViewIds.tooltipLayout)

        layout?.let {
            layout.cancelAnimation()
            val parent = it.parent as ViewGroup
            parent.removeView(layout)
        }


        TooltipHelper.show(v, requireView().findViewById(ViewIds.tooltipContainer),
                position = tooltipPosition, description = str, margin = 5)
    }

    /**
     * Applies one price-level change to the list the view model holds, mutating it in place and
     * telling the adapter which rows changed. A null update is ignored.
     */
    private fun updateEntries(
            update: MarketDepthEntry?,
            list: ArrayList<MarketDepthEntry?>,
            adapter: DepthListAdapter,
            isBid: Boolean
    ) {


        if (update == null)
            return

        // An existing row is matched by price alone, so an update for a known price overwrites or
        // removes that row instead of adding a second one.
        val index = list.filterNotNull().indexOfFirst {
            it.price == update.price
        }

        if (index >= 0) {
            // A zero quantity or zero volume means the level is gone. The row is removed and the
            // opposite list is trimmed of surplus empty rows.
            if (update.quantity == 0L || update.volume == 0L) {
                list.removeAt(index)
                adapter.notifyItemRemoved(index)
                syncListSizes(isBid, false)
            } else {
                list[index] = update
                adapter.notifyItemChanged(index)
            }
        } else {
            // A zero quantity or volume for a price not in the list is dropped without any change.
            if (!(update.volume == 0L || update.quantity == 0L)) {
                list.add(update)
                // Bids sort by price descending and asks ascending, and in both cases null
                // placeholders end up at the bottom. For example, bids 101, 100, null plus 102
                // become 102, 101, 100, null.
                if (isBid)
                    list.sortWith(compareByDescending(nullsFirst(naturalOrder<Long>())) { it?.price })
                else
                    list.sortWith(compareBy(nullsLast(naturalOrder<Long>())) { it?.price })

                // The position is looked up after sorting, so the insertion notification points at
                // the row's final place.
                val position = list.indexOf(update)

                // Drop a trailing empty placeholder row to make room for the new entry
                if (list.lastOrNull() == null && list.lastIndex != position) {
                    list.removeLast()
                    adapter.notifyItemRemoved(list.lastIndex)
                }

                adapter.notifyItemInserted(position)

                // For example, bids 102, 101, 100 after the trailing null is dropped, against
                // three ask rows, give equal sizes, so nothing is padded. Without a spare null,
                // bids grow to four and asks receive one null row.
                syncListSizes(isBid, true)
            }
        }

        // While either list shows its first row, the changed list is pinned to the top so new best
        // prices stay visible.
        if (viewModel.isAtTop) {
            requireView().findViewById<RecyclerView>(
                    if (isBid)
                        ViewIds.bidList
                    else
                        ViewIds.askList
            ).scrollToPosition(0)
        }

    }

    // Keeps both sides the same length by padding or trimming empty (null) rows on the opposite list
    private fun syncListSizes(isBid: Boolean, addIfGreater: Boolean) {
        val list = if (isBid) viewModel.bids.value else viewModel.asks.value
        val oppositeList = if (isBid) viewModel.asks.value else viewModel.bids.value
        val oppositeAdapter = if (isBid) askAdapter else bidAdapter

        if (list != null && oppositeList != null) {
            // Positive when this side is longer. For example, bids of 3 rows against asks of 5
            // with two trailing nulls, after a bid removal, give -2, so up to two nulls are taken
            // off the asks.
            val sizeN = list.size - oppositeList.size
            if (!addIfGreater && sizeN < 0) {
                repeat(abs(sizeN)) {
                    // Only empty rows are trimmed. If the last row holds a real entry it is kept,
                    // so the opposite list can remain longer than this one.
                    if (oppositeList.lastOrNull() == null) {
                        oppositeList.removeLast()
                        // As with the trailing removal above, removeLast comes first, so the new
                        // size points at the removed slot.
                        oppositeAdapter.notifyItemRemoved(oppositeList.size)
                    }
                }
            } else if (addIfGreater && sizeN > 0) {
                // Each null is appended at the end and announced on its own, matching the bottom
                // position placeholders take after sorting.
                repeat(sizeN) {
                    oppositeList.add(null)
                    oppositeAdapter.notifyItemInserted(oppositeList.lastIndex)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Hands the refresh button to whoever set viewsCallback, each time the fragment resumes.
        viewsCallback?.invoke(arrayListOf(refreshButton))
    }

    private fun submitBids(list: ArrayList<MarketDepthEntry?>) {
        bidAdapter.submitList(list)
        // Full-list submissions also keep the list at the top when the user has not scrolled away,
        // as single updates do.
        if (viewModel.isAtTop) {
            requireView().findViewById<RecyclerView>(ViewIds.bidList).scrollToPosition(0)
        }
    }

    private fun submitAsks(list: ArrayList<MarketDepthEntry?>) {
        askAdapter.submitList(list)
        if (viewModel.isAtTop) {
            requireView().findViewById<RecyclerView>(ViewIds.askList).scrollToPosition(0)
        }
    }

    private fun onBidUpdated(update: MarketDepthEntry?) {
        val bids = viewModel.bids.value
        // If the view model has no bid list yet, the update is dropped, not buffered.
        bids?.let {
            updateEntries(update, it, bidAdapter, true)
        }
    }

    private fun onAskUpdated(update: MarketDepthEntry?) {
        val asks = viewModel.asks.value
        asks?.let {
            updateEntries(update, it, askAdapter, false)
        }
    }

    private fun onRefreshClicked(click: View) {
        // Shows a dialog for the duration of the view model's refresh.
        DialogHelper.showDialog(requireActivity())

        // The dialog is dismissed through the refresh callback, whether or not the refresh brought
        // new data.
        viewModel.refresh { DialogHelper.dismissDialog() }
    }

    private fun ignoreClick(click: View) {

    }

    private fun updateRefreshButton(updating: Boolean) {
        refreshButton.setVisible(!updating)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_market_depth_list
    }


    // Mirrors the scroll of one side onto the other and hides any open tooltip
    inner class Scroller : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Both lists are sampled on every scroll event, whichever one moved.
            val position =
                    (requireView().findViewById<RecyclerView>(ViewIds.askList).layoutManager as LinearLayoutManager)
                            .findFirstVisibleItemPosition()

            val position2 =
                    (requireView().findViewById<RecyclerView>(ViewIds.bidList).layoutManager as LinearLayoutManager)
                            .findFirstVisibleItemPosition()

            // True if either side shows its first row. updateEntries, submitBids and submitAsks
            // read it to decide whether to jump to the top.
            viewModel.isAtTop = position == 0 || position2 == 0

            // The listener is removed from the other list before scrollBy and added back after.
            // Otherwise that list's own onScrolled would scroll this one back, and the two would
            // keep echoing each other.
            if (recyclerView == requireView().findViewById<RecyclerView>(ViewIds.bidList)) {
                requireView().findViewById<RecyclerView>(ViewIds.askList).removeOnScrollListener(this)
                requireView().findViewById<RecyclerView>(ViewIds.askList).scrollBy(dx, dy)
                requireView().findViewById<RecyclerView>(ViewIds.askList).addOnScrollListener(this)
            } else {
                requireView().findViewById<RecyclerView>(ViewIds.bidList).removeOnScrollListener(this)
                requireView().findViewById<RecyclerView>(ViewIds.bidList).scrollBy(dx, dy)
                requireView().findViewById<RecyclerView>(ViewIds.bidList).addOnScrollListener(this)
            }

            // The tooltip is removed on a later main-thread turn. view is checked again because
            // the fragment's view may be gone by then, and failures while detaching are swallowed.
            CoroutineScope(Dispatchers.Main).launch {
                val root = view ?: return@launch
                val layout =
                        root.findViewById<ConstraintLayout>(ViewIds.tooltipContainer)
                                .findViewById<LinearLayout>(ViewIds.tooltipLayout)
                layout?.let {
                    try {
                        layout.cancelAnimation()
                        val parent = it.parent as ViewGroup
                        parent.removeView(it)
                    } catch (ignored: Exception) {

                    }
                }
            }


        }
    }


}
