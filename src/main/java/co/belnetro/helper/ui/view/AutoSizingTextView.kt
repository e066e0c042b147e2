package co.belnetro.helper.ui.view

import android.content.Context
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view whose text size shrinks, down to half the size its layout gives, until the text
 * fits on one line of the view's width.
 */
open class AutoSizingTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * Read once at construction. Later setTextSize calls never raise the ceiling, and each resize
     * starts from the layout's size.
     */
    private val maxTextSize = textSize

    fun resizeText() {
        val available = width - paddingLeft - paddingRight
        // Before layout the width is 0, so there is nothing to fit against.
        if (available <= 0) return
        // A copy, so measuring never changes the paint the view draws with.
        val measure = TextPaint(paint)
        var size = maxTextSize
        measure.textSize = size
        // Steps of one pixel, stopping at half even if the text is still too wide. Example: 40px
        // stops at 20px.
        while (size > maxTextSize / 2 && measure.measureText(text.toString()) > available) {
            size -= 1f
            measure.textSize = size
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
