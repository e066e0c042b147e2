/*
 * Tells DiffUtil how to compare broker-status rows. Rows with the same securityId are the same
 * item, and that item is unchanged only when the two rows are fully equal.
 */
package app.orders.diff

import androidx.recyclerview.widget.DiffUtil

import app.dto.ChangeBrokerStatusDto

class OrderDiffCallback : DiffUtil.ItemCallback<ChangeBrokerStatusDto>() {
    override fun areContentsTheSame(oldItem: ChangeBrokerStatusDto, newItem: ChangeBrokerStatusDto) = oldItem == newItem

    override fun areItemsTheSame(
        oldItem: ChangeBrokerStatusDto,
        newItem: ChangeBrokerStatusDto
    ) = oldItem.securityId == newItem.securityId
}
