/*
 * Adapts a lambda to an animator listener that overrides only the end callback.
 */
package co.dalvevel.ekyc.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** Runs [onEnd] when the animation ends. */
class AnimatorEndListener(private val onEnd: (Animator) -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = onEnd(animation)
}
