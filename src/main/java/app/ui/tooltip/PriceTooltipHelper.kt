/*
 * Binds order-book rows so that tapping a bid or ask price shows a tooltip with that price and its
 * percent change from the previous day's price. bindRow picks the arrow side, replays a click if
 * the visible tooltip is tagged for this row, then installs the click listeners. Each click
 * handler removes any existing tooltip view, creates a new one anchored to the price text, and
 * tags it with the row index and side. placeOrder either opens the add-order page when the
 * quantity is over the maximum, or saves and sends the split request directly.
 */
package app.ui.tooltip

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.context.ViewIds
import app.dto.OrderBookQuote
import app.dto.StockInfo
import app.order2.OrderRequestManager
import app.order3.Order
import app.order3.OrderRequest
import app.settings.TradingSettings
import app.ui.Tooltip
import app.ui.Tooltip.ArrowPosition
import co.belnetro.helper.ui.view.LightTextView
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatFloat
import com.cylaren.trader.controller.helper.extension.hide

object PriceTooltipHelper {

    fun bindRow(rowView: View, rowIndex: Int, instrument: StockInfo) {
        val bidAsk = instrument.bidAskList[rowIndex]
        // With 5 rows lastIndex is 4, so rows 3 and 4 get BOTTOM and rows 0 to 2 get TOP.
        val lastIndex = instrument.bidAskList.lastIndex
        // the last two rows show the tooltip above the price
        val position = if ((lastIndex - 1) <= rowIndex && rowIndex <= lastIndex)
            ArrowPosition.BOTTOM
        else
            ArrowPosition.TOP

        // Climbs three parents from the row to reach the container that holds the table and its
        // tooltip, so the row must sit exactly three levels below it.
        val parent = rowView.parent.parent.parent as ViewGroup
        val detailViewHolder = parent.findViewById<FrameLayout>(ViewIds.tableContainer)

        // re-open the tooltip that was showing for this row
        if (detailViewHolder.findViewById<LinearLayout>(ViewIds.tooltipLayout) != null
            && detailViewHolder.findViewById<LinearLayout>(ViewIds.tooltipLayout).visibility == View.VISIBLE
            && detailViewHolder.findViewById<LinearLayout>(ViewIds.tooltipLayout).tag != null
        ) {
            // The tag is the Pair set by the click handlers: the row index, then 0 for bid or 1
            // for ask.
            val tag = detailViewHolder.findViewById<LinearLayout>(ViewIds.tooltipLayout).tag as Pair<Int, Int>
            val (index, type) = tag
            // performClick runs whatever listener the row view already holds, because the new
            // listeners are only set below.
            if (index == rowIndex) {
                if (type == 0) {
                    rowView.findViewById<View>(ViewIds.bidLayout).performClick()
                } else {
                    rowView.findViewById<View>(ViewIds.askLayout).performClick()
                }
            }
        }

        rowView.findViewById<View>(ViewIds.bidLayout).setOnClickListener { view ->
            onBidClicked(bidAsk, instrument, detailViewHolder, position, rowIndex, view)
        }

        rowView.findViewById<View>(ViewIds.askLayout).setOnClickListener { view ->
            onAskClicked(bidAsk, instrument, detailViewHolder, position, rowIndex, view)
        }
    }

    private fun onBidClicked(
        bidAsk: OrderBookQuote,
        instrument: StockInfo,
        detailViewHolder: FrameLayout,
        position: ArrowPosition,
        rowIndex: Int,
        view: View
    ) {
        // A bid of 105 against a previous price of 100 gives 5, and a bid of 95 gives -5.
        val bidPriceChange = (bidAsk.bidPrice.toFloat() / instrument.previousDayPrice) * 100f - 100f
        val bidPriceChangeForShow = bidPriceChange.formatFloat()
        // The left-to-right mark keeps the minus sign before the digits inside right-to-left text,
        // and the Arabic percent sign follows them.
        val percentNumber = StringBuilder()
            .append("\u200E") // left-to-right mark
            .append("${if (bidPriceChange < 0) "-" else ""}${bidPriceChangeForShow}٪")
            .toString()


        val bidPriceTextView = view.findViewById<LightTextView>(ViewIds.bidPriceTextView)
        val text = view.context.getString(R.string.price_tool_tip, bidPriceTextView.text, percentNumber)
        // Only one tooltip is kept: the old view is hidden and detached before a new one is
        // created, so the lookup after creation finds the new view.
        val tooltipLayout = detailViewHolder.findViewById<LinearLayout>(ViewIds.tooltipLayout)
        if (tooltipLayout != null) {
            tooltipLayout.hide()
            val viewGroup = tooltipLayout.parent as ViewGroup
            viewGroup.removeView(tooltipLayout)
        }

        Tooltip.createTooltipForAnchor(
            bidPriceTextView,
            detailViewHolder,
            position,
            text
        )
        // Side 0 marks bid, and bindRow reads it back when rows are rebound.
        detailViewHolder.findViewById<LinearLayout>(ViewIds.tooltipLayout)?.tag = Pair(rowIndex, 0)
    }

    private fun onAskClicked(
        bidAsk: OrderBookQuote,
        instrument: StockInfo,
        detailViewHolder: FrameLayout,
        position: ArrowPosition,
        rowIndex: Int,
        view: View
    ) {
        // Same percent computation as the bid handler, using askPrice.
        val askPriceChange = (bidAsk.askPrice.toFloat() / instrument.previousDayPrice) * 100f - 100f
        val askPriceChangeForShow = askPriceChange.formatFloat()
        val percentNumber = StringBuilder()
                .append("\u200E") // left-to-right mark
                .append("${if (askPriceChange < 0) "-" else ""}${askPriceChangeForShow}٪")
                .toString()

        val askPriceTextView = view.findViewById<LightTextView>(ViewIds.askPriceTextView)
        val text = view.context.getString(R.string.price_tool_tip, askPriceTextView.text, percentNumber)
        val tooltipLayout = detailViewHolder.findViewById<LinearLayout>(ViewIds.tooltipLayout)
        if (tooltipLayout != null) {
            tooltipLayout.hide()
            val viewGroup = tooltipLayout.parent as ViewGroup
            viewGroup.removeView(tooltipLayout)
        }

        Tooltip.createTooltipForAnchor(
            askPriceTextView,
            detailViewHolder,
            position,
            text
        )
        // Side 1 marks ask, so bindRow replays the ask click.
        detailViewHolder.findViewById<LinearLayout>(ViewIds.tooltipLayout)?.tag = Pair(rowIndex, 1)
    }

    /**
     * Returns the TradingSettings object that placeOrder uses to record the last successful order.
     */
    fun getService() = TradingSettings

    fun placeOrder(activity: Activity, order: Order, instrument: StockInfo, checkMaxOrder: Boolean = true, onSuccess: () -> Unit) {
        // A quantity above the instrument maximum opens the add-order page with the split request
        // instead of sending it. Passing checkMaxOrder as false skips this check.
        if (checkMaxOrder && order.quantity > instrument.maximumOrderQuantity) {
            OrderRequestManager.startAddOrderPage(activity, OrderRequest(OrderRequest.TYPE_SEND, order, instrument).split())
        } else {
            // On the direct path the order is saved before sending, and onSuccess runs right after
            // sendFrom. It is not called on the add-order page path.
            getService().saveLastSuccessOrder(instrument, order)
            OrderRequestManager.sendFrom(OrderRequest(OrderRequest.TYPE_SEND, order, instrument).split())
            onSuccess()
        }
    }
}
