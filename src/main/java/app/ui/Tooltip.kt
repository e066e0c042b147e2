/*
 * Builds tooltips from layout_tooltip inside a container view, shows the matching arrow, and
 * places the inner tooltipLayout either next to an anchor view or at a given point. Both create
 * functions follow the same steps: inflate, set the text size if given, add to the container, pick
 * the arrow and set the text. They then position the layout at once if it is already laid out, or
 * else on its first layout change. Finally they fade it in and, if hideAfterSeconds is given,
 * schedule its removal on the shared handler. Anchor placement clamps x to the container; point
 * placement through positionTooltip does not.
 */
package app.ui

import android.graphics.Point
import android.graphics.PointF
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.Tooltip.ArrowPosition.*
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.fadeIn
import com.cylaren.trader.controller.helper.extension.getPositionInParent
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.inflateLayout
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.setVisibilityState

object Tooltip {

    /**
     * Handler() binds to the Looper of the thread that first touches Tooltip, which must have one,
     * and the hide runnables run there. One handler serves every tooltip, so clearing it before a
     * new hide also cancels the pending hide of an earlier tooltip.
     */
    val handler = Handler()

    /**
     * TOP and both top corners show the up arrow, and BOTTOM and both bottom corners show the down
     * arrow. Each value also selects the placement formula in both create functions.
     */
    enum class ArrowPosition {
        RIGHT, LEFT, TOP, BOTTOM, CORNER_RIGHT_TOP, CORNER_RIGHT_BOTTOM, CORNER_LEFT_TOP, CORNER_LEFT_BOTTOM
    }

