/*
 * Two plain holders are filled by a setup lambda and copied into ErrorDialog or
 * ConfirmationDialog. Texts go into the arguments bundle under fixed keys; actions become the
 * dialog's listeners.
 */
package co.dalvevel.ekyc.ui.shared.dialog

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/** What an error dialog says, and what its button and its dismissal do. */
class ErrorDialogBuilder {
    @JvmField var title: String? = null
    @JvmField var message: String? = null
    @JvmField var positiveAction: (() -> Unit)? = null
    @JvmField var negativeAction: (() -> Unit)? = null
}

/** What a confirmation dialog asks, its two buttons' titles and actions. */
class ConfirmationDialogBuilder {
    @JvmField var title: String? = null
    @JvmField var message: String? = null
    @JvmField var positiveBtnConfig: String? = null
    @JvmField var negativeBtnConfig: String? = null
    @JvmField var onPositiveAction: ((DialogFragment) -> Unit)? = null
    @JvmField var onNegativeAction: ((DialogFragment) -> Unit)? = null
}

/** Builds the module's full-screen dialogs ([ErrorDialog], [ConfirmationDialog]) from a few lines of setup. */
object DialogHelper {
    @JvmStatic
    fun errorDialog(setup: ErrorDialogBuilder.() -> Unit): DialogFragment {
        val config = ErrorDialogBuilder().apply(setup)
        // This flag is set on accept, so onDismissCallback, if it runs after that dismiss, skips
        // negativeAction. Any other way of closing runs it.
        var accepted = false
        return ErrorDialog().apply {
            // Null texts are still put in the bundle, as null values.
            arguments = bundleOf("Title" to config.title, "Description" to config.message)
            onAcceptListener = { dialog -> accepted = true; dialog.dismiss(); config.positiveAction?.invoke(); Unit }
            onDismissCallback = { if (!accepted) config.negativeAction?.invoke() }
        }
    }

    @JvmStatic
    fun create(setup: ConfirmationDialogBuilder.() -> Unit): DialogFragment {
        val config = ConfirmationDialogBuilder().apply(setup)
        return ConfirmationDialog().apply {
            arguments = bundleOf(
                "Title" to config.title, "Description" to config.message,
                "AcceptTitle" to config.positiveBtnConfig, "RejectTitle" to config.negativeBtnConfig,
            )
            // Each button dismisses before its action runs, so an action that shows another dialog
            // or finishes the activity finds this one already closed. A dismissal without a button
            // runs neither action.
            onAcceptListener = { dialog -> dialog.dismiss(); config.onPositiveAction?.invoke(dialog); Unit }
            onRejectListener = { dialog -> dialog.dismiss(); config.onNegativeAction?.invoke(dialog); Unit }
        }
    }
}
