/*
 * Scrolls horizontally like its parent, except that while disableTouch is true it refuses every
 * touch event, so finger drags no longer scroll it.
 */
package com.cylaren.trader.controller.helper.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class CustomHorizontalScrollView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : HorizontalScrollView(context, attrs, defStyle) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    var disableTouch: Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false leaves the event unconsumed, so it does not move this view; scrolling
        // from code is not affected.
        return if (disableTouch) {
            // Do not respond to touch
            false
        } else {
            // Respond to touch
            super.onTouchEvent(ev)
        }
    }
}
