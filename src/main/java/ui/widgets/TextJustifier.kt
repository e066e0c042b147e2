/*
 * Stretches the spaces in each full line of a spannable TextView so the line's text reaches the
 * view's inner width. justify first removes any JustifySpans from an earlier pass. For every line
 * that is neither last nor ending a paragraph, it measures the width left over and collapses the
 * trailing whitespace with a ScaleXSpan. It then puts a JustifySpan on each inner whitespace
 * match, scaling it horizontally. Finally it re-measures and lowers the scale in a loop while the
 * line still overflows. The caller supplies scratch arrays whose sizes cap how many spaces per
 * line are stretched.
 */
package ui.widgets

import android.text.Layout
import android.text.Spannable
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.text.style.ScaleXSpan
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.floor

object TextJustifier {
    interface Justifiable {
        val textView: TextView
        val maxProportion: Float
    }

    /**
     * Applies the same factor to both drawing and measuring, so the layout's widths match what is
     * painted.
     */
    class JustifySpan(val scale: Float) : MetricAffectingSpan() {
        override fun updateDrawState(ds: TextPaint) {
            // Multiplies rather than replaces, so the scale combines with any textScaleX already
            // on the paint.
            ds.textScaleX *= scale
        }

        override fun updateMeasureState(ds: TextPaint) {
            ds.textScaleX *= scale
        }
    }

    /**
     * Precondition: the TextView must already have a layout, since the layout is read with !! and
     * throws when null.
     */
    fun justify(
        justified: Justifiable,
        textViewSpanStarts: IntArray,
        textViewSpanEnds: IntArray,
        textViewSpans: Array<JustifySpan>
    ) {
        val tv = justified.textView
        val text = tv.getText()
        // Scale for collapsed trailing whitespace: effectively zero at runtime, and a tiny nonzero
        // value in the layout editor.
        val hackTextScaleX = if (tv.isInEditMode) 0.0001f else 0f
        if (text !is Spannable) {
            return
        }
        val textLen = text.length
        if (textLen == 0) {
            return
        }
        // Clearing old JustifySpans first means line widths below are measured on unstretched
        // text.
        val spans = text.getSpans(0, textLen, JustifySpan::class.java)
        if (spans != null) {
            for (span in spans) {
                text.removeSpan(span)
            }
        }
        val layout = tv.layout!!
        val lineCount = layout.lineCount
        if (lineCount < 2) {
            return
        }
        // Inner width available for text, excluding compound paddings and drawables.
        val width = tv.getMeasuredWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight()
        // A TextView that itself implements Justifiable supplies the limit; otherwise a space may
        // grow to at most five times its width.
        val maxProportion = if (tv is Justifiable) tv.maxProportion else 5.0f

        for (lineIndex in 0 until lineCount) {
            val lineStart = layout.getLineStart(lineIndex)
            val lineEnd = if (lineIndex == lineCount - 1) textLen else layout.getLineEnd(lineIndex)
            // Skips empty lines, the last line (its end is forced to textLen), and lines ending a
            // paragraph with a newline.
            if (lineEnd == lineStart || lineEnd == textLen || text[lineEnd - 1] == '\n') {
                continue
            }

            // end of the line without its trailing whitespace
            val visibleLineEnd = layout.getLineVisibleEnd(lineIndex)
            if (visibleLineEnd == lineStart) {
                // line does not have any visible characters
                continue
            }
            val lineWidth = Layout.getDesiredWidth(text, lineStart, visibleLineEnd, layout.paint)
            var excessSpace = floor((width - lineWidth).toDouble()).toInt()
            if (excessSpace <= 0) {
                continue
            }

            if (visibleLineEnd < lineEnd) {
                // collapse the trailing whitespace of the line
                text.setSpan(
                    ScaleXSpan(hackTextScaleX), visibleLineEnd, lineEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            val lineSegment = text.subSequence(lineStart, visibleLineEnd)
            val m = WhitespacePatterns.pattern.matcher(lineSegment)
            var spaceCount = 0
            var spacebeforeScaling = 0.0f
            while (m.find()) {
                val s = m.start()
                val e = m.end()
                // A match at index 0 is leading whitespace and is never stretched; the count is
                // also capped by the smallest scratch array.
                if (s != 0 && spaceCount < minOf(textViewSpans.size, textViewSpanStarts.size, textViewSpanEnds.size)) {
                    if (e - s == 1) {
                        // single char whitespace preceded by text
                        when (lineSegment[s]) {
                            '\u200A',
                            '\u2009',
                            '\u00A0' -> continue
                        }
                    }
                    // non-zero width justifyable spaces
                    spacebeforeScaling += layout.paint.measureText(text, lineStart + s, lineStart + e)
                    // Offsets are stored relative to lineStart and turned back into text offsets
                    // when the spans are set.
                    textViewSpanStarts[spaceCount] = s
                    textViewSpanEnds[spaceCount] = e
                    spaceCount++
                }
            }
            if (spaceCount > textViewSpans.size) {
                // not enough temp spans to justify line
                spaceCount = textViewSpans.size
            }
            // Example: 19 px excess over two spaces measuring 10 px in total gives (10 + 19) / 10
            // = 2.9. With no spaces counted, the numerator is positive over 0, which gives
            // Infinity and so skips the line.
            var scaleX = (spacebeforeScaling + excessSpace) / spacebeforeScaling
            if (scaleX > maxProportion) {
                // the spaces would have to be stretched too much; leave the line as it is
                continue
            }
            for (i in 0 until spaceCount) {
                textViewSpans[i] = JustifySpan(scaleX)
                text.setSpan(
                    textViewSpans[i],
                    lineStart + textViewSpanStarts[i],
                    lineStart + textViewSpanEnds[i],
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            // Re-measures up to lineEnd with the spans applied and rounds up, so any sub-pixel
            // overflow counts as 1 px.
            var overflow = ceil(Layout.getDesiredWidth(text, lineStart, lineEnd, layout.paint).toDouble()).toInt() - width
            var attempt = 0
            while (overflow > 0) {
                if (++attempt == 4) {
                    // message is built but not used
                    StringBuilder()
                        .append("Could not compensate for excess space (")
                        .append(overflow)
                        .append("px).")
                }
                for (i in 0 until spaceCount) {
                    text.removeSpan(textViewSpans[i])
                }
                // Each retry shrinks the excess by the overflow plus attempt squared. Example: 19
                // px excess with 2 px overflow on attempt 1 gives 19 - (2 + 1) = 16.
                excessSpace -= overflow + attempt * attempt
                scaleX = (spacebeforeScaling + excessSpace) / spacebeforeScaling
                for (i in 0 until spaceCount) {
                    textViewSpans[i] = JustifySpan(scaleX)
                    text.setSpan(
                        textViewSpans[i],
                        lineStart + textViewSpanStarts[i],
                        lineStart + textViewSpanEnds[i],
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                overflow = ceil(Layout.getDesiredWidth(text, lineStart, lineEnd, layout.paint).toDouble()).toInt() - width
            }
        }
    }
}
