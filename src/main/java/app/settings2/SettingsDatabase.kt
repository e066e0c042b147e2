package app.settings2

import app.data.repository.PreferencesStore
import app.data.repository.clearAll
import prefs.a
import prefs.b
import nj.a

internal object SettingsDatabase : PreferencesStore(name = "settings.db") {

    fun initialize() {
        // Removes every stored value, so each property reads its default afterwards.
        clearAll()
    }

    // Each value is stored under its key and falls back to the given default
    var playSound: Boolean by a("play_sound").a(true)
    var showNumberSign: Boolean by a("show_number_sign").a(false)
    var showDateInTimeBar: Boolean by a("show_date_in_time_bar").a(false)
    var defaultStartPage: Int by b("default_start_page").a(0)
    var screenTimeout: Int by b("screen_timeout").a(0)
    /**
     * Nullable, unlike the other flags; readers must handle null.
     */
    var noConfirmationDisplay: Boolean? by a("no_confirmation_display").a(true)
    /**
     * Defaults to -1, unlike the zero defaults of the other integer settings.
     */
    var nightMode: Int by b("night_mode_v2").a(-1)
    var defaultScreenTimeout: Int by b("default_screen_timeout").a(0)
    var assetsReportGuideShown: Boolean by a("assets_report_guide_shown").a(false)
}
