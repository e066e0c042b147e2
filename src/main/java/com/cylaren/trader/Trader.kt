package com.cylaren.trader

import android.app.Application
import android.content.Context
import android.provider.Settings
import app.context.AppContextHolder
import app.media.ActivityProvider
import app.network.NetworkMonitor
import app.ui.AppNotificationHelper
import com.cylaren.asatrader.BuildConfig
import com.onesignal.OneSignal

/**
 * The application: sets up, before the first screen, the context holders that the settings
 * stores, PrefsHelper and ActivityProvider read, the network monitor the HTTP client asks, and the
 * handler of tapped pushes.
 */
class Trader : Application() {

    /** The holders are set as soon as the base context is, since the widget receivers may be made before onCreate. */
    override fun attachBaseContext(base: Context) {
        // The base must be attached before this is handed out as a context.
        super.attachBaseContext(base)
        ActivityProvider.context = this
        AppContextHolder.setContext(this)
    }

    override fun onCreate() {
        super.onCreate()
        NetworkMonitor.init(this)
        OneSignal.setNotificationOpenedHandler { AppNotificationHelper.handleNotification(it, this) }
    }

    /** Whether the app may change system settings such as the screen timeout. */
    fun hasWriteSettingsPermission(): Boolean = Settings.System.canWrite(this)

    /** Sets the system screen-off timeout, in milliseconds. */
    fun applyScreenTimeout(timeout: Int) {
        // Check hasWriteSettingsPermission first; without that permission Android rejects the
        // write. For example, 60000 turns the screen off after one minute.
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout)
    }

    companion object {
        /**
         * Read from the build, so no instance is needed.
         */
        fun getVersionName(): String = BuildConfig.VERSION_NAME
    }
}
