package app.ui.animation

import android.animation.Animator
import android.view.animation.Animation

/** Utility class for creating common animation listener instances. */
object AnimationListeners {

    /**
     * Creates an AnimatorListener that runs the given Runnable when the animation ends.
     * @param runnable The Runnable to execute after the animation completes
     * @return An AnimatorListener implementation
     */
    fun createAnimatorListener(runnable: Runnable): Animator.AnimatorListener {
        return RunnableAnimatorListener(runnable)
    }

    /**
     * Creates an AnimationListener that runs the given Runnable when the animation ends.
     * @param runnable The Runnable to execute after the animation completes
     * @return An AnimationListener implementation
     */
    fun createAnimationListener(runnable: Runnable): Animation.AnimationListener {
        return RunnableAnimationListener(runnable)
    }

    /** AnimatorListener implementation that runs a Runnable when animation ends. */
    private class RunnableAnimatorListener(private val runnable: Runnable) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            // No action needed at start
        }

        /**
         * Animator calls this after cancel() as well, so the runnable runs on both normal end and
         * cancel.
         */
        override fun onAnimationEnd(animation: Animator) {
            runnable.run()
        }

        /**
         * Left empty because onAnimationEnd follows a cancel and already runs the runnable.
         * Running it here too would run it twice.
         */
        override fun onAnimationCancel(animation: Animator) {
            // No action on cancel
        }

        /**
         * Repeats never trigger the runnable. It runs once, at the end.
         */
        override fun onAnimationRepeat(animation: Animator) {
            // No action for repeat
        }
    }

    /** AnimationListener implementation that runs a Runnable when animation ends. */
    private class RunnableAnimationListener(private val runnable: Runnable) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            // No action needed at start
        }

        /**
         * For a view Animation this fires once, after the last repeat has finished.
         */
        override fun onAnimationEnd(animation: Animation) {
            runnable.run()
        }

        override fun onAnimationRepeat(animation: Animation) {
            // No action for repeat
        }
    }
}
