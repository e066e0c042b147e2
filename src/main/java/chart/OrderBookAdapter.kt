/*
 * Shows BidAskItem rows in a RecyclerView through ListAdapter, using OrderDiffCallback to match
 * rows by price. Every row of one adapter uses the same layout, bid or ask, chosen by isBid
 * through getItemViewType and onCreateViewHolder. A null item fills the three cells with dashes
 * and makes them unclickable. Otherwise the cells show price, abbreviated quantity and number,
 * keep the raw values in their tags, and open tooltips through toolTipCallback. The tooltips show
 * running totals or the price as a percentage off maxVolume.
 */
package chart

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.belnetro.helper.ui.view.LightTextView
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatFloat
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.formatAbbreviated
import com.cylaren.trader.controller.helper.extension.inflateLayout
import app.dto.BidAskItem
import app.context.ViewIds

class OrderBookAdapter(private val isBid: Boolean, private val maxVolume: Long, private val toolTipCallback: (view: View, title: String) -> Unit) :
    ListAdapter<BidAskItem, OrderBookAdapter.OrderRowHolder>(OrderDiffCallback()) {

    override fun onBindViewHolder(holder: OrderRowHolder, position: Int) = holder.bind(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderRowHolder {

        return when (viewType) {

            // View type 0 comes only from isBid being true and selects the bid row layout. Any
            // other type selects the ask layout.
            0 -> OrderRowHolder(parent.inflateLayout(R.layout.layout_bid_row))
            else -> OrderRowHolder(parent.inflateLayout(R.layout.layout_ask_row))
        }
    }

    /**
     * Every position returns the same type, so the layout is fixed for the adapter's lifetime.
     */
    override fun getItemViewType(position: Int): Int {

        return when (isBid) {

            true -> 0
            false -> 1
        }
    }

    inner class OrderRowHolder(row: View) : RecyclerView.ViewHolder(row) {

        fun bind(order: BidAskItem?) {

            when (order) {

                null -> {

                    // A null item shows placeholder dashes and turns off clicks on all three
                    // cells.
                    arrayOf(
                        itemView.findViewById<LightTextView>(ViewIds.priceTextView),
                        itemView.findViewById<LightTextView>(ViewIds.quantityTextView),
                        itemView.findViewById<LightTextView>(ViewIds.numberTextView)
                    ).forEach { it.isClickable = false }

                    itemView.findViewById<LightTextView>(ViewIds.priceTextView).text = "--"
                    itemView.findViewById<LightTextView>(ViewIds.quantityTextView).text = "--"
                    itemView.findViewById<LightTextView>(ViewIds.numberTextView).text = "--"
                }

                else -> {

                    arrayOf(
                        itemView.findViewById<LightTextView>(ViewIds.priceTextView),
                        itemView.findViewById<LightTextView>(ViewIds.quantityTextView),
                        itemView.findViewById<LightTextView>(ViewIds.numberTextView)
                    ).forEach { it.isClickable = true }

                    itemView.findViewById<LightTextView>(ViewIds.priceTextView).text = order.price.formatLong()
                    // Each cell keeps its unformatted value as a tag next to the formatted text.
                    itemView.findViewById<LightTextView>(ViewIds.priceTextView).tag = order.price

                    itemView.findViewById<LightTextView>(ViewIds.quantityTextView).text = order.quantity.formatAbbreviated()
                    itemView.findViewById<LightTextView>(ViewIds.quantityTextView).tag = order.quantity

                    itemView.findViewById<LightTextView>(ViewIds.numberTextView).text = order.number.toString()
                    itemView.findViewById<LightTextView>(ViewIds.numberTextView).tag = order.number

                    // Sums number and quantity from row 0 through this row's index when a tooltip
                    // opens, giving running totals that follow changes to earlier rows. With rows
                    // (2, 100) and (3, 50), the second row shows number 5 and quantity 150.
                    fun runningTotal(value: (BidAskItem) -> Long) = (0..adapterPosition).sumOf { value(getItem(it)) }

                    // Listeners are replaced on every bind, so a recycled holder's click always
                    // reads the order bound to it last.
                    itemView.findViewById<LightTextView>(ViewIds.quantityTextView).setOnClickListener {

                        it.context.getString(R.string.quantity_tool_tip, runningTotal(BidAskItem::quantity).formatLong()).apply { toolTipCallback(it, this) }
                    }
                    itemView.findViewById<LightTextView>(ViewIds.priceTextView).setOnClickListener {

                        // Percent offset of price from maxVolume: price 105 against 100 gives 5,
                        // and price 95 gives -5.
                        val percentage = order.price.toFloat() / maxVolume * 100 - 100

                        val formattedPercentage = percentage.formatFloat()

                        // The text starts with a space and a left-to-right mark and ends with the
                        // Arabic percent sign.
                        val percent = " \u200e${when (percentage < 0f) {
                            true -> "-"
                            else -> ""
                        } + formattedPercentage}٪"

                        it.context.getString(R.string.price_tool_tip, order.price.formatLong(), percent).apply { toolTipCallback(it, this) }
                    }
                    itemView.findViewById<LightTextView>(ViewIds.numberTextView).setOnClickListener {

                        it.context.getString(R.string.number_tool_tip, runningTotal(BidAskItem::number).formatLong()).apply { toolTipCallback(it, this) }
                    }
                }
            }
        }
    }
}
