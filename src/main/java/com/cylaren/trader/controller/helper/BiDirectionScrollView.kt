/*
 * Lets a single child be panned on both axes inside a container that consumes every touch event.
 * dispatchTouchEvent records the down point and, once the drag passes the slop, locks it to one
 * axis or none. It then hands the same event to the children, an optional listener and a gesture
 * detector. scrollTo and scrollBy freeze any axis the child does not overflow and clamp to the
 * child's bounds. FlingRunnable drives the offset from a Scroller frame by frame.
 */
package com.cylaren.trader.controller.helper

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.Scroller
import app.ui.view.scroll.gesture.ScrollGestureListener
import kotlin.math.abs

class BiDirectionScrollView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var gestureStarted = false
    var directionLocked = false
    var horizontalLocked = false
    var verticalLocked = false
    /**
     * -1 means no pointer is down. These are set on ACTION_DOWN and cleared on ACTION_UP.
     */
    var touchDownX = -1
    var touchDownY = -1
    var touchListener: OnTouchListener? = null
    val gestureDetector: GestureDetector
    val touchSlop: Float
    val flinger: FlingRunnable

    init {
        flinger = FlingRunnable(this)
        gestureDetector = GestureDetector(ScrollGestureListener(this)).also {
            it.setIsLongpressEnabled(false)
        }
        // Movement under 48 dp, converted to pixels for this screen, leaves the drag direction
        // undecided.
        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.resources.displayMetrics)
    }

    /**
     * Keeps the offset within zero and the child size minus the view size. For a 1000 px child in
     * a 400 px view, scrollX 700 becomes 600. Each correction re-enters through scrollTo, whose
     * second pass finds the value already in range.
     */
    fun clampScroll() {
        if (this.scrollX < 0) {
            this.scrollTo(0, scrollY)
        }
        if (this.scrollY < 0) {
            this.scrollTo(scrollX, 0)
        }
        val child = getChildAt(0)
        child?.let {
            val childWidth = it.width
            val childHeight = it.height
            if (childWidth > width && scrollX + width > childWidth) {
                this.scrollTo(childWidth - width, scrollY)
            }
            if (childHeight > height && scrollY + height > childHeight) {
                this.scrollTo(scrollX, childHeight - height)
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            gestureStarted = false
            directionLocked = false
            touchDownX = event.x.toInt()
            touchDownY = event.y.toInt()
        } else if (event.action == MotionEvent.ACTION_UP) {
            touchDownX = -1
            touchDownY = -1
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val xDistance = abs(event.x - touchDownX)
            val yDistance = abs(event.y - touchDownY)

            if (!directionLocked &&
                (xDistance > touchSlop || yDistance > touchSlop)) {
                // A 3:1 ratio picks the axis. Moving 150 px across and 40 px down locks
                // horizontal, since 150 > 120, while a diagonal drag leaves both flags false. The
                // choice holds until the next ACTION_DOWN.
                horizontalLocked = (xDistance > yDistance * 3)
                verticalLocked = (yDistance > xDistance * 3)
                directionLocked = true
            }
        }
        // Each receiver's result is ignored and true is returned, so this view keeps getting the
        // whole gesture.
        super.dispatchTouchEvent(event)
        touchListener?.onTouch(this, event)
        gestureDetector.onTouchEvent(event)

        return true
    }

    override fun scrollBy(x: Int, y: Int) {
        val child = getChildAt(0)
        child?.let {
            // An axis is frozen when the child's requested size fits in the view. MATCH_PARENT and
            // WRAP_CONTENT are negative, so they freeze it too. Nothing moves without a child.
            val dx = if (it.layoutParams.width <= width) 0 else x
            val dy = if (it.layoutParams.height <= height) 0 else y
            super.scrollBy(dx, dy)
            clampScroll()
        }
    }

    override fun scrollTo(x: Int, y: Int) {
        val child = getChildAt(0)
        child?.let {
            val dx = if (it.layoutParams.width <= width) 0 else x
            val dy = if (it.layoutParams.height <= height) 0 else y
            super.scrollTo(dx, dy)
            clampScroll()
        }
    }

    override fun setOnTouchListener(l: OnTouchListener) {
        touchListener = l
    }

    /**
     * Scroller positions are subtracted from startX and startY, so the scroller runs opposite to
     * the offset. The runnable reposts itself until computeScrollOffset reports the end.
     */
    class FlingRunnable(view: BiDirectionScrollView) : Runnable
    {
        val scroller: Scroller = Scroller(view.context)
        var startX = 0
        var startY = 0
        val scrollView: BiDirectionScrollView = view

        override fun run()
        {
            if (scroller.isFinished)
            {
                return
            }

            val more: Boolean = scroller.computeScrollOffset()
            val newX: Int = scroller.currX
            val newY: Int = scroller.currY
            scrollView.scrollTo(startX - newX, startY - newY)

            if (more)
            {
                scrollView.post(this)
            }
        }
    }
}
