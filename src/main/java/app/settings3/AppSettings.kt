/*
 * Gathers app preferences behind one class. Device-wide values live in the SettingsDatabase
 * singleton, and per-account flags live in a UserSettingsDatabase reached through accountStore.
 * Getters and setters read and write those stores directly, so the class itself keeps only the
 * in-memory overrideEnabled flag. Accounts come from UserRepository.currentUser, and the selected
 * one is matched by id against the stored defaultFinanceSource. The companion migrator copies
 * legacy preference keys into SettingsDatabase once, guarded by a SettingsStore flag.
 */
package app.settings3

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import app.media.ActivityProvider
import app.media.PrefsHelper
import app.dto.Account
import app.dto.UserDto
import app.settings2.SettingsDatabase
import app.settings2.SettingsStore
import app.settings2.UserSettingsDatabase
import user.UserRepository

class AppSettings {

    /**
     * Kept only in this instance and written to no store, so every new AppSettings starts with it
     * false.
     */
    private var overrideEnabled = false

    /**
     * Under MODE_NIGHT_FOLLOW_SYSTEM with a current activity, the answer comes from the activity's
     * uiMode. For example, uiMode 0x21 masked with 0x30 gives 0x20, which is UI_MODE_NIGHT_YES, so
     * the result is true. Any other case compares the stored mode with MODE_NIGHT_YES, so
     * FOLLOW_SYSTEM with no activity yields false.
     */
    fun isNightModeEnabled(): Boolean {
        val nightMode: Int =
            SettingsDatabase.nightMode

        return if (
            nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            && ActivityProvider.activity != null
        ) {
            val activity: Activity? =
                ActivityProvider.activity

            // Infix and binds tighter than ==, so this reads as (uiMode and mask) ==
            // UI_MODE_NIGHT_YES.
            activity!!.getResources().configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
        } else {
            SettingsDatabase.nightMode == AppCompatDelegate.MODE_NIGHT_YES
        }
    }

    /**
     * The device-wide database is reinitialized first, then a freshly built per-account store.
     */
    fun resetSettings() {
        SettingsDatabase.initialize()
        accountStore.initialize()
    }

    /**
     * Only stores the mode; this method does not call AppCompatDelegate, so the running theme is
     * left as it is.
     */
    fun setThemeMode(mode: Int) {
        SettingsDatabase.nightMode = mode
    }

    fun setDefaultStartPage(pageId: Int) {
        SettingsDatabase.defaultStartPage = pageId
    }

    fun setBourseMessageShown(shown: Boolean) {
        accountStore
            .displayBourseMessage = shown
    }

    fun setEquilibriumPointShown(shown: Boolean) {
        accountStore
            .displayBrokerMessage = shown
    }

    fun setOrderConfirmationShown(shown: Boolean) {
        accountStore
            .displayOrderConfirmation = shown
    }

    fun setTradeMessageShown(shown: Boolean) {
        accountStore
            .displayTradeMessage = shown
    }

    fun setBrokerMessageShown(shown: Boolean) {
        accountStore
            .equilibriumPoint = shown
    }

    fun setErrorControlEnabled(enabled: Boolean) {
        accountStore.errorControl = enabled
    }

    fun setScreenTimeout(timeout: Int) {
        SettingsDatabase.screenTimeout = timeout
    }

    fun setPlaySound(playSound: Boolean) {
        SettingsDatabase.playSound = playSound
    }

    fun setFontSize(fontSize: Int) {
        SettingsDatabase.screenTimeout = fontSize
    }

    fun setShowDateEnabled(showDateEnabled: Boolean) {
        SettingsDatabase
            .showDateInTimeBar = showDateEnabled
    }

    fun setNumberSignShown(shown: Boolean) {
        SettingsDatabase.showNumberSign = shown
    }

    /**
     * @return لیست حساب های ثبت شده
     */
    fun getAccounts(resources: Resources): List<Account> {
        // A null currentUser or a null account list from getAccountList both end in the empty list
        // below, so the result is never null.
        val userDto: UserDto? = UserRepository.currentUser
        if (userDto != null) {
            val accountList: List<Account>? =
                userDto.getAccountList(resources)
            if (accountList != null) {
                // toList returns a new read-only copy, so the caller does not hold the list that
                // getAccountList produced.
                return accountList.toList()
            }
        }
        return emptyList()
    }

    fun isAssetsReportGuideShown(): Boolean {
        return SettingsDatabase
            .assetsReportGuideShown
    }

    fun setAssetsReportGuideShown(shown: Boolean) {
        SettingsDatabase
            .assetsReportGuideShown = shown
    }

    /**
     * Each read builds a new UserSettingsDatabase, so nothing is cached in AppSettings. Every
     * getter and setter here works on its own instance, and the lambda in findSelectedAccount
     * builds one per account it checks.
     */
    val accountStore: UserSettingsDatabase
        get() {
            return UserSettingsDatabase()
        }

    /** The code generator's four-digit PIN (kept encrypted); reading it fails when the device key is gone. */
    var pin: String
        get() = app.settings.TradingSettings.getStoredValue()
        set(value) = app.settings.TradingSettings.setStoredValue(value)

