package app.callback

import android.view.View

/**
 * General callback for simple view interaction events.
 */
interface ViewCallback {

    /**
     * Callback to report a view click event.
     */
    fun onViewClick(view: View)
}
