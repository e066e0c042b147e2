/*
 * A horizontal scroll view whose touch scrolling can be switched off through disableTouch.
 */
package com.cylaren.trader.controller.helper

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class CustomHorizontalScrollView : HorizontalScrollView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    var disableTouch = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false ignores the touch and skips the scrolling done in super.onTouchEvent.
        return if (disableTouch)
            false
        else
            super.onTouchEvent(ev)
    }

}
