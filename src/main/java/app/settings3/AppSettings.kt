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
import xk.u_2

class AppSettings {

    /**
     * Held only in memory on this instance and never written to either store, so it starts as
     * false for every new AppSettings.
     */
    private var overrideEnabled = false

    fun isNightModeEnabled(): Boolean {
        val nightMode: Int =
            SettingsDatabase.instance.getNightMode2()

        // The live system theme is read only in follow-system mode and only while an activity is
        // available.
        return if (
            nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            && ActivityProvider.instance.getCurrentActivity() != null
        ) {
            val activity: Activity? =
                ActivityProvider.instance.getCurrentActivity()

            // Masks uiMode down to its night bits, so the result is true only when the
            // configuration reports UI_MODE_NIGHT_YES.
            activity!!.getResources().configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
        } else {
            // With no current activity, the follow-system value never equals MODE_NIGHT_YES, so
            // this returns false.
            SettingsDatabase.instance.getNightMode2() == AppCompatDelegate.MODE_NIGHT_YES
        }
    }

    /**
     * Initializes the shared database first, then a freshly built account store.
     */
    fun saveSettings() {
        SettingsDatabase.instance.initialize()
        accountStore.initialize()
    }

    fun setThemeMode(mode: Int) {
        SettingsDatabase.instance.setDefaultScreenTimeout(mode)
    }

    fun setDefaultStartPage(pageId: Int) {
        SettingsDatabase.instance.setDefaultStartPage(pageId)
    }

    fun setConfirmationEnabled(confirmationEnabled: Boolean) {
        accountStore
            .setDisplayBourseMessage(confirmationEnabled)
    }

    fun setSoundEnabled(soundEnabled: Boolean) {
        accountStore
            .setDisplayBrokerMessage(soundEnabled)
    }

    fun setShowNumberSign(showNumberSign: Boolean) {
        accountStore
            .setDisplayOrderConfirmation(showNumberSign)
    }

    fun setShowDateInTimeBar(showDateInTimeBar: Boolean) {
        accountStore
            .setDisplayTradeMessage(showDateInTimeBar)
    }

    fun setAutoRefresh(autoRefresh: Boolean) {
        accountStore
            .setEquilibriumPoint(autoRefresh)
    }

    fun setKeepScreenOn(keepScreenOn: Boolean) {
        accountStore.setErrorControl(keepScreenOn)
    }

    fun setScreenTimeout(timeout: Int) {
        SettingsDatabase.instance.setNightMode(timeout)
    }

    fun setPlaySound(playSound: Boolean) {
        SettingsDatabase.instance.setPlaySound(playSound)
    }

    fun setFontSize(fontSize: Int) {
        SettingsDatabase.instance.setScreenTimeout(fontSize)
    }

    fun setShowDateEnabled(showDateEnabled: Boolean) {
        SettingsDatabase.instance
            .setShowDateInTimeBar(showDateEnabled)
    }

    fun setVibrateEnabled(vibrate: Boolean) {
        SettingsDatabase.instance.setShowNumberSign(vibrate)
    }

    /**
     * @return لیست حساب های ثبت شده
     */
    fun getAccounts(resources: Resources): List<Account> {
        // Returns an empty list when there is no user or the user has no account list.
        val userDto: UserDto? = UserRepository.logout()
        if (userDto != null) {
            val accountList: List<Account>? =
                userDto.getAccountList(resources)
            if (accountList != null) {
                return u_2.e0(accountList)
            }
        }
        return emptyList()
    }

    fun isSoundAllowed(): Boolean {
        return SettingsDatabase.instance
            .getAssetsReportGuideShown2()
    }

    fun setNightModeForced(soundAllowed: Boolean) {
        SettingsDatabase.instance
            .setAssetsReportGuideShown(soundAllowed)
    }

    /**
     * Each read builds a new UserSettingsDatabase, so no account store is held between calls.
     */
    val accountStore: UserSettingsDatabase
        get() {
            return UserSettingsDatabase()
        }

    fun isConfirmationEnabled(): Boolean {
        return accountStore.getDisplayBourseMessage2()
    }

    fun isSoundEnabled(): Boolean {
        return accountStore.getDisplayBrokerMessage2()
    }

    fun isShowNumberSign(): Boolean {
        return accountStore.getDisplayOrderConfirmation2()
    }

    fun isAutoRefresh(): Boolean {
        return accountStore.getEquilibriumPoint2()
    }

