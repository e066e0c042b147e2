/*
 * Draws a horizontal price scale that maps prices between lowerThreshold and upperThreshold onto x
 * positions across the view, leaving startPadding on each side. The first layer is a line with a
 * dot at each end, from lowestPrice to highestPrice. The second layer is a thicker line from
 * priceValue1 to priceValue2, with pins tinted by direction at its ends. Gray guide lines can run
 * from each end down to fixed points at the bottom. onLayout sets viewWidth, whose setter places
 * the guides and calls recalculate; recalculate rebuilds the scale and all four points, and onDraw
 * draws them through drawLayers.
 */
package com.cylaren.trader.controller.helper.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.dpToPxFloat
import com.cylaren.trader.controller.helper.extension.rotateBitmap

open class CandleView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    companion object {
        // startPadding is the x where lowerThreshold lands, and onLayout takes it off both sides
        // of the width; it is the only public dimension here.
        val startPadding = 15f.dpToPxFloat()
        private val pinSpacing = 7f.dpToPxFloat()
        private val dotRadius = 8f.dpToPxFloat()
        private val pinOffset = 3f.dpToPxFloat()
        private val lineWidth = 5f.dpToPxFloat()
        private val pinLineWidth = 10f.dpToPxFloat()
        private val strokeWidth = 1.6f.dpToPxFloat()
        private val guideOffset = 8.dpToPx()
        private val guideOffsetSmall = 4.dpToPx()
    }

    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    /**
     * Every horizontal line shares this paint, so drawHorizontalLine sets its color and width
     * before each line.
     */
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
    }

    private val guidePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = CandleView.strokeWidth
        isAntiAlias = true
        color = Color.GRAY
    }

    var firstLayerColor = ContextCompat.getColor(context, R.color.grey)
    var secondLayerColor = 0

    /**
     * Each price setter moves only its own endpoint using the current pricePerPixel; when the
     * thresholds or the width change, recalculate refreshes all four points.
     */
    var lowestPrice = 20L
        set(value) {
            field = value
            firstLayerPointA = priceToX(value)
            invalidateView()
        }

    var highestPrice = 80L
        set(value) {
            field = value
            firstLayerPointB = priceToX(value)
            invalidateView()
        }

    var priceValue1 = 30L
        set(value) {
            field = value
            secondLayerPointA = priceToX(value)
            invalidateView()
        }

    var priceValue2 = 60L
        set(value) {
            field = value
            secondLayerPointB = priceToX(value)
            invalidateView()
        }

    /**
     * Changing either threshold changes the scale, so all points are recomputed, not just one.
     */
    var lowerThreshold = 0L
        set(value) {
            field = value
            recalculate()
        }

    var upperThreshold = 100L
        set(value) {
            field = value
            recalculate()
        }

    /**
     * The initial false value does not run this setter, which is why init calls updateColors
     * itself.
     */
    var directionPositive = false
        set(value) {
            field = value
            updateColors()
        }

    private val pinDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.icon_pin)!!)
    private val pinHalfWidth = pinDrawable.intrinsicWidth / 2f
    private val pinHeight = pinDrawable.intrinsicHeight.toFloat()

    private var pricePerPixel = 0f
    /**
     * Leaves room for the up pin above the line: its top is drawn at lineY - pinOffset -
     * pinHeight, which is pinSpacing - pinOffset, or 7dp - 3dp = 4dp from the top.
     */
    private var lineY = pinHeight + pinSpacing

    private var guideBottom = 0f

    /**
     * These are x coordinates in pixels, not prices; they can be written directly, but the next
     * price setter or recalculate overwrites them.
     */
    var firstLayerPointA = 0f
    var firstLayerPointB = 0f
    var secondLayerPointA = 0f
    var secondLayerPointB = 0f

    private var guideX1 = 0f
    private var guideX2 = 0f
    private var guideX3 = 0f
    private var guideX4 = 0f

    /**
     * Set by updatePinBitmaps and read by drawLayers on every draw, so they must exist before the
     * first draw.
     */
    private lateinit var pinUpBitmap: Bitmap
    private lateinit var pinDownBitmap: Bitmap

    val directionColor: Int
        get() = if (directionPositive) {
            ContextCompat.getColor(context, R.color.lineChartGreen)
        } else {
            ContextCompat.getColor(context, R.color.negativeColor)
        }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below pinDrawable and
     * secondLayerColor, which updatePinBitmaps reads.
     */
    init {
        updateColors()
    }

    /**
     * Converts a price value to X coordinate
     */
    fun priceToX(price: Long): Float {
        // Example: with thresholds 0 and 100 and a scale of 0.25 price per pixel, price 30 lands
        // at startPadding + 30 / 0.25 = startPadding + 120.
        return startPadding + (price - lowerThreshold) / pricePerPixel
    }

    /**
     * Returns the X coordinate scale
     */
    private fun computeScale(): Float {
        // Gives the price span covered by one pixel; thresholds 0 and 100 over a viewWidth of 400
        // give 0.25.
        return (upperThreshold - lowerThreshold).toFloat() / viewWidth
    }

    /**
     * Checks if the first layer is within visible range
     */
    fun isFirstLayerVisible(): Boolean {
        // Both ends must lie inside the thresholds, bounds included; if either end is outside, the
        // whole layer is skipped.
        return (lowerThreshold <= lowestPrice && lowestPrice <= upperThreshold) &&
                (lowerThreshold <= highestPrice && highestPrice <= upperThreshold)
    }

    /**
     * Checks if the second layer is within visible range
     */
    fun isSecondLayerVisible(): Boolean {
        return (lowerThreshold <= priceValue1 && priceValue1 <= upperThreshold) &&
                (lowerThreshold <= priceValue2 && priceValue2 <= upperThreshold)
    }

    /**
     * Draws a horizontal line at lineY between startX and endX on Canvas
     */
    private fun drawHorizontalLine(
        canvas: Canvas?,
        color: Int,
        startX: Float,
        endX: Float,
        width: Float
    ) {
        strokePaint.apply {
            this.color = color
            this.strokeWidth = width
        }
        canvas?.drawLine(startX, lineY, endX, lineY, strokePaint)
    }

    /**
     * Draws data layers
     */
    open fun drawLayers(canvas: Canvas?) {

        // First layer
        if (isFirstLayerVisible()) {
            drawHorizontalLine(canvas, firstLayerColor, firstLayerPointA, firstLayerPointB, lineWidth)
            drawDot(canvas, firstLayerColor, firstLayerPointA)
            drawDot(canvas, firstLayerColor, firstLayerPointB)

            // Guides for the first layer run from just below each dot to the outer points, at
            // 12.5% and 87.5% of the width.
            if (guideEnabled) {
                drawGuideLine(canvas, firstLayerPointA, lineY + guideOffset, guideX1, guideBottom)
                drawGuideLine(canvas, firstLayerPointB, lineY + guideOffset, guideX4, guideBottom)
            }
        }

        // Second layer
        if (isSecondLayerVisible()) {
            drawHorizontalLine(canvas, secondLayerColor, secondLayerPointA, secondLayerPointB, pinLineWidth)
            // The down pin hangs below the line, starting pinOffset under it; the up pin sits
            // above it, with its bottom pinOffset over the line.
            drawPin(canvas, pinDownBitmap, secondLayerPointA, lineY + pinOffset)
            drawPin(canvas, pinUpBitmap, secondLayerPointB, lineY - pinOffset - pinHeight)

            if (guideEnabled) {
                // When the direction is negative the inner guide targets are swapped, so point A
                // goes to 62.5% and point B to 37.5%, and the two guides cross.
                drawGuideLine(canvas, secondLayerPointA, lineY + guideOffsetSmall, if (directionPositive) guideX2 else guideX3, guideBottom)
                drawGuideLine(canvas, secondLayerPointB, lineY + guideOffsetSmall, if (directionPositive) guideX3 else guideX2, guideBottom)
            }
        }
    }

    /**
     * Draws a pin image at a specific x coordinate on Canvas
     */
    private fun drawPin(canvas: Canvas?, bitmap: Bitmap, x: Float, y: Float) {
        // Shifting by half the bitmap width centers the pin on x; y is the bitmap's top edge.
        canvas?.drawBitmap(bitmap, x - pinHalfWidth, y, fillPaint)
    }

    /**
     * Draws a dot at lineY and specific x coordinate on Canvas
     */
    private fun drawDot(canvas: Canvas?, color: Int, x: Float) {
        fillPaint.color = color
        canvas?.drawCircle(x, lineY, dotRadius, fillPaint)
    }

    /**
     * Converts a px value to Price
     */
    fun xToPrice(x: Float): Long {
        // Inverts priceToX, truncating toward zero: with a scale of 0.25, x = startPadding + 121
        // gives 30.25, which becomes 30 before lowerThreshold is added.
        return (((x - startPadding) * pricePerPixel)).toLong() + lowerThreshold
    }

    override fun onDraw(canvas: Canvas) {
        drawLayers(canvas)
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // startPadding is truncated to whole pixels before it is doubled, so a padding of 39.4px
        // on a 1080px view gives a viewWidth of 1080 - 78 = 1002.
        viewWidth = width - startPadding.toInt() * 2
        // Guide lines end 1dp above the bottom edge of the view.
        guideBottom = height - 1f.dpToPxFloat()
    }

    /**
     * Recalculates X-coordinate scale and resets values
     */
    fun recalculate() {
        // The scale must be computed first, because every priceToX call below divides by it.
        pricePerPixel = computeScale()

        firstLayerPointA = priceToX(lowestPrice)
        firstLayerPointB = priceToX(highestPrice)
        secondLayerPointA = priceToX(priceValue1)
        secondLayerPointB = priceToX(priceValue2)

        invalidateView()
    }

    // Set chart colors
    private fun updateColors() {
        // The pins are baked into bitmaps with this tint, so they have to be rebuilt whenever the
        // color changes.
        secondLayerColor = directionColor
        updatePinBitmaps()
    }

    val baseColor: Int get() = firstLayerColor

    /** Hooks of the bar variant: the height drawn, the first and last x drawn, the last trade's x. */
    open val drawingHeight: Float get() = lineY + pinHeight
    open val startPosition: Float get() = startPadding
    open val endPosition: Float get() = startPadding + viewWidth
    /**
     * Points at the second layer's end in the trade's direction: priceValue2's x when positive,
     * priceValue1's x otherwise.
     */
    open val lastTradeBarPosition: Float get() = if (directionPositive) secondLayerPointB else secondLayerPointA

    var viewWidth : Int = 0
        set(value) {
            field = value
            updateGuides()
            recalculate()
        }

    private fun updateGuides() {
        // Centers of four equal quarters of the width: with viewWidth 400 the guides land at
        // startPadding plus 50, 150, 250 and 350.
        guideX1 = percentToX(12.5f)
        guideX2 = percentToX(37.5f)
        guideX3 = percentToX(62.5f)
        guideX4 = percentToX(87.5f)
    }
    private fun percentToX(percent: Float): Float {
        return startPadding + (viewWidth * percent / 100)
    }

    /**
     * Updates and recolors bitmaps of pin images
     */
    private fun updatePinBitmaps() {
        DrawableCompat.setTint(pinDrawable, secondLayerColor)
        // Both bitmaps come from the same tinted drawable, and the down pin is the up pin turned
        // 180 degrees.
        pinUpBitmap = pinDrawable.toBitmap()
        pinDownBitmap = pinDrawable.toBitmap().rotateBitmap(180f)
    }

    /**
     * Draws a guide line on Canvas
     */
    private fun drawGuideLine(canvas: Canvas?, startX: Float, startY: Float, endX: Float, endY: Float) {
        canvas?.drawLine(startX, startY, endX, endY, guidePaint)
    }

    /**
     * Guides are on by default only in the layout editor preview; at runtime they stay off until
     * this is set.
     */
    var guideEnabled = isInEditMode

    fun invalidateView() {
        invalidate()
    }
}
