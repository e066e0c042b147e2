package helper

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.payment.PaymentsPage
import app.media.DialogHelper

/** Small screen helpers of the payment pages. */
object UiHelper {
    /** Lets the user pick one of the payment pages (payment requests, cash receipts, online payments) and opens it. */
    @JvmStatic
    fun showPagePicker(activity: Activity, pageName: String) {
        val pages = ArrayList(activity.resources.getStringArray(R.array.payments_page).toList())
        DialogHelper.showListDialog(activity, pages, object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(position: Int) {
                // Items are listed from 0 but "pageIndex" counts from 1, so the first item opens
                // page 1.
                activity.startActivity(activity.createIntent(PaymentsPage::class.java, bundleOf("pageIndex" to position + 1)))
            }
        })
    }

    /**
     * Shows [text] flying inside [container] from [from] (offset [start], in dp) to [to] (offset [end]),
     * then runs [onEnd]; [fade] fades it out on the way.
     */
    @JvmStatic
    fun animateFlyingText(activity: Activity, container: ViewGroup, from: View, to: View, start: PointF, end: PointF,
                          text: String, fade: Boolean, onEnd: () -> Unit) {
        val density = activity.resources.displayMetrics.density
        val label = TextView(activity).apply { this.text = text }
        container.addView(label, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Offsets are in dp and become pixels, e.g. 8 dp at density 2.5 is 20 px.
        val x0 = from.x + start.x * density; val y0 = from.y + start.y * density
        val x1 = to.x + end.x * density; val y1 = to.y + end.y * density
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 600
            addUpdateListener {
                val f = it.animatedValue as Float
                label.x = x0 + (x1 - x0) * f; label.y = y0 + (y1 - y0) * f
                // Fades only to half opacity, e.g. alpha 0.75 halfway along.
                if (fade) label.alpha = 1f - f / 2
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // The label is removed before onEnd runs; a cancelled animation also reaches
                    // onAnimationEnd.
                    container.removeView(label)
                    onEnd()
                }
            })
            start()
        }
    }

    /**
     * Shows [fullText] in [textView] in the colour [fullTextColor], its part [subString] in [subStringColor];
     * each part runs its click action when one is given.
     */
    @JvmStatic
    fun highlightDifferentText(textView: TextView, fullText: String, subString: String, fullTextColor: Int, subStringColor: Int,
                               clickableDifferentText: (() -> Unit)?, clickableSubString: (() -> Unit)?) {
        val text = SpannableString(fullText)
        fun paint(from: Int, to: Int, color: Int, onClick: (() -> Unit)?) {
            // Empty ranges get no span.
            if (from >= to) return
            // Every part gets a ClickableSpan even without an action, so updateDrawState can
            // colour it; tapping it then does nothing.
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) { onClick?.invoke() }
                // color is a colour resource id, resolved each time the span draws.
                override fun updateDrawState(ds: TextPaint) { ds.color = ContextCompat.getColor(textView.context, color) }
            }, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Only the first occurrence counts; a missing or empty subString leaves all text in
        // fullTextColor. E.g. "Accept the terms" with "terms": 0-11 full colour, 11-16 subString
        // colour.
        val start = fullText.indexOf(subString).let { if (it < 0 || subString.isEmpty()) fullText.length else it }
        val end = minOf(start + subString.length, fullText.length)
        paint(0, start, fullTextColor, clickableDifferentText)
        paint(start, end, subStringColor, clickableSubString)
        paint(end, fullText.length, fullTextColor, clickableDifferentText)
        textView.text = text
        // Set only when some part has an action; without it spans still draw but taps are ignored.
        if (clickableDifferentText != null || clickableSubString != null) textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Shows the error [message] in a dialog whose button [actionText] runs [actionCallback]. */
    @JvmStatic
    fun showErrorWithAction(context: android.content.Context, message: String, actionText: String, actionCallback: () -> Unit) {
        // The dialog is shown with no title.
        DialogHelper.showConfirmDialog(context, null, message, actionText, onYes = Runnable { actionCallback() })
    }
}