    /** Set once the first-run intro has been gone through. */
    var isIntroSeen: Boolean
        get() = SettingsStore.preferences.getBoolean("is_intro_seen", false)
        set(value) = SettingsStore.preferences.edit().putBoolean("is_intro_seen", value).apply()

    /** Whether the count of stored users was sent once already. */
    var isUserCountSent: Boolean
        get() = SettingsStore.isUserCountSent
        set(value) { SettingsStore.isUserCountSent = value }

    /** The screen timeout to apply when none was chosen. */
    val defaultScreenTimeout: Int
        get() = SettingsDatabase.defaultScreenTimeout

    fun isBourseMessageShown(): Boolean {
        return accountStore.displayBourseMessage
    }

    fun isEquilibriumPointShown(): Boolean {
        return accountStore.displayBrokerMessage
    }

    fun isOrderConfirmationShown(): Boolean {
        return accountStore.displayOrderConfirmation
    }

    fun isBrokerMessageShown(): Boolean {
        return accountStore.equilibriumPoint
    }

    fun isErrorControlEnabled(): Boolean {
        return accountStore.errorControl
    }

    fun getThemeMode(): Int {
        return SettingsDatabase.nightMode
    }

    fun getDefaultStartPage(): Int {
        return SettingsDatabase.defaultStartPage
    }

    fun getScreenTimeout(): Int {
        return SettingsDatabase.screenTimeout
    }

    fun isPlaySound(): Boolean {
        return SettingsDatabase.playSound
    }

    fun getFontSize(): Int {
        return SettingsDatabase.screenTimeout
    }

    fun isShowDateEnabled(): Boolean {
        return SettingsDatabase
            .showDateInTimeBar
    }

    fun isNumberSignShown(): Boolean {
        return SettingsDatabase
            .showNumberSign
    }

    fun isTradeMessageShown(): Boolean {
        return accountStore.displayTradeMessage
    }

    fun getDefaultQuantity(): Long {
        return accountStore.defaultQuantityAmount
    }

    fun getDefaultMarketWatchGroup(): Int {
        return accountStore
            .defaultMarketWatchGroup
    }

    fun setDefaultMarketWatchGroup(type: Int) {
        accountStore.defaultMarketWatchGroup = type
    }

    fun setDefaultQuantity(quantity: Long) {
        accountStore.defaultQuantityAmount = quantity
    }

    fun setOverrideEnabled(enabled: Boolean) {
        this.overrideEnabled = enabled
    }

    fun isOverrideEnabled(): Boolean {
        return overrideEnabled
    }

    /**
     * Returns null when there are no accounts or none has an id equal to defaultFinanceSource.
     * With account ids 3 and 7 and a stored source of 7, the second account is returned. On
     * duplicate ids, firstOrNull takes the earliest.
     */
    fun findSelectedAccount(resources: Resources): Account? {
        val accounts: List<Account> = getAccounts(resources)
        return accounts.firstOrNull { it.id == accountStore.defaultFinanceSource }
    }

    /**
     * Only the id is stored; findSelectedAccount resolves it against the current list later, so an
     * id no longer present yields null.
     */
    fun selectAccount(account: Account) {
        accountStore
            .defaultFinanceSource = account.id
    }

    companion object LegacySettingsMigrator {
        // Copies the old preference values into the settings database once
        fun migrateLegacyPreferences() {
            val store: SettingsStore =
                SettingsStore
            // Once the flag is set at the end, later calls return here at once, so legacy values
            // never overwrite settings changed since.
            if (store.isNewSettingsCreated) return

            // Each key is copied only when present, leaving the database's own value for keys the
            // old preferences never held.
            if (PrefsHelper.hasKey("night_mode_v2")) {
                SettingsDatabase.nightMode = PrefsHelper
                        .getInt("night_mode_v2")
            }

            if (PrefsHelper.hasKey("no_confirmation_display")) {
                SettingsDatabase
                    .noConfirmationDisplay = !PrefsHelper.getBoolean(
                            "no_confirmation_display"
                        )
            }

            if (PrefsHelper.hasKey("play_sound")) {
                SettingsDatabase
                    .playSound = PrefsHelper.getBoolean("play_sound")
            }

            if (PrefsHelper.hasKey("show_number_sign")) {
                SettingsDatabase
                    .showNumberSign = PrefsHelper.getBoolean("show_number_sign")
            }

            if (PrefsHelper.hasKey("show_date_in_time_bar")) {
                SettingsDatabase
                    .showDateInTimeBar = PrefsHelper.getBoolean("show_date_in_time_bar")
            }

            if (PrefsHelper.hasKey("default_start_page")) {
                SettingsDatabase
                    .defaultStartPage = PrefsHelper.getInt("default_start_page")
            }

            if (PrefsHelper.hasKey("screen_timeout")) {
                SettingsDatabase
                    .screenTimeout = PrefsHelper
                            .getInt("screen_timeout")
            }

            // Set only after every copy finishes. If any read throws first, the flag stays false
            // and the whole migration runs again on the next call.
            store.isNewSettingsCreated = true
        }
    }
}
