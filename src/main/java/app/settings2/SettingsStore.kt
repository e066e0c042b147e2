/*
 * Holds app-wide persisted settings as properties of one singleton built on PreferencesStore. Each
 * property is delegated to a typed preference (boolean, int, long, string or string set) stored
 * under a fixed string key and paired with a default through withDefault. Callers read and assign
 * the properties directly. The key string, not the property name, identifies the stored value.
 */
package app.settings2

import app.data.repository.PreferencesStore
import defaults.withDefault
import prefs.booleanPreference
import prefs.intPreference
import prefs.longPreference
import prefs.stringPreference
import prefs.stringSetPreference

object SettingsStore : PreferencesStore() {
    var isNewSettingsCreated by booleanPreference("is_new_settings_created").withDefault(false)
    var lastCommissionParameterCallTime by longPreference("last_commission_parameter_call_time").withDefault(0L)
    var pinCode by stringPreference("pin_code").withDefault("")
    /**
     * This counter and appLaunched below use different keys, so they are stored separately.
     */
    var appLaunchCountForDisplayRating by intPreference("app_launch_count_for_display_rating").withDefault(0)
    var appLaunched by intPreference("app_launch_count").withDefault(0)
    var ipoNotificationAlert by intPreference("ipo_notification_alert").withDefault(0)
    var lastInstalledVersion by intPreference("last_installed_version").withDefault(0)
    var versionGuideLastSeenVersion by longPreference("version_guide_last_seen_version").withDefault(0L)
    var lastStableVersionCode by intPreference("last_stable_version_code").withDefault(0)
    var instruments by stringPreference("instruments_list").withDefault("")
    /**
     * The key carries a version suffix. Changing the suffix reads a different stored entry, so
     * earlier values would no longer be found.
     */
    var instrumentsVersion by intPreference("instruments_list_version_v3.9.1.24").withDefault(0)
    /**
     * This guide counter and the three that follow share a default of 5 and each has its own key.
     */
    var orderListGuide by intPreference("order_list_guide").withDefault(5)
    var marketWatchListGuide by intPreference("market_watch_list_guide").withDefault(5)
    var assetListGuide by intPreference("asset_list_guide").withDefault(5)
    var marketBondListGuide by intPreference("market_bond_list_guide").withDefault(5)
    var hideZeroAssets by booleanPreference("hide_zero_assets").withDefault(true)
    var isCalcByLastPrice by booleanPreference("is_calc_by_last_price").withDefault(true)
    /**
     * The key does not match the property name. Renaming the property is harmless, but editing the
     * key leaves earlier values behind.
     */
    var isCalcByTotalNumberOfShares by booleanPreference("is_calc_by_total_number").withDefault(true)
    /**
     * Both sort settings use keys suffixed with v3.1.0. Their integer defaults are 10 for the key
     * and 1 for the type.
     */
    var assetsSortKey by intPreference("assets_sort_key_v3.1.0").withDefault(10)
    var assetsSortType by intPreference("assets_sort_type_v3.1.0").withDefault(1)
    var isGuideDisplayed by booleanPreference("is_guide_display").withDefault(false)
    var assetsReportGuideShown by booleanPreference("assets_report_guide_shown").withDefault(false)
    var eventLogLevel by intPreference("event_log_level").withDefault(3)
    var isUserCountSent by booleanPreference("is_user_count_sent").withDefault(false)
    /**
     * String-set preferences here default to an empty set rather than null.
     */
    var pollEvents by stringSetPreference("poll_events").withDefault(emptySet<String>())
    var otpEncryptedKey by stringPreference("otp_encrypted_key").withDefault("")
    var otpUsers by stringSetPreference("otp_users").withDefault(emptySet<String>())
    var initialBidNotifications by stringSetPreference("ipo_notifications").withDefault(emptySet<String>())
    var initialBidAlertNotifications by stringSetPreference("initial_bid_alert_notifications").withDefault(emptySet<String>())
    var loginHeaderClientId by stringPreference("login_header_client_id").withDefault("")
    /**
     * Long values default to 0L, as lastCommissionParameterCallTime does.
     */
    var moveToBackgroundTime by longPreference("move_to_background_time").withDefault(0L)
}
