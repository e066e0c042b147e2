/*
 * Turns touch gestures into scrolling of a BiDirectionScrollView. A touch-down halts any running
 * fling. A drag scrolls by the gesture's distance. A fling starts the view's scroller and posts
 * the view's flinger to run.
 */
package app.ui.view.scroll.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import com.cylaren.trader.controller.helper.BiDirectionScrollView

/** Scrolls and flings a [BiDirectionScrollView] along the axes its gesture left unlocked. */
class ScrollGestureListener(private val view: BiDirectionScrollView) : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(e: MotionEvent): Boolean {
        // Stops a fling still in motion, so touching the view freezes the content.
        view.flinger.scroller.forceFinished(true)
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // verticalLocked zeroes the x distance and horizontalLocked zeroes the y distance, so each
        // lock holds the other axis still.
        view.scrollBy(if (view.verticalLocked) 0 else distanceX.toInt(), if (view.horizontalLocked) 0 else distanceY.toInt())
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val flinger = view.flinger
        flinger.startX = view.scrollX
        flinger.startY = view.scrollY
        // The scroller runs from (0, 0) with no bounds, as an offset. The real starting scroll
        // position is stored in startX and startY just before this.
        flinger.scroller.fling(0, 0, if (view.verticalLocked) 0 else velocityX.toInt(), if (view.horizontalLocked) 0 else velocityY.toInt(),
            Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
        view.post(flinger)
        return true
    }
}
