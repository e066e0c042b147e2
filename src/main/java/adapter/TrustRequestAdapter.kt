/*
 * Shows a list of SubmissionInfo rows in a RecyclerView. A new list given to the ListAdapter is
 * compared with the old one through Diff. onCreateViewHolder inflates one TrustRequestBinding row
 * per holder, and onBindViewHolder fills its three text views from the item at that position.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.order3.SubmissionInfo
import app.ui.binding.TrustRequestBinding

/** The request list of the trust page's history dialog: date, description and state of each request. */
class TrustRequestAdapter : ListAdapter<SubmissionInfo, TrustRequestAdapter.ViewHolder>(Diff) {

    class ViewHolder(val binding: TrustRequestBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(TrustRequestBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.binding.requestDateTextView.text = item.getFormattedSubmitDate()
        holder.binding.descriptionTextView.text = item.description
        holder.binding.stateTextView.text = item.stateTitle
    }

    object Diff : DiffUtil.ItemCallback<SubmissionInfo>() {
        /**
         * Items match only when they are the same object, so a list rebuilt with new objects
         * counts as all removed and inserted, even with equal fields.
         */
        override fun areItemsTheSame(oldItem: SubmissionInfo, newItem: SubmissionInfo) = oldItem === newItem
        /**
         * Compares exactly the three fields the row shows, so a change elsewhere in SubmissionInfo
         * does not rebind the row.
         */
        override fun areContentsTheSame(oldItem: SubmissionInfo, newItem: SubmissionInfo) =
            oldItem.submitDate == newItem.submitDate && oldItem.description == newItem.description &&
                oldItem.stateTitle == newItem.stateTitle
    }
}
