/*
 * App-wide preference store backed by "settings.db". Every property reads and writes one key
 * through a delegate. initialize wipes the whole store, so every property then reads back its
 * default. UserSettingsDatabase reads noConfirmationDisplay to pick one of its own defaults.
 */
package app.settings2

import app.data.repository.PreferencesStore
import app.data.repository.clearAll
import prefs.booleanPreference
import prefs.intPreference
import defaults.withDefault

internal object SettingsDatabase : PreferencesStore(name = "settings.db") {

    /**
     * Removes every stored key in this store.
     */
    fun initialize() {
        clearAll()
    }

    // Each value is stored under its key and falls back to the given default
    var playSound: Boolean by booleanPreference("play_sound").withDefault(true)
    var showNumberSign: Boolean by booleanPreference("show_number_sign").withDefault(false)
    var showDateInTimeBar: Boolean by booleanPreference("show_date_in_time_bar").withDefault(false)
    var defaultStartPage: Int by intPreference("default_start_page").withDefault(0)
    var screenTimeout: Int by intPreference("screen_timeout").withDefault(0)
    /**
     * Declared nullable, unlike the others. UserSettingsDatabase treats a null read as false.
     */
    var noConfirmationDisplay: Boolean? by booleanPreference("no_confirmation_display").withDefault(true)
    /**
     * The key carries a "_v2" suffix, so values stored under any other night-mode key are not read
     * here.
     */
    var nightMode: Int by intPreference("night_mode_v2").withDefault(-1)
    var defaultScreenTimeout: Int by intPreference("default_screen_timeout").withDefault(0)
    var assetsReportGuideShown: Boolean by booleanPreference("assets_report_guide_shown").withDefault(false)
}
