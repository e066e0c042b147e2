/*
 * A TextView that measures itself with width and height swapped and draws its layout rotated a
 * quarter turn counter-clockwise.
 */
package com.cylaren.trader.controller.helper.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A TextView turned a quarter turn, so its text reads from bottom to top (a side label). */
class VerticalTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The specs are passed swapped, so the text is laid out against the height it will be
        // drawn along. The measured size is then swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        // Moves to the bottom edge, then rotates by -90 degrees, so lines run from bottom to top.
        canvas.translate(0f, height.toFloat())
        canvas.rotate(-90f)
        // Applies the padding after rotating, so it lands on the rotated text's own edges.
        canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
        layout?.draw(canvas)
        canvas.restore()
    }
}
