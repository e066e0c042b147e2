/*
 * Treats two rows as the same item when their prices match, and as unchanged only when number and
 * quantity also match.
 */
package chart

import androidx.recyclerview.widget.DiffUtil
import app.dto.BidAskItem

class OrderDiffCallback : DiffUtil.ItemCallback<BidAskItem>() {

    override fun areContentsTheSame(oldItem: BidAskItem, newItem: BidAskItem) = oldItem.number == newItem.number && oldItem.quantity == newItem.quantity

    override fun areItemsTheSame(oldItem: BidAskItem, newItem: BidAskItem) = oldItem.price == newItem.price
}
