/*
 * Tells ListAdapter how to match wizard steps between lists: the title is the identity, and a
 * change in title, description or status causes a rebind.
 */
package app.wizard

import androidx.recyclerview.widget.DiffUtil
import app.order3.WizardItem

class WizardStepDiffCallback : DiffUtil.ItemCallback<WizardItem>() {
    override fun areItemsTheSame(oldItem: WizardItem, newItem: WizardItem): Boolean {
        // Two steps that share a title are treated as the same item.
        return oldItem.title == newItem.title
    }

    override fun areContentsTheSame(oldItem: WizardItem, newItem: WizardItem): Boolean {
        return oldItem.title == newItem.title &&
                oldItem.description == newItem.description &&
                oldItem.status == newItem.status
    }
}
