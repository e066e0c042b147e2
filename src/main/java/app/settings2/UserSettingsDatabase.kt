/*
 * Per-user preference store whose file name starts with a customer ID, so each user's values are
 * kept apart. Properties read and write their keys through delegates with fixed defaults. The
 * exception is displayOrderConfirmation, whose default comes from the app-wide SettingsDatabase.
 */
package app.settings2

import app.data.repository.PreferencesStore
import app.data.repository.clearAll
import prefs.booleanPreference
import prefs.intPreference
import prefs.longPreference
import defaults.withDefault
import user.UserRepository

/**
 * With no argument, the ID comes from the current user. When there is no current user, it falls
 * back to an empty string.
 */
class UserSettingsDatabase(userID: String = UserRepository.currentUser?.customerId ?: "") :
    PreferencesStore(name = "$userID.user.settings.db") {

    var defaultQuantityAmount: Long by longPreference("default_quantity_amount").withDefault(0L)
    var defaultFinanceSource: Int by intPreference("default_finance_source").withDefault(0)
    var defaultMarketWatchGroup: Int by intPreference("default_market_watch_group").withDefault(0)
    var equilibriumPoint: Boolean by booleanPreference("equilibrium_point").withDefault(true)
    var errorControl: Boolean by booleanPreference("error_control").withDefault(true)
    var displayTradeMessage: Boolean by booleanPreference("display_trade_message").withDefault(true)
    var displayBrokerMessage: Boolean by booleanPreference("display_broker_message").withDefault(true)
    var displayBourseMessage: Boolean by booleanPreference("display_bourse_message").withDefault(true)
    /**
     * The default is read from SettingsDatabase each time an instance is built. A null setting
     * there becomes false.
     */
    var displayOrderConfirmation: Boolean by booleanPreference("display_order_confirmation").withDefault(SettingsDatabase.noConfirmationDisplay ?: false)


    /**
     * Clears only this user's store, leaving SettingsDatabase and other users' files untouched.
     */
    fun initialize() {
        clearAll()
    }
}
