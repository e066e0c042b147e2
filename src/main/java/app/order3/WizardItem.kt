package app.order3

import android.view.View

/** One step of a wizard timeline: its title, description, the view shown while active, and its status. */
class WizardItem(
    val title: String,
    val description: String,
    var contentView: View,
    var status: WizardItemStatus
)
