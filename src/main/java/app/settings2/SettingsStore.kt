package app.settings2

import app.data.repository.PreferencesStore

/**
 * Settings kept in preferences; each property reads and writes its own key, and the second
 * argument is the value used while the key is unset.
 */
object SettingsStore : PreferencesStore() {
    var isNewSettingsCreated by nj.c_2.a(lj.a_2.a(this, "is_new_settings_created"), false)
    var lastCommissionParameterCallTime by nj.c_2.a(
        lj.a_2.c(this, "last_commission_parameter_call_time"), 0L
    )
    var pinCode by nj.c_2.a(lj.a_2.d(this, "pin_code"), "")
    var appLaunchCountForDisplayRating by nj.c_2.a(
        lj.a_2.b(this, "app_launch_count_for_display_rating"), 0
    )
    var appLaunched by nj.c_2.a(lj.a_2.b(this, "app_launch_count"), 0)
    var ipoNotificationAlert by nj.c_2.a(lj.a_2.b(this, "ipo_notification_alert"), 0)
    var lastInstalledVersion by nj.c_2.a(lj.a_2.b(this, "last_installed_version"), 0)
    var versionGuideLastSeenVersion by nj.c_2.a(
        lj.a_2.c(this, "version_guide_last_seen_version"), 0L
    )
    var lastStableVersionCode by nj.c_2.a(lj.a_2.b(this, "last_stable_version_code"), 0)
    var instruments by nj.c_2.a(lj.a_2.d(this, "instruments_list"), "")
    /**
     * The key name carries a version suffix, so a stored value under any other key is never read
     * here.
     */
    var instrumentsVersion by nj.c_2.a(lj.a_2.b(this, "instruments_list_version_v3.9.1.24"), 0)
    /**
     * The guide counters start at 5 for each list screen.
     */
    var orderListGuide by nj.c_2.a(lj.a_2.b(this, "order_list_guide"), 5)
    var marketWatchListGuide by nj.c_2.a(lj.a_2.b(this, "market_watch_list_guide"), 5)
    var assetListGuide by nj.c_2.a(lj.a_2.b(this, "asset_list_guide"), 5)
    var marketBondListGuide by nj.c_2.a(lj.a_2.b(this, "market_bond_list_guide"), 5)
    var hideZeroAssets by nj.c_2.a(lj.a_2.a(this, "hide_zero_assets"), true)
    var isCalcByLastPrice by nj.c_2.a(lj.a_2.a(this, "is_calc_by_last_price"), true)
    var isCalcByTotalNumberOfShares by nj.c_2.a(lj.a_2.a(this, "is_calc_by_total_number"), true)
    /**
     * The sort key and sort type also use versioned key names, so values saved under other keys
     * start again from 10 and 1.
     */
    var assetsSortKey by nj.c_2.a(lj.a_2.b(this, "assets_sort_key_v3.1.0"), 10)
    var assetsSortType by nj.c_2.a(lj.a_2.b(this, "assets_sort_type_v3.1.0"), 1)
    var isGuideDisplayed by nj.c_2.a(lj.a_2.a(this, "is_guide_display"), false)
    var eventLogLevel by nj.c_2.a(lj.a_2.b(this, "event_log_level"), 3)
    var isUserCountSent by nj.c_2.a(lj.a_2.a(this, "is_user_count_sent"), false)
    /**
     * Set-valued entries start out empty until something is added.
     */
    var pollEvents by nj.c_2.a(lj.a_2.e(this, "poll_events"), emptySet<String>())
    var otpEncryptedKey by nj.c_2.a(lj.a_2.d(this, "otp_encrypted_key"), "")
    var otpUsers by nj.c_2.a(lj.a_2.e(this, "otp_users"), emptySet<String>())
    var initialBidNotifications by nj.c_2.a(lj.a_2.e(this, "ipo_notifications"), emptySet<String>())
    var initialBidAlertNotifications by nj.c_2.a(
        lj.a_2.e(this, "initial_bid_alert_notifications"), emptySet<String>()
    )
    var loginHeaderClientId by nj.c_2.a(lj.a_2.d(this, "login_header_client_id"), "")
    var moveToBackgroundTime by nj.c_2.a(lj.a_2.c(this, "move_to_background_time"), 0L)
}
