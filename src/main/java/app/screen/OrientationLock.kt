/*
 * Switches an activity between portrait and landscape, starting from its current orientation. The
 * flag flips on every toggle, even when activity is null, before onCompletion runs synchronously.
 */
package app.screen

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

class OrientationLock(private val activity: Activity?) {
    var isLandscape = activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
        private set

    fun toggleOrientation(onCompletion: () -> Unit) {
        activity?.requestedOrientation = if (isLandscape)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // The flag flips at once, without waiting for the new configuration to be applied.
        isLandscape = !isLandscape
        onCompletion()
    }
}
