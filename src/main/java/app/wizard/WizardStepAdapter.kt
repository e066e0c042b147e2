/*
 * Shows wizard steps in a RecyclerView as a numbered vertical timeline. ListAdapter diffs each
 * submitted list with WizardStepDiffCallback. getItemViewType maps each step's status to a view
 * type. onCreateViewHolder inflates the in-progress layout only for the active type and the done
 * layout for every other type. bind then casts the binding by the item's status, so the view-type
 * mapping and the casts in bind must stay in agreement.
 */
package app.wizard

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.order3.WizardItem
import app.order3.WizardItemStatus
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import app.ui.binding.WizardDoneItemBinding as LayoutWizardDoneItemBinding
import app.ui.binding.WizardInProgressItemBinding as LayoutWizardInProgressItemBinding
import com.github.vipulasri.timelineview.TimelineView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

class WizardStepAdapter : ListAdapter<WizardItem, WizardStepAdapter.WizardViewHolder>(WizardStepDiffCallback()) {

    /**
     * Only IN_PROGRESS has its own layout; INACTIVE and DONE share the done layout and differ only
     * in the styling applied in bind.
     */
    companion object {
        private const val ITEM_VIEW_TYPE_IN_PROGRESS = 0
        private const val ITEM_VIEW_TYPE_DONE = 2
        private const val ITEM_VIEW_TYPE_INACTIVE = 1
    }

    /**
     * Reassigned from the parent's context on every onCreateViewHolder; reading it before the
     * first call throws UninitializedPropertyAccessException.
     */
    lateinit var layoutInflater: LayoutInflater

    override fun getItemViewType(position: Int): Int {
        // Any status other than ACTIVE or INACTIVE falls through to the done type.
        return when (getItem(position).status) {
            WizardItemStatus.ACTIVE -> ITEM_VIEW_TYPE_IN_PROGRESS
            WizardItemStatus.INACTIVE -> ITEM_VIEW_TYPE_INACTIVE
            else -> ITEM_VIEW_TYPE_DONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WizardViewHolder {
        layoutInflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        return WizardViewHolder(
            if (viewType == ITEM_VIEW_TYPE_IN_PROGRESS) LayoutWizardInProgressItemBinding.inflate(
                layoutInflater,
                parent,
                false
            )
            else LayoutWizardDoneItemBinding.inflate(layoutInflater, parent, false)
        )
    }

    override fun onBindViewHolder(holder: WizardViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Keeps the binding as the common ViewBinding type, and bind casts it back, so the holder's
     * layout must match the status of the item it receives.
     */
    inner class WizardViewHolder(private val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: WizardItem) {
            // One-based step number: position 0 yields "1. ".
            val index = "${bindingAdapterPosition.inc()}. "

            if (item.status == WizardItemStatus.ACTIVE) {
                val bd = binding as LayoutWizardInProgressItemBinding
                // Recycled holders may still hold an earlier item's content, so the container is
                // cleared before this item's contentView is added.
                bd.wizardItemView.removeAllViews()
                // The line type comes from this row's position and the total item count, so the
                // first and last rows can draw differently from the middle ones.
                bd.timelineView.initLine(TimelineView.getTimeLineViewType(bindingAdapterPosition, itemCount))
                bd.titleTextView.text = "$index${item.title}"
                // An empty description hides the field.
                bd.descriptionTextView.setVisibilityState(item.description.isNotEmpty())
                bd.descriptionTextView.text = item.description
                bd.wizardItemView.addView(item.contentView)
            } else {
                val bd = binding as LayoutWizardDoneItemBinding
                // Inactive steps get a grey-stroked circle and grey lines; completed steps use the
                // natural drawable and colour.
                val drawableResId =
                    if (item.status == WizardItemStatus.INACTIVE) R.drawable.shape_circle_white_grey_stroke
                    else R.drawable.shape_circle_natural
                val color = if (item.status == WizardItemStatus.INACTIVE) {
                    ContextCompat.getColor(
                        bd.root.context,
                        R.color.grey
                    )
                } else {
                    ContextCompat.getColor(
                        bd.root.context,
                        R.color.naturalColor
                    )
                }

                // Inactive steps centre their marker and title vertically, while completed steps
                // keep the title at the top.
                bd.timelineView.setMarkerInCenter(item.status == WizardItemStatus.INACTIVE)
                bd.timelineView.setMarker(AppCompatResources.getDrawable(bd.root.context, drawableResId))
                bd.timelineView.setEndLineColor(color, 0)
                bd.timelineView.setStartLineColor(color, 0)
                bd.timelineView.initLine(TimelineView.getTimeLineViewType(bindingAdapterPosition, itemCount))
                bd.titleTextView.apply {
                    text = "$index${item.title}"
                    gravity =
                        if (item.status == WizardItemStatus.INACTIVE) Gravity.CENTER_VERTICAL
                        else Gravity.TOP
                }
            }
        }
    }
}
