/*
 * A TextView that, after each measure, has TextJustifier justify its laid-out text using reusable
 * span buffers. It forces its text to be spannable so that justification spans can be attached.
 */
package com.cylaren.trader.controller.helper.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import ui.widgets.TextJustifier

/** A TextView whose lines (all but the last of each paragraph) are stretched to its width by TextJustifier. */
class JustifiedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs), TextJustifier.Justifiable {
    /**
     * Buffers of 512 entries are made once and passed to TextJustifier.justify on every measure,
     * so measuring allocates no new arrays.
     */
    private val spanStarts = IntArray(512)
    private val spanEnds = IntArray(512)
    private val spans = Array(512) { TextJustifier.JustifySpan(1f) }

    override val textView: TextView get() = this
    override val maxProportion: Float get() = 10f

    /**
     * The requested buffer type is ignored and SPANNABLE is forced, so the text can carry
     * justification spans.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, BufferType.SPANNABLE)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Runs after super.onMeasure, and only once a layout exists to justify.
        if (layout != null) TextJustifier.justify(this, spanStarts, spanEnds, spans)
    }
}
