/*
 * Shows a level from 0 to 5 as five bars. setPowerValue picks one color per bar for the level, and
 * setBarColors applies those colors to the bar views in order, with null for an unlit bar. Levels
 * 1 and 2 are red, 3 is yellow, and 4 and 5 are green.
 */
package com.cylaren.trader.controller.helper

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.cylaren.asatrader.R

import kotlinx.android.synthetic.main.layout_power_bar_view.view.*

import ui.common.view.util.UIUtils

class PowerBarView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0) {

    init {
        addView(UIUtils.inflateReturn(this, R.layout.layout_power_bar_view))
    }

    /**
     * colors needs at least five entries, and entry i goes to the i-th bar from powerBar1 to
     * powerBar5.
     */
    private fun setBarColors(colors: List<Int?>) {
        listOf(powerBar1, powerBar2, powerBar3, powerBar4, powerBar5).forEachIndexed { index, view ->
            UIUtils.applyColor(view, colors[index])
            view.invalidate()
        }
    }

    fun setPowerValue(power: Int) {
        val redColor = UIUtils.color(context, R.color.red)
        val yellowColor = UIUtils.color(context, R.color.yellow)
        val greenColor = UIUtils.color(context, R.color.green)

        // A value outside 0..5 matches no branch and leaves the bars as they were. For example, 3
        // lights three yellow bars and gives the last two null.
        when(power) {
            0 -> {
                setBarColors(listOf(null, null, null, null, null))
            }
            1 -> {
                setBarColors(listOf(redColor) + listOf(null, null, null, null))
            }
            2 -> {
                setBarColors(listOf(redColor, redColor) + listOf(null, null, null))
            }
            3 -> {
                setBarColors(listOf(yellowColor, yellowColor, yellowColor) + listOf(null, null))
            }
            4 -> {
                setBarColors(listOf(greenColor, greenColor, greenColor, greenColor) + listOf(null))
            }
            5 -> {
                setBarColors(listOf(greenColor, greenColor, greenColor, greenColor, greenColor))
            }
        }
    }

}
