package app.settings2

import app.data.repository.PreferencesStore
import app.data.repository.clearAll
import prefs.a
import prefs.b
import prefs.c
import nj.a
import user.UserRepository

/**
 * Each customer id gets its own file; with no id the name is just ".user.settings.db".
 */
class UserSettingsDatabase(userID: String = UserRepository.logout()?.customerId ?: "") :
    PreferencesStore(name = "$userID.user.settings.db") {

    var defaultQuantityAmount: Long by c("default_quantity_amount").a(0L)
    var defaultFinanceSource: Int by b("default_finance_source").a(0)
    var defaultMarketWatchGroup: Int by b("default_market_watch_group").a(0)
    var equilibriumPoint: Boolean by a("equilibrium_point").a(true)
    var errorControl: Boolean by a("error_control").a(true)
    var displayTradeMessage: Boolean by a("display_trade_message").a(true)
    var displayBrokerMessage: Boolean by a("display_broker_message").a(true)
    var displayBourseMessage: Boolean by a("display_bourse_message").a(true)
    /**
     * The default is read from the global settings when this property is delegated, with null
     * counting as false.
     */
    var displayOrderConfirmation: Boolean by a("display_order_confirmation").a(SettingsDatabase.noConfirmationDisplay ?: false)


    fun initialize() {
        // Clears only this user's file, not the global settings.
        clearAll()
    }
}
