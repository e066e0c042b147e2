package com.cylaren.trader.controller.helper.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * Overlay drawn over a page while one of its panels is open: it dims the view it covers.
 */
class BlurringView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var blurredView: View? = null

    fun setBlurredView(view: View) {
        blurredView = view
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Dims only after a view has been set; alpha 160 of 255 darkens what lies below by about
        // 63 percent.
        if (blurredView != null) canvas.drawColor(Color.argb(160, 0, 0, 0))
    }
}
