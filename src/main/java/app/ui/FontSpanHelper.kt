/*
 * Builds styled text and sets typefaces. buildFontText loads a string resource and covers all of
 * it with a CustomTypefaceSpan carrying ViewUtils' typeface, while applySansSerif sets a view's
 * typeface directly.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.widget.TextView
import util.ViewUtils

object FontSpanHelper {
    fun buildFontText(context: Context, resId: Int): Spanned {
        val string = context.getString(resId)
        val builder = SpannableStringBuilder(string)
        val tfs = CustomTypefaceSpan(ViewUtils.getTypeface(context))
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either end out of the span.
        builder.setSpan(tfs, 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    fun applySansSerif(view: TextView) {
        view.typeface = Typeface.SANS_SERIF
    }

    /**
     * Sets the typeface for both measuring and drawing, so measured widths match the drawn glyphs.
     */
    class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

        override fun updateDrawState(paint: TextPaint) {
            paint.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }
}
