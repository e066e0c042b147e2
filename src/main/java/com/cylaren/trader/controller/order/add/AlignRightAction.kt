/*
 * When invoked, shows a tooltip at the point, aligned to the right edge of the layout, with its
 * arrow on the right.
 */
package com.cylaren.trader.controller.order.add

import android.graphics.Point
import android.widget.LinearLayout
import app.ui.Tooltip

class AlignRightAction(
    private val point: Point, private val layout: LinearLayout): () -> Unit {
    override fun invoke() {
        Tooltip.show(point, alignRight = layout, gravity = Tooltip.ArrowPosition.RIGHT)
    }
}
