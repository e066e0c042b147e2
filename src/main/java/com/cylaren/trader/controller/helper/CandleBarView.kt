/*
 * Draws a strip of equal rectangles, one per slot that fits the view width. Each bar is tinted and
 * filled by which of two layer ranges holds its left edge. The count is recomputed on each layout,
 * and the position overrides report the strip's extent to CandleView.
 */
package com.cylaren.trader.controller.helper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.cylaren.trader.controller.helper.view.CandleView
import util.ViewUtils

/**
 * Chart view that draws a row of bars
 *
 */
class CandleBarView(
    context: Context,
    attrs: AttributeSet?
) : CandleView(context, attrs, 0) {
    companion object {
        /**
         * These are computed once for the class and shared by all instances.
         */
        val barTop = ViewUtils.dpToPx(0.2f)
        val barWidth = ViewUtils.dpToPx(8)
        val barHeight = ViewUtils.dpToPx(32f)
        val barSpacing = ViewUtils.dpToPx(1.8f)
    }

    private var barCount: Int = 0
    private var barPaint = Paint()

    override fun drawLayers(canvas: Canvas?) {
        // Draw the bars for each candle
        for (x in 0 until barCount) {
            val barX = getBarPosition(x)

            // The second range wins where both hold a bar. A bar in either range is filled, and
            // one outside both is outlined in the first-layer color.
            barPaint.color = if (barX >= secondLayerPointA && barX <= secondLayerPointB) {
                secondLayerColor
            } else if (barX >= firstLayerPointA && barX <= firstLayerPointB) {
                firstLayerColor
            } else {
                firstLayerColor
            }

            barPaint.style = if (barX >= secondLayerPointA && barX <= secondLayerPointB) {
                Paint.Style.FILL
            } else if (barX >= firstLayerPointA && barX <= firstLayerPointB) {
                Paint.Style.FILL
            } else {
                Paint.Style.STROKE
            }

            // Hidden layers override the range test: with no second layer every bar takes the
            // first color, and with no first layer every bar is outlined.
            if (!isSecondLayerVisible()) {
                barPaint.color = firstLayerColor
            }
            if (!isFirstLayerVisible()) {
                barPaint.style = Paint.Style.STROKE
            }

            canvas?.drawRect(barX, barTop, barX + barWidth, barHeight, barPaint)
        }
    }

    override val drawingHeight get() = barTop + barHeight

    override val startPosition get() = getBarPosition(0)

    override val endPosition get() = getBarPosition(barCount - 1) + barWidth

    /**
     * This is the left edge of bar index. With startPadding 0 and 1 dp equal to 1 px, index 3 sits
     * at 3 × 9.8 = 29.4.
     */
    private fun getBarPosition(index: Int) = startPadding + (barWidth + barSpacing) * index

    override val lastTradeBarPosition: Float get() {
        // When directionPositive is set the scan runs from the high end, otherwise from the low
        // end. It returns the centre of the first bar whose left edge lies in the second range, or
        // -1 if none does.
        val range = if (directionPositive) (barCount) downTo 0 else (0 until barCount)

        for (x in range) {
            val barX = getBarPosition(x)
            if (barX >= secondLayerPointA && barX <= secondLayerPointB) {
                return barX + barWidth / 2
            }
        }

        return -1F
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Each bar takes its width plus the full spacing, so 8 dp bars with
        // 1.8 dp gaps use 9.8 dp per slot at a density of 1.
        barCount = (viewWidth / (barWidth + barSpacing)).toInt()
    }
}
