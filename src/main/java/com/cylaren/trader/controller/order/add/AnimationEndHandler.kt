/*
 * When the animation ends, removes every listener from the animator, this one included, hides the
 * page's send panel, and goes back if finishOnEnd is set. Start, repeat and cancel events are
 * ignored.
 */
package com.cylaren.trader.controller.order.add

import android.animation.Animator
import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import app.context.ViewIds

class AnimationEndHandler(
    private val animator: Animator, private val page: AddOrderPage,
    private val finishOnEnd: Boolean
): Animator.AnimatorListener {

    override fun onAnimationEnd(p0: Animator) {
        animator.removeAllListeners()
        page.findViewById<SlidingUpPanelLayout>(ViewIds.sendLayout).apply {
            visibility = View.GONE
        }
        if(finishOnEnd) {
            page.onBackPressed()
        }
    }

    override fun onAnimationCancel(p0: Animator) {

    }

    override fun onAnimationRepeat(p0: Animator) {

    }

    override fun onAnimationStart(p0: Animator) {

    }
}
