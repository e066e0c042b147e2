/*
 * Builds and shows the app's dialogs: confirm and message boxes, PIN entry, pick lists, a loading
 * spinner and several trading prompts, plus helpers that write coloured numbers into TextViews.
 * Most dialogs go through showViewDialog, which shows a transparent, untitled Dialog at once and
 * then lets the caller fill in and wire the inflated view; button handlers run the caller's
 * callback and then close the dialog. Shared state is the single loading dialog and a list of
 * dialogs shown over the activity passed to initDialogs, which resetDialogs closes. Prompts raised
 * from server events take their host from ActivityProvider.activity and show nothing when it is
 * unset.
 */
package app.media

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import com.chaos.view.PinView

import util.ViewUtils
import app.media.R.color as colorIds
import app.media.R.id as viewIds
import app.media.R.layout as layoutIds
import app.media.R.string as stringIds

object DialogHelper {
    /**
     * Holds at most one loading dialog; showLoading closes the previous one first and
     * dismissLoading sets this back to null.
     */
    var loadingDialog: Dialog? = null

    /**
     * Lets showListDialog show objects other than Int and String; their title is the row text.
     */
    interface TitleProvider {
        val title: String
    }

    fun interface OnPinSelectListener {
        fun onPinSelected(pin: String)
    }

    fun interface OptionSelectListener {
        fun onItemSelected(position: Int)
    }

    /**
     * The callback runs before the dialog closes, so it can still read the dialog's views.
     */
    private fun onNoClicked(onNo: Runnable?, dialog: Dialog, view: View) {
        if (onNo != null) {
            onNo.run()
        }
        dialog.cancel()
    }

    private fun onYesClicked(onYes: Runnable?, dialog: Dialog, view: View) {
        if (onYes != null) {
            onYes.run()
        }
        dialog.cancel()
    }

    // Enables the OK button only once every pin cell is filled
    private fun updateOkButtonState(
        view: View,
        context: Context
    ) {
        // A null text gives null, which never equals the cell count, so the button stays disabled;
        // with four cells, three digits keep it grey and four turn it blue.
        val isEnable =
            view.findViewById<PinView>(viewIds.pinView).getText()?.length == view.findViewById<PinView>(viewIds.pinView).getItemCount()
        view.findViewById<TextView>(viewIds.okTextView).setEnabled(isEnable)
        view.findViewById<TextView>(viewIds.okTextView).setTextColor(
            context.getResources()
                .getColor(if (isEnable) colorIds.blue else colorIds.grey)
        )
    }

    private fun onPinOkClicked(
        view: View,
        context: Context,
        pin: String?,
        errorRes: Int,
        onSelectPin: OnPinSelectListener,
        dialog: Dialog,
        view1: View
    ) {
        // An empty entry shows a toast and returns, leaving the dialog open for another try.
        if (view.findViewById<PinView>(viewIds.pinView).getText()!!.length == 0) {
            AlertManager.showResToast(
                context,
                stringIds.pin_code_is_empty
            )
            return
        }

        // A null pin accepts any complete entry; otherwise a different entry shows the errorRes
        // toast and keeps the dialog open.
        if (pin != null && pin != view.findViewById<PinView>(viewIds.pinView).getText()
                .toString()
        ) {
            AlertManager.showResToast(context, errorRes)
            return
        }

        // The listener gets the typed text before the PinView is removed from the root view and
        // the dialog is dismissed.
        onSelectPin.onPinSelected(view.findViewById<PinView>(viewIds.pinView).getText().toString())
        (view as ViewGroup).removeView(view.findViewById<PinView>(viewIds.pinView))
        dialog.dismiss()
    }

    private fun onItemClicked(
        onSelect: OptionSelectListener,
        position: Int,
        dialog: Dialog,
        view: View
    ) {
        onSelect.onItemSelected(position)
        dialog.dismiss()
    }

    fun dismissLoading() {
        // Returns at once when no loading dialog exists, so repeated calls are harmless.
        val dialog = loadingDialog ?: return

        // Any exception while cancelling is ignored, and the reference below is cleared in every
        // case.
        try {
            dialog.cancel()
        } catch (ignored: Exception) {
        }

        loadingDialog = null
    }

