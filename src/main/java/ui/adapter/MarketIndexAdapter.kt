/*
 * Lists market indices by name; tapping a row opens TechnicalViewPage for that index, passing its
 * isin and a "from" value of "index" in the bundle. The item list is set only through the
 * constructor.
 */
package ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.inflateLayout
import com.cylaren.trader.controller.instrument.TechnicalViewPage
import app.dto.MarketIndexItemDto as MarketIndexItem

class MarketIndexAdapter(
    private var items: List<MarketIndexItem>
) : RecyclerView.Adapter<MarketIndexAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private fun openTechnicalView(view: View, item: MarketIndexItem, clickedView: View) {
            val context = view.context
            context.createIntent(
                TechnicalViewPage::class.java,
                bundleOf(
                    "isin" to item.isin,
                    "from" to "index"
                )
            ).apply {
                // no extra intent flags
                for (flag in emptyList<Int>()) {
                    addFlags(flag)
                }
            }.also {
                // Starts the page from the row view's own context rather than from anything the
                // adapter holds.
                context.startActivity(it)
            }
        }

        fun bind(item: MarketIndexItem) {
            itemView.findViewById<TextView>(ViewIds.nameTextView).text = item.name

            // Set on every bind so the listener captures the item now shown; rebinding a recycled
            // row replaces the previous listener.
            itemView.findViewById<ConstraintLayout>(ViewIds.itemContainer).setOnClickListener { view -> openTechnicalView(itemView, item, view) }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions map straight into items, which this class never changes after construction.
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // One layout serves every row, and viewType is not consulted.
        val view = parent.inflateLayout(R.layout.layout_market_index_item)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size
}