    /**
     * The anchor position is read once from getPositionInParent(containerView) and reused by the
     * deferred placement, so an anchor that moves before layout is not followed. The function
     * returns the inflated root, already added to containerView.
     */
    fun createTooltipForAnchor(
            anchorView: View,
            containerView: ViewGroup,
            arrowPosition: ArrowPosition,
            text: String,
            textSize: Float? = null,
            hideAfterSeconds: Int? = null
    ): View {

        val tooltip = containerView.inflateLayout(R.layout.layout_tooltip)

        if (textSize != null) {
            tooltip.findViewById<TextView>(R.id.tooltipTextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        }

        // Attached before placement because only a view in the hierarchy is laid out, which the
        // layout listener below depends on.
        containerView.addView(tooltip)

        updateArrows(arrowPosition, tooltip)

        tooltip.findViewById<TextView>(R.id.tooltipTextView).text = text

        val viewPosition = anchorView.getPositionInParent(containerView)

        // To handle the case when a tooltip is added inside a layout and is not yet rendered/laid out.
        (tooltip.findViewById<LinearLayout>(R.id.tooltipLayout)).let {
            // To handle the case when a tooltip is added inside a layout and is not yet rendered/laid out.
            if (it.isLaidOut && !it.isLayoutRequested) {
                // when laid out and no request pending for next layout pass, position it view now.
                val textPadding = tooltip.findViewById<TextView>(R.id.tooltipTextView).width

                // The left corners share the centered TOP and BOTTOM formulas, while the right
                // corners pin the tooltip to the container's right edge. For TOP, an anchor at
                // (100, 50), 80 wide and 40 high, with a tooltip 200 wide gives x = 100 + (80 -
                // 200) / 2 = 40 and y = 50 + 40 = 90, just below the anchor.
                val pos = when (arrowPosition) {
                    TOP, CORNER_LEFT_TOP ->
                        calculatePointForTOPAnchor(anchorView.width, it.width.toFloat(), viewPosition.x.toFloat(), anchorView.height.toFloat(), viewPosition.y.toFloat())
                    BOTTOM, CORNER_LEFT_BOTTOM ->
                        calculatePointForBOTTOMAnchor(anchorView.width, it.width.toFloat(), viewPosition.x.toFloat(), it.height.toFloat(), viewPosition.y.toFloat())
                    LEFT ->
                        calculatePointForLEFTAnchor(anchorView.height, viewPosition.x.toFloat(), anchorView.width.toFloat(), viewPosition.y.toFloat())
                    RIGHT ->
                        calculatePointForRIGHTAnchor(viewPosition.x.toFloat(), anchorView.width.toFloat(), viewPosition.y.toFloat(), anchorView.height.toFloat(), textPadding, it.width.toFloat())
                    CORNER_RIGHT_TOP ->
                        calculatePointForCORNERRIGHTTOPAnchor(containerView.width.toFloat(), it.width.toFloat(), viewPosition.y.toFloat(), anchorView.height.toFloat())
                    CORNER_RIGHT_BOTTOM ->
                        calculatePointForCORNERRIGHTBOTTOMAnchor(containerView.width.toFloat(), it.width.toFloat(), viewPosition.y.toFloat(), it.height.toFloat())
                }

                // Only x is clamped, and y is used as computed. In a container 360 wide with a
                // tooltip 200 wide, x 250 becomes 160 so the right edges meet, and x -20 becomes
                // 0.
                val x = if ((pos.x + it.width) > containerView.width) {
                    (containerView.width - it.width).toFloat()
                } else if (pos.x < 0) {
                    0f
                } else
                    pos.x
                it.x = x
                it.y = pos.y
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removing the listener first makes the placement run only once; later
                        // layout changes do not move the tooltip.
                        view.removeOnLayoutChangeListener(this)
                        val textPadding = tooltip.findViewById<TextView>(R.id.tooltipTextView).width
                        // Repeats the immediate branch with view in place of it, so any change to
                        // the placement rules must be made in both.
                        val pos = when (arrowPosition) {
                            TOP, CORNER_LEFT_TOP ->
                                calculatePointForTOPAnchor(anchorView.width, view.width.toFloat(), viewPosition.x.toFloat(), anchorView.height.toFloat(), viewPosition.y.toFloat())
                            BOTTOM, CORNER_LEFT_BOTTOM ->
                                calculatePointForBOTTOMAnchor(anchorView.width, view.width.toFloat(), viewPosition.x.toFloat(), view.height.toFloat(), viewPosition.y.toFloat())
                            LEFT ->
                                calculatePointForLEFTAnchor(anchorView.height, viewPosition.x.toFloat(), anchorView.width.toFloat(), viewPosition.y.toFloat())
                            RIGHT ->
                                calculatePointForRIGHTAnchor(viewPosition.x.toFloat(), anchorView.width.toFloat(), viewPosition.y.toFloat(), anchorView.height.toFloat(), textPadding, view.width.toFloat())
                            CORNER_RIGHT_TOP ->
                                calculatePointForCORNERRIGHTTOPAnchor(containerView.width.toFloat(), view.width.toFloat(), viewPosition.y.toFloat(), anchorView.height.toFloat())
                            CORNER_RIGHT_BOTTOM ->
                                calculatePointForCORNERRIGHTBOTTOMAnchor(containerView.width.toFloat(), view.width.toFloat(), viewPosition.y.toFloat(), view.height.toFloat())
                        }
                        val x = if ((pos.x + view.width) > containerView.width) {
                            (containerView.width - view.width).toFloat()
                        } else if (pos.x < 0) {
                            0f
                        } else
                            pos.x
                        view.x = x
                        view.y = pos.y
                    }
                })
            }
        }
        tooltip.fadeIn()
        if (hideAfterSeconds != null) {
            handler.removeCallbacksAndMessages(null)
            // With no hideAfterSeconds nothing is posted, and the tooltip stays until it is
            // removed elsewhere.
            handler.postDelayed(HideTask().removeTooltip(tooltip), hideAfterSeconds.secondsToMillis())
        }
        return tooltip
    }

    /**
     * Places the tooltip at a point in containerView coordinates, with offset playing the part of
     * an anchor's width and height. Corner positions are treated like TOP and BOTTOM here, so they
     * are centered rather than pinned to the container edge.
     */
    fun createTooltip(
            position: Point,
            offset: Point = Point(0, 0),
            containerView: ViewGroup,
            arrowPosition: ArrowPosition,
            text: String,
            textSize: Float? = null,
            hideAfterSeconds: Int? = null
    ): View {

        val tooltip = containerView.inflateLayout(R.layout.layout_tooltip)

        if (textSize != null) {
            tooltip.findViewById<TextView>(R.id.tooltipTextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        }

        containerView.addView(tooltip)

        updateArrows(arrowPosition, tooltip)

        tooltip.findViewById<TextView>(R.id.tooltipTextView).text = text

        // To handle the case when a tooltip is added inside a layout and is not yet rendered/laid out.
        (tooltip.findViewById<LinearLayout>(R.id.tooltipLayout)).let {
            // To handle the case when a tooltip is added inside a layout and is not yet rendered/laid out.
            if (it.isLaidOut && !it.isLayoutRequested) {
                // when laid out and no request pending for next layout pass, position it view now.
                positionTooltip(position, offset, it, arrowPosition)
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        view.removeOnLayoutChangeListener(this)
                        positionTooltip(position, offset, view, arrowPosition)
                    }
                })
            }
        }
        tooltip.fadeIn()
        if (hideAfterSeconds != null) {
            handler.removeCallbacksAndMessages(null)
            // Hides this tooltip and detaches it from its parent.
            handler.postDelayed(HideTask().removeTooltip(tooltip), hideAfterSeconds.secondsToMillis())
        }
        return tooltip
    }

    /**
     * Reads the tooltip's width and height, so it must run after the tooltip is measured, as both
     * branches of createTooltip ensure. For TOP, position (100, 50), offset (80, 40) and a tooltip
     * 200 wide give (40, 90), matching the anchor example.
     */
    fun positionTooltip(position: Point, offset: Point = Point(0, 0), tooltip: View, arrowPosition: ArrowPosition) {
        val pos = when (arrowPosition) {

            TOP, CORNER_RIGHT_TOP, CORNER_LEFT_TOP ->
                PointF(position.x + (offset.x.toFloat() - tooltip.width) / 2, offset.y.toFloat() + position.y)

            // BOTTOM ignores offset.y and puts the tooltip's bottom edge at position.y.
            BOTTOM, CORNER_RIGHT_BOTTOM, CORNER_LEFT_BOTTOM ->
                PointF(position.x + (offset.x.toFloat() - tooltip.width) / 2, (position.y.toFloat() - tooltip.height))

            LEFT ->
                calculatePointForLEFTPosition(position, offset)

            RIGHT ->
                calculatePointForRIGHTPosition(position, offset, tooltip)
        }
        tooltip.x = pos.x
        tooltip.y = pos.y
    }

    private class HideTask {
        /**
         * If the view is already detached, its null parent makes the cast throw after hide(), and
         * the catch ends the runnable there.
         */
        fun removeTooltip(tooltipView: View): Runnable = Runnable {
            try {
                tooltipView.hide()
                (tooltipView.parent as ViewGroup).removeView(tooltipView)
            } catch (e: Exception) {

            }
        }
    }

    private class ClearLayoutTask {
        fun removeLayout(containerView: ViewGroup) {
            (containerView.findViewById<LinearLayout>(R.id.tooltipLayout))?.run {
                hide()
            }
        }
    }

    /**
     * For example, position (20, 100) with offset (50, 40) gives (70, 80).
     */
    private fun calculatePointForLEFTPosition(
            position: Point,
            offset: Point
    ): PointF {
        return PointF(position.x.toFloat() + offset.x, (position.y - offset.y / 2f))
    }

    /**
     * Ends the tooltip at position.x + offset.x, so position (300, 100), offset (40, 20) and a
     * tooltip 150 by 60 give (190, 60).
     */
    private fun calculatePointForRIGHTPosition(
            position: Point,
            offset: Point,
            tooltip: View
    ): PointF {
        return PointF(((position.x + offset.x) - tooltip.width).toFloat(), position.y - (offset.y.toFloat() + tooltip.height) / 2)
    }

    /**
     * x ignores the anchor and right-aligns the tooltip with the container, and y is the anchor's
     * bottom edge.
     */
    private fun calculatePointForCORNERRIGHTTOPAnchor(
            containerViewWidth: Float,
            tooltipWidth: Float,
            viewPositionY: Float,
            anchorViewHeight: Float
    ): PointF {
        return PointF((containerViewWidth - tooltipWidth), (viewPositionY + anchorViewHeight))
    }

    /**
     * Uses the same x as the top corner, but the tooltip's bottom edge sits on the anchor's top
     * edge.
     */
    private fun calculatePointForCORNERRIGHTBOTTOMAnchor(
            containerViewWidth: Float,
            tooltipWidth: Float,
            viewPositionY: Float,
            tooltipHeight: Float
    ): PointF {
        return PointF((containerViewWidth - tooltipWidth), (viewPositionY - tooltipHeight))
    }

    /**
     * Starts at the anchor's right edge, raised by half the anchor height, so an anchor at (20,
     * 100) sized 50 by 40 gives (70, 80).
     */
    private fun calculatePointForLEFTAnchor(
            anchorViewHeight: Int,
            viewPositionX: Float,
            anchorViewWidth: Float,
            viewPositionY: Float
    ): PointF {
        return PointF((viewPositionX + anchorViewWidth), (viewPositionY - anchorViewHeight / 2f))
    }

    /**
     * Subtracts both the text view width and the tooltip width from the anchor's right edge, so
     * anchor x 300, width 40, text width 120 and tooltip width 150 give x = 70.
     */
    private fun calculatePointForRIGHTAnchor(
            viewPositionX: Float,
            anchorViewWidth: Float,
            viewPositionY: Float,
            anchorViewHeight: Float,
            textViewWidth: Int,
            tooltipWidth: Float
    ): PointF {
        return PointF((((viewPositionX + anchorViewWidth) - textViewWidth) - tooltipWidth), viewPositionY - (anchorViewHeight.toFloat() / 2))
    }

    private fun calculatePointForTOPAnchor(
            anchorViewWidth: Int,
            tooltipWidth: Float,
            viewPositionX: Float,
            anchorViewHeight: Float,
            viewPositionY: Float
    ): PointF {
        return PointF(viewPositionX + ((anchorViewWidth.toFloat() - tooltipWidth) / 2), viewPositionY + anchorViewHeight)
    }

    /**
     * Uses the same centering as TOP, but the tooltip's bottom edge sits on the anchor's top edge.
     */
    private fun calculatePointForBOTTOMAnchor(
            anchorViewWidth: Int,
            tooltipWidth: Float,
            viewPositionX: Float,
            tooltipHeight: Float,
            viewPositionY: Float
    ): PointF {
        return PointF(viewPositionX + ((anchorViewWidth.toFloat() - tooltipWidth) / 2), (viewPositionY - tooltipHeight))
    }

    /**
     * Makes exactly one of the four arrows visible and hides the rest, so calling it again
     * switches arrows. Only the up and down arrows get a gravity.
     */
    fun updateArrows(arrowPosition: ArrowPosition, tooltip: View) {
        when (arrowPosition) {
            TOP, CORNER_RIGHT_TOP, CORNER_LEFT_TOP -> {
                tooltip.findViewById<ImageView>(R.id.tooltipArrowUp).run {
                    setVisibilityState(true)
                    setGravity(arrowPosition)
                }
                tooltip.findViewById<ImageView>(R.id.tooltipArrowDown).setVisibilityState(false)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowRight).setVisibilityState(false)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowLeft).setVisibilityState(false)
            }
            BOTTOM, CORNER_RIGHT_BOTTOM, CORNER_LEFT_BOTTOM -> {
                tooltip.findViewById<ImageView>(R.id.tooltipArrowDown).run {
                    setVisibilityState(true)
                    setGravity(arrowPosition)
                }
                tooltip.findViewById<ImageView>(R.id.tooltipArrowUp).setVisibilityState(false)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowRight).setVisibilityState(false)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowLeft).setVisibilityState(false)
            }
            LEFT -> {
                tooltip.findViewById<ImageView>(R.id.tooltipArrowLeft).setVisibilityState(true)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowUp).setVisibilityState(false)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowDown).setVisibilityState(false)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowRight).setVisibilityState(false)
            }
            RIGHT -> {
                tooltip.findViewById<ImageView>(R.id.tooltipArrowRight).setVisibilityState(true)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowUp).setVisibilityState(false)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowDown).setVisibilityState(false)
                tooltip.findViewById<ImageView>(R.id.tooltipArrowLeft).setVisibilityState(false)
            }
        }
    }
}
