/*
 * A CoordinatorLayout behavior that keeps a sheet either in place or shifted up by its own height,
 * so that it sits just above the top edge. onLayoutChild records the sheet and applies the current
 * state without animation, while setState stores a state and animates to it once a sheet is known.
 * from returns the behavior already installed on a view's params, or installs a new one bound to
 * that view.
 */
package com.cylaren.trader.controller.helper

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * Slides a sheet of a CoordinatorLayout down from the top edge (STATE_EXPANDED) and back up out of
 * sight (STATE_COLLAPSED, the state it starts in).
 */
class TopSheetBehaviorOld<V : View> : CoordinatorLayout.Behavior<V> {
    constructor() : super()
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var sheet: V? = null
    /**
     * Only setState changes it, and it starts collapsed.
     */
    var state = STATE_COLLAPSED
        private set

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        parent.onLayoutChild(child, layoutDirection)
        sheet = child
        // Applied on every layout with no animation. A 400 px high sheet that is collapsed gets
        // translationY -400.
        child.translationY = if (state == STATE_EXPANDED) 0f else -child.height.toFloat()
        return true
    }

    /**
     * Before any layout or from call there is no sheet yet, so only the state is stored; the next
     * layout applies it.
     */
    fun setState(state: Int) {
        this.state = state
        val view = sheet ?: return
        // Any value other than STATE_EXPANDED animates to the collapsed position.
        view.animate().translationY(if (state == STATE_EXPANDED) 0f else -view.height.toFloat())
    }

    companion object {
        const val STATE_EXPANDED = 3
        const val STATE_COLLAPSED = 4

        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): TopSheetBehaviorOld<V> {
            // The view must be a direct child of a CoordinatorLayout; any other params type makes
            // this cast throw.
            val params = view.layoutParams as CoordinatorLayout.LayoutParams
            (params.behavior as? TopSheetBehaviorOld<V>)?.let { return it }
            return TopSheetBehaviorOld<V>().also {
                it.sheet = view
                params.behavior = it
            }
        }
    }
}
