/*
 * Draws a price range strip: a thin first layer from lowestPrice to highestPrice with filled
 * circles at both ends, and a thicker second layer from priceValue1 to priceValue2 with the
 * rotated pin below its start and the upright pin above its end. Every price becomes an x
 * coordinate through priceToX, which spreads the span from lowerThreshold to upperThreshold over
 * viewWidth, offset by SIDE_PADDING. The price setters move only their own endpoint, while the
 * threshold and viewWidth setters call recalculatePoints to redo all four, so onLayout, which sets
 * viewWidth, refreshes everything once the size is known. directionPositive picks the second
 * layer's tint and, when guideEnabled is on, which quarter guides its ends lead to.
 */
package com.cylaren.trader.controller.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap

import com.cylaren.asatrader.R

import shared.base.ui.util.Utils

open class CandleView : View {

    /**
     * Pixel sizes shared by all instances, computed from dp values when the companion is first
     * used.
     */
    companion object {
        val SIDE_PADDING = Utils.dpToPx(15f)
        val PIN_GAP = Utils.dpToPx(7f)
        val CIRCLE_RADIUS = Utils.dpToPx(8f)
        val PIN_OFFSET = Utils.dpToPx(3f)
        val LINE_LENGTH = Utils.dpToPx(5f)
        val PIN_LINE_WIDTH = Utils.dpToPx(10f)
        val GUIDE_STROKE_WIDTH = Utils.dpToPx(1.6f)
        val GUIDE_LINE_OFFSET = Utils.dpToPxInt(8)
        val PIN_GUIDE_OFFSET = Utils.dpToPxInt(4)
    }

    /**
     * Maps a percentage of the drawable width to x; with viewWidth 400 and a SIDE_PADDING of 30
     * px, 12.5 gives 30 + 50 = 80.
     */
    fun percentToX(percent: Float): Float {
        return SIDE_PADDING + (viewWidth * percent / 100)
    }

    /**
     * priceScale is price units per pixel, so with thresholds 0 and 100 and viewWidth 500 it is
     * 0.2, and price 30 lands 150 px right of SIDE_PADDING; the result uses whatever priceScale
     * recalculatePoints last stored.
     */
    fun priceToX(price: Long): Float {
        return SIDE_PADDING + ((price - lowerThreshold) / priceScale)
    }

