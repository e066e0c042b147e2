/*
 * Being a no-argument function, it can be passed as a callback. Each call starts a main-thread
 * coroutine that waits one second, clears toasts and alerts, shows the token error, logs out if an
 * activity exists and empties the primary token.
 */
package app.network

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.user.LoginPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.media.ActivityProvider
import app.media.AlertManager

/**
 * After a short delay shows the token error, opens the login page and clears the primary token.
 */
object TokenExpiredHandler : () -> Unit {
    override operator fun invoke() {
        onTokenExpired()
    }
    private fun onTokenExpired() {
        CoroutineScope(Dispatchers.Main).launch {
            delay(1000)
            AlertManager.cancelToast()
            AlertManager.clearAlerts()
            val str = ActivityProvider.activity?.getString(R.string.token_error) ?: ""
            AlertManager.showError(str, 10000)
            ActivityProvider.activity?.let {
                LoginPage.logout(it, false)
            }
            // An empty token makes the header "Bearer ", which AuthInterceptor handles like a 401.
            ApiServiceFactory.setPrimaryToken("")
        }
    }
}
