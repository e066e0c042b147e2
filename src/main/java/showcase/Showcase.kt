/*
 * Shows a text on a full-screen dimmed dialog, at most once for each instance and only once ever
 * for a given show id. The Builder collects the settings, and its show() builds the hint and shows
 * it at once. While the dialog is up, the activity is listed in ShowcaseView.open. Dismissing the
 * dialog marks the hint dismissed, saves the id in the "showcase" preferences, tells the listener
 * and runs onDismissed.
 */
package showcase

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.widget.TextView
import app.callback.StringCallback

/**
 * A one-time hint over the screen: its text on a dimmed background, closed by a touch. With a
 * show id it is shown once only; the id is remembered in the app's preferences.
 */
class Showcase private constructor(private val builder: Builder) {
    var isDismissed = false
        private set
    /**
     * Set by ShowcaseSequence.addItem; it runs last on dismissal, after isDismissed is already
     * true.
     */
    internal var onDismissed: () -> Unit = {}
    private var shown = false

    /** Shows the hint once; the builder shows it already, so a later call does nothing. */
    fun show(): Showcase {
        if (shown) return this
        shown = true
        val prefs = builder.activity.getSharedPreferences("showcase", Activity.MODE_PRIVATE)
        val id = builder.showId
        // A hint seen before under this id counts as dismissed without showing anything.
        // onDismissed is not run on this path.
        if (id != null && prefs.getBoolean(id, false)) {
            isDismissed = true
            return this
        }
        val dialog = Dialog(builder.activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val text = TextView(builder.activity).apply {
            text = builder.contentText
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            // The padding is the builder value times eight pixels, so the default of 2 gives 16 on
            // each side.
            setPadding(builder.padding * 8, builder.padding * 8, builder.padding * 8, builder.padding * 8)
            setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(text)
        dialog.window?.setBackgroundDrawable(ColorDrawable(builder.backgroundColor))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Touching outside closes the dialog only after setDismissOnTouch; tapping the text always
        // closes it.
        dialog.setCanceledOnTouchOutside(builder.dismissOnTouch)
        dialog.setOnDismissListener {
            isDismissed = true
            ShowcaseView.open.remove(builder.activity)
            // The id is saved only on dismissal, not when the dialog is shown.
            if (id != null) prefs.edit().putBoolean(id, true).apply()
            // Without an id, the listener gets an empty string.
            builder.listener?.onResult(id ?: "")
            onDismissed()
        }
        dialog.show()
        ShowcaseView.open.add(builder.activity)
        return this
    }

    class Builder(internal val activity: Activity) {
        internal var contentText: CharSequence = ""
        /**
         * Black at alpha 200 of 255.
         */
        internal var backgroundColor = Color.argb(200, 0, 0, 0)
        internal var padding = 2
        internal var dismissOnTouch = false
        internal var listener: StringCallback? = null
        internal var showId: String? = null
        private var target: android.view.View? = null
        private var shape = ShowcaseShape.ROUNDED_RECTANGLE

        fun setTarget(view: android.view.View) = apply { target = view }
        fun setShape(shape: ShowcaseShape) = apply { this.shape = shape }
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun setContentText(text: CharSequence) = apply { contentText = text }
        fun setSpacing(horizontal: Int, vertical: Int) = apply { padding = vertical }
        fun setDismissOnTouch() = apply { dismissOnTouch = true }
        fun setListener(listener: StringCallback) = apply { this.listener = listener }
        fun setEnterAnimation(animation: Animation?) = apply { }
        fun setExitAnimation(animation: Animation?) = apply { }
        fun setShowId(id: String) = apply { showId = id }
        fun show(): Showcase = Showcase(this).show()
    }

    companion object {
        /** Forgets which hints were shown, so each shows again. */
        fun resetShownGuides(activity: Activity) {
            activity.getSharedPreferences("showcase", Activity.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
