package helper

import android.content.Context
import app.network.NetworkMonitor

/** Start-up work of the sign-in screen: the network monitor, held on the application context. */
object StartupHelper {
    fun init(context: Context) {
        // The application context, so the monitor holds no reference to the sign-in activity.
        NetworkMonitor.init(context.applicationContext)
    }
}
