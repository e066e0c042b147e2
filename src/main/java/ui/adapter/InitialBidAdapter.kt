/*
 * Shows dismissible cards for initial bids and notices, all built from one layout. Each card's
 * close button removes the card through removeItem and records the dismissal: a bid is marked
 * closed and passed to TradingSettings.replaceReminder, while a notice sets messagesActivated on
 * TypicalMessageManager. Tapping the card body first clicks the close button, then opens the
 * matching page. When a removal empties the list, the registered NotificationsRemoveListener is
 * told, so setNotificationsRemoveListener must be called before the last card can be closed.
 */
package ui.adapter

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.inflateLayout
import com.cylaren.trader.controller.message.TypicalMessagesPage
import com.cylaren.trader.controller.notification.InitialBidPage
import velbevex.VelbeVexRepository as TypicalMessageManager
import app.settings.TradingSettings
import app.dto.InitialBid
import app.dto.SerializableMarker
import app.dto.VelbeVexDto

/**
 * InitialBid and VelbeVexDto items share one list. Any other SerializableMarker binds
 * nothing and keeps whatever the recycled view last showed.
 */
class InitialBidAdapter(
    private var items: List<SerializableMarker>,
) : RecyclerView.Adapter<InitialBidAdapter.ViewHolder>() {

    /**
     * Read only when a removal leaves the list empty; if it is still unset then, Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationsRemoveListener: NotificationsRemoveListener

    fun removeItem(position: Int) {
        // Builds a new list without the entry and reassigns it, so the list given to the
        // constructor is left as it was; position must lie within 0 until size, or removeAt
        // throws.
        items = items.toMutableList().apply {
            removeAt(position)
        }
        // Called after the reassignment so getItemCount already reports the smaller size; removing
        // position 1 of three cards leaves two, and the third card moves to position 1.
        notifyItemRemoved(position)
        // Fires only on the removal that takes the list to zero items.
        if (items.isEmpty()) {
            notificationsRemoveListener.onEmpty()
        }
    }

    /** Told when the last card has been removed. */
    fun interface NotificationsRemoveListener {
        fun onEmpty()
    }

    fun setNotificationsRemoveListener(listener: NotificationsRemoveListener) {
        notificationsRemoveListener = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: SerializableMarker) {
            when (item) {
                is InitialBid -> bindInitialBid(itemView, item)
                is VelbeVexDto -> bindNotice(itemView, item)
            }
        }

        private fun bindInitialBid(view: View, initialBid: InitialBid) {
            // The checks run in order, so a bid that is both a special profile and a regular
            // release gets the under_writing title.
            val title = view.context.getString(
                when {
                    initialBid.isSpecialProfile -> R.string.under_writing
                    initialBid.isRegularRelease -> R.string.ipo_combined_title
                    else -> R.string.ipo_title
                }
            )
            // The chosen title fills the first format argument of goto_initial_bid_from_here, and
            // the instrument name fills the second.
            view.findViewById<TextView>(ViewIds.messageTextView).text =
                view.context.getString(
                    R.string.goto_initial_bid_from_here,
                    title,
                    initialBid.instrumentName
                )

            // Uses the holder's current adapterPosition rather than the position at bind time, so
            // earlier removals that shifted this card are accounted for.
            view.findViewById<ImageView>(ViewIds.closeButton).setOnClickListener {
                removeItem(adapterPosition)
                initialBid.closed = true
                TradingSettings.replaceReminder(initialBid)
            }

            view.findViewById<ConstraintLayout>(ViewIds.itemContainer).setOnClickListener {
                // Running the close handler first dismisses the card and records the bid as closed
                // before its page opens with the bid's Bundle.
                view.findViewById<ImageView>(ViewIds.closeButton).performClick()
                view.context.createIntent(
                    InitialBidPage::class.java,
                    initialBid.toBundle()
                ).apply {
                    // no extra intent flags
                    for (flag in emptyList<Int>()) {
                        addFlags(flag)
                    }
                }.also {
                    view.context.startActivity(it)
                }
            }
        }

        private fun bindNotice(view: View, velbeVex: VelbeVexDto) {
            view.findViewById<CardView>(ViewIds.cardView).setCardBackgroundColor(
                view.context.getColorCompat(R.color.secondaryNegativeColor)
            )

            view.findViewById<TextView>(ViewIds.messageTextView).text = velbeVex.message

            view.findViewById<ImageView>(ViewIds.closeButton).setOnClickListener {
                // Hiding marks the messages as seen in TypicalMessageManager, and the message object itself
                // is left unchanged.
                TypicalMessageManager.messagesActivated = true
                removeItem(adapterPosition)
            }

            view.findViewById<ConstraintLayout>(ViewIds.itemContainer).setOnClickListener {
                // Follows the same order as for bids: the notice is dismissed and messages are
                // flagged before TypicalMessagesPage opens, and that page gets an empty Bundle
                // with no notice data.
                view.findViewById<ImageView>(ViewIds.closeButton).performClick()
                view.context.createIntent(
                    TypicalMessagesPage::class.java,
                    Bundle()
                ).apply {
                    // no extra intent flags
                    for (flag in emptyList<Int>()) {
                        addFlags(flag)
                    }
                }.also {
                    view.context.startActivity(it)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every view type inflates the same card layout, because the item kind is decided in bind
        // rather than by view type.
        val view = parent.inflateLayout(R.layout.layout_initial_bid_card_item)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size
}