    fun isKeepScreenOn(): Boolean {
        return accountStore.getErrorControl2()
    }

    fun getThemeMode(): Int {
        return SettingsDatabase.instance.getDefaultScreenTimeout2()
    }

    fun getDefaultStartPage(): Int {
        return SettingsDatabase.instance.getDefaultStartPage2()
    }

    fun getScreenTimeout(): Int {
        return SettingsDatabase.instance.getNightMode2()
    }

    fun isPlaySound(): Boolean {
        return SettingsDatabase.instance.getPlaySound2()
    }

    fun getFontSize(): Int {
        return SettingsDatabase.instance.getScreenTimeout2()
    }

    fun isShowDateEnabled(): Boolean {
        return SettingsDatabase.instance
            .getShowDateInTimeBar2()
    }

    fun isVibrateAllowed(): Boolean {
        return SettingsDatabase.instance
            .getShowNumberSign2()
    }

    fun isShowDateInTimeBar(): Boolean {
        return accountStore.getDisplayTradeMessage2()
    }

    fun getAccountId(): Long {
        return accountStore.getDefaultQuantityAmount2()
    }

    fun getAccountType(): Int {
        return accountStore
            .getDefaultMarketWatchGroup2()
    }

    fun setAccountType(type: Int) {
        accountStore.setDefaultMarketWatchGroup(type)
    }

    fun setAccountId(bourseId: Long) {
        accountStore.setDefaultQuantityAmount(bourseId)
    }

    fun setOverrideEnabled(enabled: Boolean) {
        this.overrideEnabled = enabled
    }

    fun isOverrideEnabled(): Boolean {
        return overrideEnabled
    }

    fun findSelectedAccount(resources: Resources): Account? {
        val accounts: List<Account> = getAccounts(resources)
        // Returns null when the list is empty or no account id matches the stored default finance
        // source.
        val selectedPanel: Account? = accounts.firstOrNull { account ->
            account.getId() == accountStore
                    .getDefaultFinanceSource2()
        }
        return selectedPanel
    }

    /**
     * Stores only the account id. findSelectedAccount matches against that id later.
     */
    fun selectAccount(account: Account) {
        accountStore
            .setDefaultFinanceSource(account.getId())
    }

    /**
     * Each legacy key is copied only if present, so keys that are absent keep the database's
     * existing value.
     */
    companion object LegacySettingsMigrator {
        // Copies the old preference values into the settings database once
        fun migrateLegacyPreferences() {
            val store: SettingsStore =
                SettingsStore.instance
            // Once the flag is set, later calls do nothing and do not overwrite newer settings.
            if (store.isNewSettingsCreated2()) return

            if (PrefsHelper.hasKey("night_mode_v2")) {
                SettingsDatabase.instance.setNightMode(
                    PrefsHelper
                        .getInt("night_mode_v2")
                )
            }

            // The legacy boolean is stored inverted.
            if (PrefsHelper.hasKey("no_confirmation_display")) {
                SettingsDatabase.instance
                    .setNoConfirmationDisplay(
                        !PrefsHelper.getBoolean(
                            "no_confirmation_display"
                        )
                    )
            }

            if (PrefsHelper.hasKey("play_sound")) {
                SettingsDatabase.instance
                    .setPlaySound(
                        PrefsHelper.getBoolean("play_sound")
                    )
            }

            if (PrefsHelper.hasKey("show_number_sign")) {
                SettingsDatabase.instance
                    .setShowNumberSign(
                        PrefsHelper.getBoolean("show_number_sign")
                    )
            }

            if (PrefsHelper.hasKey("show_date_in_time_bar")) {
                SettingsDatabase.instance
                    .setShowDateInTimeBar(
                        PrefsHelper.getBoolean("show_date_in_time_bar")
                    )
            }

            if (PrefsHelper.hasKey("default_start_page")) {
                SettingsDatabase.instance
                    .setDefaultStartPage(
                        PrefsHelper.getInt("default_start_page")
                    )
            }

            if (PrefsHelper.hasKey("screen_timeout")) {
                SettingsDatabase.instance
                    .setScreenTimeout(
                        PrefsHelper
                            .getInt("screen_timeout")
                    )
            }

            // The flag is set last, so if an earlier step throws, the migration runs again on the
            // next call.
            store.setNewSettingsCreated(true)
        }
    }
}
