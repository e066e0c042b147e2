/*
 * Shows a level from 0 to 5 as a row of five bars, with the color set by how high the level is.
 * setPowerValue picks one color for the level and builds a five-entry list with that color for the
 * first bars and nulls for the rest. setBarColors then pairs those entries with the bars in order.
 */
package com.cylaren.trader.controller.helper.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.inflateLayout
import com.cylaren.trader.controller.helper.extension.setBackgroundTint

/**
 * attrs has no default value, so every constructor needs an AttributeSet and the view cannot be
 * built from a Context alone.
 */
class PowerBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        addView(inflateLayout(R.layout.layout_power_bar_view))
    }

    /**
     * Entries map by position to powerBar1 through powerBar5; a list shorter than five throws at
     * list[index], and entries past the fifth are ignored.
     */
    private fun setBarColors(list: List<Int?>) {
        listOf(
            findViewById<View>(ViewIds.powerBar1),
            findViewById<View>(ViewIds.powerBar2),
            findViewById<View>(ViewIds.powerBar3),
            findViewById<View>(ViewIds.powerBar4),
            findViewById<View>(ViewIds.powerBar5)
        ).forEachIndexed { index, view ->
            view.apply {
                setBackgroundTint(list[index])
                // Requests a redraw so the new tint appears.
                invalidate()
            }
        }
    }

    // Colors the bars for a power of 0..5; a null entry clears a bar's tint
    fun setPowerValue(power: Int) {
        // These colors are read from resources again on every call.
        val red = context.getColorCompat(R.color.red)
        val yellow = context.getColorCompat(R.color.yellow)
        val green = context.getColorCompat(R.color.green)
        // A level outside 0..5 matches no branch and leaves the bars as they were. For example,
        // power 3 gives three yellow entries and then two nulls, so bars 1 to 3 turn yellow and
        // bars 4 and 5 get null.
        when (power) {
            0 -> {
                setBarColors(
                    List(5) { null }
                )
            }
            1 -> {
                setBarColors(
                    List(1) { red } + List(4) { null }
                )
            }
            2 -> {
                setBarColors(
                    List(2) { red } + List(3) { null }
                )
            }
            3 -> {
                setBarColors(
                    List(3) { yellow } + List(2) { null }
                )
            }
            4 -> {
                setBarColors(
                    List(4) { green } + List(1) { null }
                )
            }
            5 -> {
                setBarColors(
                    List(5) { green }
                )
            }
        }
    }


}