    val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
    }

    val guidePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = GUIDE_STROKE_WIDTH
        isAntiAlias = true
        color = Color.GRAY
    }

    /**
     * Changing the direction retints and rebuilds the pin bitmaps at once; the initial false does
     * not pass through this setter, so the constructor calls updatePinBitmaps itself.
     */
    var directionPositive: Boolean = false
        set(value) {
            field = value
            updatePinBitmaps()
        }

    /**
     * Each price setter moves only its own endpoint using the current priceScale, then redraws.
     */
    var lowestPrice = 20L
        set(value) {
            field = value
            firstLayerPointA = priceToX(value)
            invalidate()
        }

    var highestPrice = 80L
        set(value) {
            field = value
            firstLayerPointB = priceToX(value)
            invalidate()
        }

    var priceValue1 = 30L
        set(value) {
            field = value
            secondLayerPointA = priceToX(value)
            invalidate()
        }

    var priceValue2 = 60L
        set(value) {
            field = value
            secondLayerPointB = priceToX(value)
            invalidate()
        }

    var lowerThreshold = 0L
        set(value) {
            field = value
            recalculatePoints()
        }

    var upperThreshold = 100L
        set(value) {
            field = value
            recalculatePoints()
        }

    /**
     * The guides sit at the centres of the four equal quarters of the drawable width;
     * recalculatePoints then rescales every endpoint to the new width.
     */
    var viewWidth = 0
        set(value) {
            field = value
            guideX1 = percentToX(12.5f)
            guideX2 = percentToX(37.5f)
            guideX3 = percentToX(62.5f)
            guideX4 = percentToX(87.5f)
            recalculatePoints()
        }

    var priceScale = 0f
    var layerY = 0f
    var guideBottomY = 0f

    var firstLayerColor: Int = 0
    var secondLayerColor: Int = 0

    var firstLayerPointA = 0f
    var firstLayerPointB = 0f

    var secondLayerPointA = 0f
    var secondLayerPointB = 0f

    var guideX1 = 0f
    var guideX2 = 0f
    var guideX3 = 0f
    var guideX4 = 0f

    var guideEnabled = false
    val pinDrawable: Drawable
    val pinHalfWidth: Float
    val pinHeight: Float

    /**
     * Filled by updatePinBitmaps in the constructor, before any draw can read them.
     */
    lateinit var pinUpBitmap: Bitmap
    lateinit var pinDownBitmap: Bitmap

    fun isFirstLayerVisible(): Boolean {
        // A layer is drawn only when both of its ends lie inside the inclusive threshold range;
        // one end outside hides the whole layer instead of clipping it.
        return lowerThreshold <= lowestPrice && upperThreshold >= lowestPrice && lowerThreshold <= highestPrice && upperThreshold >= highestPrice
    }

    fun isSecondLayerVisible(): Boolean {
        return lowerThreshold <= priceValue1 && upperThreshold >= priceValue1 && lowerThreshold <= priceValue2 && upperThreshold >= priceValue2
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // By default guides appear only in the layout editor preview; callers can switch them on
        // at runtime.
        guideEnabled = isInEditMode
        firstLayerColor = ContextCompat.getColor(context, R.color.grey)
        pinDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.icon_pin)!!)
        pinHalfWidth = pinDrawable.intrinsicWidth / 2f
        pinHeight = pinDrawable.intrinsicHeight.toFloat()
        // Leaves room above the line for the upright pin, which is drawn at layerY - PIN_OFFSET -
        // pinHeight, that is PIN_GAP - PIN_OFFSET = 4 dp from the top.
        layerY = pinHeight + PIN_GAP
        updatePinBitmaps()
    }

    fun drawGuideLine(canvas: Canvas?, startX: Float, startY: Float, stopX: Float, stopY: Float) {
        canvas?.drawLine(startX, startY, stopX, stopY, guidePaint)
    }

    /**
     * Reuses the shared strokePaint, so its colour and width are overwritten on every call.
     */
    fun drawLayerLine(canvas: Canvas?, color: Int, startX: Float, stopX: Float, strokeWidth: Float) {
        strokePaint.color = color
        strokePaint.strokeWidth = strokeWidth
        canvas?.drawLine(startX, layerY, stopX, layerY, strokePaint)
    }

    open fun drawCandles(canvas: Canvas?) {
        if (isFirstLayerVisible()) {
            drawLayerLine(canvas, firstLayerColor, firstLayerPointA, firstLayerPointB, LINE_LENGTH)
            fillPaint.color = firstLayerColor
            canvas?.drawCircle(firstLayerPointA, layerY, CIRCLE_RADIUS, fillPaint)
            fillPaint.color = firstLayerColor
            canvas?.drawCircle(firstLayerPointB, layerY, CIRCLE_RADIUS, fillPaint)

            // Each guide runs from just below a circle down to guideBottomY at the outer quarter
            // centres.
            if (guideEnabled) {
                drawGuideLine(canvas, firstLayerPointA, layerY + GUIDE_LINE_OFFSET, guideX1, guideBottomY)
                drawGuideLine(canvas, firstLayerPointB, layerY + GUIDE_LINE_OFFSET, guideX4, guideBottomY)
            }
        }

        if (isSecondLayerVisible()) {
            drawLayerLine(canvas, secondLayerColor, secondLayerPointA, secondLayerPointB, PIN_LINE_WIDTH)
            // Both pins are centred on their x by subtracting pinHalfWidth and are offset from the
            // line by PIN_OFFSET.
            canvas?.drawBitmap(pinDownBitmap, secondLayerPointA - pinHalfWidth, layerY + PIN_OFFSET, fillPaint)
            canvas?.drawBitmap(pinUpBitmap, secondLayerPointB - pinHalfWidth, layerY - PIN_OFFSET - pinHeight, fillPaint)

            if (guideEnabled) {
                // Direction swaps the inner guides: positive sends the start to the second quarter
                // and the end to the third, negative the reverse.
                drawGuideLine(canvas, secondLayerPointA, layerY + PIN_GUIDE_OFFSET, if (directionPositive) guideX2 else guideX3, guideBottomY)
                drawGuideLine(canvas, secondLayerPointB, layerY + PIN_GUIDE_OFFSET, if (directionPositive) guideX3 else guideX2, guideBottomY)
            }
        }
    }

    fun getDirectionColor(): Int {
        return if (directionPositive)
            ContextCompat.getColor(context, R.color.lineChartGreen)
        else
            ContextCompat.getColor(context, R.color.lineChartRed)
    }

    fun getBaseColor(): Int {
        return firstLayerColor
    }

    fun recalculatePoints() {
        // Float division; before the first layout viewWidth is 0, so for a non-empty range
        // priceScale is infinite and every point collapses onto SIDE_PADDING.
        priceScale = (upperThreshold - lowerThreshold).toFloat() / viewWidth

        firstLayerPointA = priceToX(lowestPrice)
        firstLayerPointB = priceToX(highestPrice)

        secondLayerPointA = priceToX(priceValue1)
        secondLayerPointB = priceToX(priceValue2)
        invalidate()
    }

    fun updatePinBitmaps() {
        secondLayerColor = getDirectionColor()
        // The tint is applied to the shared drawable, so both bitmaps made below carry the
        // direction colour.
        DrawableCompat.setTint(pinDrawable, secondLayerColor)

        pinUpBitmap = pinDrawable.toBitmap()

        // the lower pin is the same icon turned upside down
        val bitmap = pinDrawable.toBitmap()
        val matrix = Matrix()
        matrix.postRotate(180f)
        pinDownBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onDraw(canvas: Canvas?) {
        drawCandles(canvas)
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The drawable width excludes SIDE_PADDING on both sides, and setting viewWidth triggers
        // the guide and point recalculation; guides end 1 dp above the bottom edge.
        viewWidth = width - SIDE_PADDING.toInt() * 2
        guideBottomY = height - Utils.dpToPx(1f)
    }

}