    /**
     * The dialog is already visible when this returns, because showViewDialog shows it before the
     * texts are set. A null title hides the title view; a null or empty button label keeps the
     * text from the layout.
     */
    fun showConfirmDialog(
        context: Context,
        title: String? = null,
        description: String,
        yesButton: String? = null,
        noButton: String? = null,
        onNo: Runnable? = null,
        onYes: Runnable? = null
    ): Dialog {
        val view: View = ViewUtils.inflate(context, layoutIds.dialog_confirm)
        val dialog: Dialog = showViewDialog(context, view)
        if (title == null) {
            view.findViewById<TextView>(viewIds.titleTextView).setVisibility(View.GONE)
        } else {
            view.findViewById<TextView>(viewIds.titleTextView).setText(title)
        }
        view.findViewById<TextView>(viewIds.descriptionTextView).setText(description)
        if (noButton != null && !noButton.isEmpty()) {
            view.findViewById<TextView>(viewIds.noTextView).setText(noButton)
        }
        view.findViewById<TextView>(viewIds.noTextView)
            .setOnClickListener { v: View -> onNoClicked(onNo, dialog, v) }

        if (yesButton != null && !yesButton.isEmpty()) {
            view.findViewById<TextView>(viewIds.yesTextView).setText(yesButton)
        }
        view.findViewById<TextView>(viewIds.yesTextView)
            .setOnClickListener { v: View -> onYesClicked(onYes, dialog, v) }

        return dialog
    }

    /**
     * -1 means "not given": a title of -1 becomes null and hides the title, and -1 button labels
     * keep the layout defaults; description is always looked up.
     */
    fun showConfirmDialogRes(
        context: Context,
        title: Int = -1,
        description: Int,
        yesButton: Int = -1,
        noButton: Int = -1,
        onNo: Runnable? = null,
        onYes: Runnable? = null
    ): Dialog {
        return showConfirmDialog(
            context,
            if (title != -1) context.getString(title) else null,
            context.getString(description),
            if (yesButton != -1) context.getString(yesButton) else null,
            if (noButton != -1) context.getString(noButton) else null,
            onNo,
            onYes
        )
    }

    /**
     * A colour of 0 gives a fully transparent background, theme 0 takes the context's default
     * dialog theme, and layoutRes 0 shows an empty dialog. The no-title feature is requested
     * before any content is set, as Android requires.
     */
    fun showLayoutDialog(context: Context, layoutRes: Int, color: Int = 0, theme: Int = 0): Dialog {
        val dialog = Dialog(context, theme)
        val window = dialog.getWindow()
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(color))
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (layoutRes != 0) {
            dialog.setContentView(layoutRes)
        }
        dialog.show()

