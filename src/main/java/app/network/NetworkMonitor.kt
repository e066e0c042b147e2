/*
 * Reports whether the device has a usable network and keeps a callback that shows a
 * check-connection toast. init must run before isOnline, because both checks read the lateinit
 * ConnectivityManager. isOnline uses the capability check on API 23 and above and the deprecated
 * NetworkInfo check below it.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.showToast

object NetworkMonitor {
    private lateinit var connectivityManager: ConnectivityManager
    var offlineCallback: (() -> Unit)? = null

    fun init(context: Context) {
        // Callback that asks the user to check the network connection
        offlineCallback = {
            context.showToast(R.string.check_network_connection)
        }
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun isOnline(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isNetworkAvailableModern()
        } else {
            @Suppress("DEPRECATION")
            isNetworkAvailableLegacy()
        }
    }

    fun isNetworkAvailableModern(): Boolean {
        // With no active network the capabilities are null, which counts as offline.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false

        // Only Wi-Fi, VPN, Ethernet and cellular transports count as online.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    fun isNetworkAvailableLegacy(): Boolean {
        @Suppress("DEPRECATION")
        val networkInfo = connectivityManager.activeNetworkInfo
        // Only Wi-Fi and mobile types count, so Ethernet or VPN reports offline below API 23.
        return networkInfo != null &&
                (networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                        networkInfo.type == ConnectivityManager.TYPE_MOBILE)
    }
}
