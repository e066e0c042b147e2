/*
 * Aligns a tooltip arrow within its LinearLayout according to the arrow position; the extension
 * just forwards to applyGravity.
 */
package app.ui

import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import app.ui.Tooltip.ArrowPosition.*

fun ImageView.setGravity(arrowPosition: Tooltip.ArrowPosition) = applyGravity(this, arrowPosition)

fun applyGravity(arrow: ImageView, arrowPosition: Tooltip.ArrowPosition) {
    val params = arrow.layoutParams as LinearLayout.LayoutParams
    // The when has no else, so any new ArrowPosition must be mapped here.
    params.gravity = when (arrowPosition) {
        CORNER_LEFT_TOP, CORNER_LEFT_BOTTOM -> Gravity.LEFT
        CORNER_RIGHT_TOP, CORNER_RIGHT_BOTTOM -> Gravity.RIGHT
        Tooltip.ArrowPosition.LEFT, RIGHT, TOP, BOTTOM -> Gravity.CENTER
    }
}