        return dialog
    }

    /**
     * A null view shows an empty dialog; otherwise the view becomes the whole content on a
     * transparent window.
     */
    fun showViewDialog(context: Context, view: View?): Dialog {
        val dialog = Dialog(context)

        val window = dialog.getWindow()
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (view != null) {
            dialog.setContentView(view)
        }
        dialog.show()
        // Compared by identity, so only dialogs whose context is the very activity given to
        // initDialogs are tracked for resetDialogs.
        if (context === trackedActivity?.get()) trackedDialogs.add(dialog)

        return dialog
    }

    /**
     * Weak, so tracking never keeps a destroyed activity alive; once it is collected, get()
     * returns null and nothing more is tracked.
     */
    private var trackedActivity: java.lang.ref.WeakReference<Activity>? = null
    /**
     * Filled by showViewDialog, emptied by initDialogs and resetDialogs; dialogs from
     * showLayoutDialog, such as the loading spinner, never enter it.
     */
    private val trackedDialogs = ArrayList<Dialog>()

    /** From now on the dialogs shown over [activity] are kept, so that resetDialogs can close them. */
    fun initDialogs(activity: Activity) {
        trackedActivity = java.lang.ref.WeakReference(activity)
        // Dialogs tracked for the previous activity are forgotten here without being closed.
        trackedDialogs.clear()
    }

    /** Closes the kept dialogs that are still open. */
    fun resetDialogs() {
        // Dialogs already closed are skipped, then the list is emptied either way.
        trackedDialogs.forEach { if (it.isShowing) it.dismiss() }
        trackedDialogs.clear()
    }

    fun showLoading(activity: Activity) {
        // For a finishing activity nothing is shown, and an older loading dialog is left as it is.
        if (activity.isFinishing()) return

        dismissLoading()
        // Built with showLayoutDialog and colour 0, so the spinner layout sits on a transparent
        // window and is not tracked for resetDialogs.
        loadingDialog = showLayoutDialog(activity, layoutIds.dialog_loading, 0)
        // Not cancelable, so back and outside touches leave it open; only dismissLoading closes
        // it.
        loadingDialog!!.setCancelable(false)
    }

    fun showPinDialog(
        context: Context,
        titleRes: Int,
        descriptionRes: Int,
        pin: String?,
        errorRes: Int,
        onSelectPin: OnPinSelectListener
    ): Dialog {
        val view: View = ViewUtils.inflate(context, layoutIds.dialog_pin_code)
        val dialog: Dialog = showViewDialog(context, view)
        view.findViewById<TextView>(viewIds.titleTextView).setText(titleRes)
        view.findViewById<TextView>(viewIds.descriptionTextView).setText(descriptionRes)
        // OK starts disabled and grey; updateOkButtonState enables it once the PinView is laid out
        // and every cell is filled.
        view.findViewById<TextView>(viewIds.okTextView).setEnabled(false)
        view.findViewById<TextView>(viewIds.okTextView)
            .setTextColor(context.getResources().getColor(colorIds.grey))

        ViewUtils.whenLaidOut(
            view.findViewById<PinView>(viewIds.pinView),
            Runnable { updateOkButtonState(view, context) }
        )

        view.findViewById<TextView>(viewIds.okTextView)
            .setOnClickListener { v: View ->
                onPinOkClicked(
                    view,
                    context,
                    pin,
                    errorRes,
                    onSelectPin,
                    dialog,
                    v
                )
            }
        return dialog
    }

    fun showSimplePinDialog(
        context: Context,
        titleRes: Int,
        descriptionRes: Int,
        onSelectPin: OnPinSelectListener
    ): Dialog {
        return showPinDialog(context, titleRes, descriptionRes, null, 0, onSelectPin)
    }

    /**
     * options is a string-array resource id; its entries become the rows, in order.
     */
    fun showSelectDialog(context: Context, options: Int, onSelect: OptionSelectListener) {
        showListDialog(
            context,
            context.getResources().getStringArray(options).toCollection(ArrayList<String>()),
            onSelect
        )
    }

    /**
     * Rows accept Int, String or TitleProvider items, and position is the item's index in items.
     * Any other type throws after the dialog is already shown and earlier rows are added. A tapped
     * row reports its index and then dismisses the dialog.
     */
    fun <T> showListDialog(context: Context, items: ArrayList<T>, onSelect: OptionSelectListener) {
        val view: View = ViewUtils.inflate(context, layoutIds.dialog_select)
        val dialog: Dialog = showViewDialog(context, view)
        for ((index, acc) in items.withIndex()) {
            val itemView: View = ViewUtils.inflate(context, layoutIds.layout_select_item)
            if (acc is Int) {
                itemView.findViewById<TextView>(viewIds.titleTextView)
                    .setText(acc.toString())
            } else if (acc is String) {
                itemView.findViewById<TextView>(viewIds.titleTextView).setText(acc)
            } else if (acc is TitleProvider) {
                itemView.findViewById<TextView>(viewIds.titleTextView)
                    .setText(acc.title)
            } else {
                throw Exception("The selected type is not suitable.")
            }

            view.findViewById<LinearLayout>(viewIds.mainLayout).addView(itemView)
            itemView.setOnClickListener { v: View ->
                onItemClicked(
                    onSelect,
                    index,
                    dialog,
                    v
                )
            }
        }
    }

    /**
     * The clicked view is not used; the tap only cancels the dialog.
     */
    private fun dismissOnClick(dialog: Dialog, view: View?) {
        dialog.cancel()
    }

    /** What the attach picker hands an image choice to (CropImageHelper). */
    fun interface ImagePicker {
        fun cropImage()
    }

    /** Asks what to attach; an image is picked (camera or gallery) and cropped through the helper. */
    fun showContentTypePicker(activity: Activity, helper: ImagePicker?) {
        // Only the first entry does anything here: it asks the helper to crop an image, and a null
        // helper makes it a no-op.
        showSelectDialog(activity, com.cylaren.asatrader.R.array.content_type_picker_items) { position ->
            if (position == 0) helper?.cropImage()
        }
    }

    /**
     * Reuses the confirm layout with the No button hidden, so the only action is Yes, which just
     * cancels the dialog.
     */
    fun showMessageDialog(
        context: Context,
        title: String? = null,
        description: String,
        yesButton: String? = null
    ): Dialog {
        val view: View = ViewUtils.inflate(context, layoutIds.dialog_confirm)
        val dialog: Dialog = showViewDialog(context, view)
        if (title == null) {
            view.findViewById<TextView>(viewIds.titleTextView).setVisibility(View.GONE)
        } else {
            view.findViewById<TextView>(viewIds.titleTextView)
                .setText(title)
        }
        view.findViewById<TextView>(viewIds.descriptionTextView)
            .setText(description)
        view.findViewById<TextView>(viewIds.noTextView).setVisibility(View.GONE)
        if (yesButton != null) {
            view.findViewById<TextView>(viewIds.yesTextView)
                .setText(yesButton)
        }
        view.findViewById<TextView>(viewIds.yesTextView)
            .setOnClickListener { v: View -> dismissOnClick(dialog,v) }
        return dialog
    }

    /** Writes the text, or nothing when the view or the text is missing. */
    fun setTextSafely(textView: TextView?, text: String?) {
        // A null text writes an empty string, and a null view skips the write.
        textView?.text = text ?: ""
    }

    /** Writes the text in the positive colour when value is above zero and the negative below. */
    fun setTextColoredByValue(textView: TextView, text: String, value: Double) {
        textView.text = text
        textView.setTextColor(colorFor(textView.context, value))
    }

    /** Writes the number with thousands separators; withSign puts "+" before a positive value. */
    fun setLongText(textView: TextView, value: Long, withSign: Boolean = false) {
        // Example: 1500 with withSign gives "+" then the formatted number; zero and negatives get
        // no added sign.
        textView.text = (if (withSign && value > 0) "+" else "") + NumberFormatter.formatLong(value)
    }

    /** As setLongText, in the positive colour above zero and the negative colour below it. */
    fun setLongColored(textView: TextView, value: Long, withSign: Boolean = true) {
        setLongText(textView, value, withSign)
        textView.setTextColor(colorFor(textView.context, value.toDouble()))
    }

    fun setDoubleColored(textView: TextView, value: Double, withSign: Boolean = true) {
        val text = NumberFormatter.formatDouble(value)
        // Positive values get "+" only when withSign is true, negatives get "-" added before the
        // formatted text, and zero gets no prefix.
        textView.text = (if (value > 0 && withSign) "+" else if (value < 0) "-" else "") + text
        textView.setTextColor(colorFor(textView.context, value))
    }

    /**
     * Above zero gives the positive colour, below zero the negative colour, and zero gives black;
     * NaN fails both tests and is also black.
     */
    fun colorFor(context: Context, value: Double): Int = context.resources.getColor(
        if (value > 0) colorIds.positiveColor else if (value < 0) colorIds.negativeColor else colorIds.black
    )

    /** The eye toggles whether the password typed in the field is shown or masked. */
    fun bindPasswordToggle(toggle: View, field: android.widget.EditText) {
        toggle.setOnClickListener {
            // A null transformation means the password is showing, so a tap masks it; a masked
            // field becomes plain text.
            val masked = field.transformationMethod is android.text.method.PasswordTransformationMethod
            field.transformationMethod = if (masked) null else android.text.method.PasswordTransformationMethod.getInstance()
            // Puts the cursor back at the end of the text after the switch.
            field.setSelection(field.text.length)
        }
    }

    /** Told when a survey dialog opens and closes (the market-watch tab hides its cards meanwhile). */
    var surveyListener: app.ui.SurveyCallback? = null

    /**
     * Passing null removes the listener.
     */
    fun setPopupListener(listener: app.ui.SurveyCallback?) {
        surveyListener = listener
    }

    /** Whether the market is shut now: on Thursday and Friday, and outside 8:30 to [closingHour]:30 on other days. */
    fun isTradingClosed(closingHour: Int): Boolean {
        val now = DateUtils.nowCalendar()
        // Packs the time as HHMM: 14:05 becomes 1405.
        val time = now.get(java.util.Calendar.HOUR_OF_DAY) * 100 + now.get(java.util.Calendar.MINUTE)
        val day = now.get(java.util.Calendar.DAY_OF_WEEK)
        // The range is inclusive: with closingHour 12 it is 830..1230, so 12:30 is open, 12:31 and
        // 8:29 are closed, and Thursday or Friday are closed at any hour.
        return time !in 830..closingHour * 100 + 30 || day == java.util.Calendar.THURSDAY || day == java.util.Calendar.FRIDAY
    }

    /** Lets the user choose an off-market order or an order in the market. */
    fun showOfflineOnlineSelector(onOffline: () -> Unit, onOnline: () -> Unit) {
        // With no current activity nothing is shown and neither callback runs.
        val activity = ActivityProvider.activity ?: return
        val options = ArrayList(activity.resources.getStringArray(app.media.R.array.offline_online_order_options).toList())
        // Index 0 runs onOffline; any other index runs onOnline.
        showListDialog(activity, options, OptionSelectListener { if (it == 0) onOffline() else onOnline() })
    }

    /** Shows a row's hidden buttons for a moment, as a hint that the row swipes, then runs [onEnd]. */
    fun postSwipe(layout: com.daimajia.swipe.SwipeLayout, close: Boolean, onEnd: () -> Unit) {
        // The row opens 500 ms after the call; the second step runs 1000 ms after that.
        layout.postDelayed({ layout.open() }, 500)
        // onEnd runs whether or not the row is closed, so callers get one signal when the hint is
        // over.
        layout.postDelayed({
            if (close) layout.close()
            onEnd()
        }, 1500)
    }

    /** An instant message pushed by the server, over the screen in front. */
    fun addPopupMessage(message: app.dto.Notification) {
        // The server's title and body fill the message dialog; nothing is shown while no activity
        // is current.
        ActivityProvider.activity?.let { showMessageDialog(it, message.title, message.body) }
    }

    /** Tells how many important messages were just switched on. */
    fun showNotificationPopup(activity: Activity, count: Int) {
        // count both chooses the plural form and fills its placeholder.
        showMessageDialog(activity, description = activity.resources.getQuantityString(app.media.R.plurals.you_have_important_message, count, count))
    }

    /** An order's error pushed by the server, over the screen in front. */
    fun showOrderError(message: String) {
        ActivityProvider.activity?.let { showMessageDialog(it, description = message) }
    }

    /** An order refused for want of a signed credit contract: remind later, or go sign it. */
    fun showErrorMessage(message: String, contractNumber: Int) {
        // No dialog appears without a current activity.
        val activity = ActivityProvider.activity ?: return
        val view = ViewUtils.inflate(activity, layoutIds.dialog_credit_contract)
        val dialog = showViewDialog(activity, view)
        view.findViewById<TextView>(viewIds.errorMessageTextView).text = message
        // Remind later only closes the dialog; the error is not stored.
        view.findViewById<TextView>(viewIds.remindLaterTextView).setOnClickListener { dialog.dismiss() }
        // The dialog is closed before the signing screen starts, and contractNumber is passed as
        // the "contractId" extra.
        view.findViewById<TextView>(viewIds.signContractTextView).setOnClickListener {
            dialog.dismiss()
            // Named, not imported: the signing screen sits above this helper.
            activity.startActivity(android.content.Intent().setClassName(activity, "com.cylaren.trader.view.digital_sign.DigitalSignPage")
                .putExtra("contractId", contractNumber))
        }
    }
}
