package showcase

import callback.DismissCallback

/** Showcases shown one after another; the callback is told when the last one is dismissed. */
class ShowcaseSequence {
    private val items = ArrayList<Showcase>()
    private var dismissCallback: DismissCallback? = null

    fun addItem(showcase: Showcase): ShowcaseSequence {
        items.add(showcase)
        // Each dismissal checks the whole list, so the callback fires when the last open item
        // closes, whatever the order.
        showcase.onDismissed = { if (items.all { it.isDismissed }) dismissCallback?.onDismiss() }
        return this
    }

    fun setDismissCallback(callback: DismissCallback) {
        dismissCallback = callback
    }

    /** Items show as they are built; when all were shown before, the callback is told at once. */
    fun start() {
        // Needed because items skipped as already shown never call onDismissed.
        if (items.all { it.isDismissed }) dismissCallback?.onDismiss()
    }
}
