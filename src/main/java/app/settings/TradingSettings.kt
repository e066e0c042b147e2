/*
 * Persists the trading app's user settings through SettingsStore, either via its typed properties
 * or via its preferences under keys built in this object, and exposes them as getter and setter
 * pairs. Table column orders are read as "<table>_<index>" and fall back to the index itself,
 * while each table's divider is read as "<table>_divider" with a default chosen in getDivider.
 * Reminders, alerted names, poll events and OTP users are kept as sets of Gson JSON strings, so
 * every change reads the whole list, rebuilds it and writes it back. scheduleReminderAlarms turns
 * the stored reminders into alarms, and the PIN accessors at the end back the showPinPrompt dialog
 * flow.
 */
package app.settings

import android.os.Build
import androidx.core.os.bundleOf
import com.cylaren.trader.controller.helper.extension.decryptFromStore
import com.cylaren.trader.controller.helper.extension.encryptForStorage
import com.cylaren.trader.controller.helper.extension.fromJsonList
import com.cylaren.trader.controller.helper.extension.minutesToMillis
import com.cylaren.trader.controller.helper.extension.scheduleActivityAlarm
import com.cylaren.trader.controller.notification.broadcast.AlarmBroadcast
import app.dto.InitialBid
import app.dto.StockInfo
import app.json.JsonSupport
import app.media.ActivityProvider
import app.media.PermissionHelper
import app.order3.Order
import app.order3.OtpUser
import app.order3.PollEvent
import com.google.gson.Gson
import app.settings2.SettingsStore

/**
 * Singleton object; apart from lastInstrument all state lives in SettingsStore, so calls from any
 * screen see the same values.
 */
object TradingSettings {

    @JvmField
    var lastInstrument: String? = null

    fun getInstrumentSortDivider(): Int {
        // Only this divider is raised by one: with nothing stored getDivider gives 10, so this
        // returns 11, and a stored 4 returns 5.
        return getDivider("instrument_list_sort_v3.3.2") + 1
    }

    fun getMarketWatchTableDivider(): Int {
        return getDivider("market_watch_table_order")
    }

    fun getMarketWatchLandscapeDivider(): Int {
        return getDivider("market_watch_landscape_table_order")
    }

    fun getMarketBondPortraitDivider(): Int {
        return getDivider("market_bond_portrait_table_order")
    }

    fun getMarketBondLandscapeDivider(): Int {
        return getDivider("market_bond_landscape_table_order")
    }

    fun getAssetsPortraitDivider(): Int {
        return getDivider("assets_portrait_table_order_v3.3.0.10")
    }

    fun getAssetsLandscapeDivider(): Int {
        return getDivider("assets_landscape_table_order_v3.3.0.10")
    }

    /**
     * The accessors from here to getInstrumentsCsv forward to SettingsStore properties named
     * differently from the accessors; each pair reads and writes the same property unless noted,
     * so renaming one side alone would split a setting.
     */
    fun setPageIndex(index: Int) {
        SettingsStore.orderListGuide = index
    }

    fun getPageIndex(): Int {
        return SettingsStore.orderListGuide
    }

    fun setMarketWatchSwipeHints(count: Int) {
        SettingsStore.marketWatchListGuide = count
    }

    fun getMarketWatchSwipeHints(): Int {
        return SettingsStore.marketWatchListGuide
    }

    fun setLastRefreshTime(time: Long) {
        SettingsStore.moveToBackgroundTime = time
    }

    fun getLastRefreshTime(): Long {
        return SettingsStore.moveToBackgroundTime
    }

    fun setOtpEncryptedKey(value: String) {
        SettingsStore.otpEncryptedKey = value
    }

    /**
     * Only read here; nothing in this object writes lastStableVersionCode.
     */
    fun getLastStableVersionCode(): Int {
        return SettingsStore.lastStableVersionCode
    }

    fun setCalcByLastPrice(enabled: Boolean) {
        SettingsStore.isCalcByLastPrice = enabled
    }

    fun isCalcByLastPrice(): Boolean {
        return SettingsStore.isCalcByLastPrice
    }

    fun setCalcByTotalShares(enabled: Boolean) {
        SettingsStore.isCalcByTotalNumberOfShares = enabled
    }

    fun isCalcByTotalShares(): Boolean {
        return SettingsStore.isCalcByTotalNumberOfShares
    }

    fun setVibrationEnabled(enabled: Boolean) {
        SettingsStore.isGuideDisplayed = enabled
    }

    fun isVibrationEnabled(): Boolean {
        return SettingsStore.isGuideDisplayed
    }

    fun setCompactModeEnabled(enabled: Boolean) {
        SettingsStore.isUserCountSent = enabled
    }

    fun isCompactModeEnabled(): Boolean {
        return SettingsStore.isUserCountSent
    }

    fun setViewMode(mode: Int) {
        SettingsStore.appLaunchCountForDisplayRating = mode
    }

    fun getViewMode(): Int {
        return SettingsStore.appLaunchCountForDisplayRating
    }

    fun setSortMode(mode: Int) {
        SettingsStore.appLaunched = mode
    }

    fun getSortMode(): Int {
        return SettingsStore.appLaunched
    }

    fun setRefreshInterval(interval: Int) {
        SettingsStore.assetsSortKey = interval
    }

    fun getRefreshInterval(): Int {
        return SettingsStore.assetsSortKey
    }

    /**
     * Writes assetsSortType, the same property getRowCount reads, so getRowCount returns the last
     * tab index set here.
     */
    fun setSelectedTab(tabIndex: Int) {
        SettingsStore.assetsSortType = tabIndex
    }

    fun setHideZeroAssets(enabled: Boolean) {
        SettingsStore.hideZeroAssets = enabled
    }

    fun isHideZeroAssets(): Boolean {
        return SettingsStore.hideZeroAssets
    }

    fun setInstrumentsVersion(version: Int) {
        SettingsStore.instrumentsVersion = version
    }

    fun getInstrumentsVersion(): Int {
        return SettingsStore.instrumentsVersion
    }

    /**
     * Counts how often the notification permission prompt ran; scheduleReminderAlarms prompts only
     * while it is below 1.
     */
    fun setActivityCount(count: Int) {
        SettingsStore.ipoNotificationAlert = count
    }

    fun setRowHeight(height: Int) {
        SettingsStore.lastInstalledVersion = height
    }

    fun setTableMode(mode: Int) {
        SettingsStore.assetListGuide = mode
    }

    fun setBondSwipeHints(count: Int) {
        SettingsStore.marketBondListGuide = count
    }

    fun setInstrumentsCsv(value: String) {
        SettingsStore.instruments = value
    }

    fun getInstrumentsCsv(): String {
        return SettingsStore.instruments
    }

    /**
     * Stored under a literal preferences key; getAuthorizationStep returns 0 when nothing has been
     * saved.
     */
    fun saveAuthorizationStep(step: Int) {
        SettingsStore.preferences.edit().putInt("online_authorization_step", step).apply()
    }

    /** The server's settings text sent with the version check. */
    fun setServerSetting(value: String) {
        SettingsStore.preferences.edit().putString("server_setting", value).apply()
    }

    /** True until the first sign-in on this install has been logged. */
    fun isFirstOpen(): Boolean = SettingsStore.preferences.getBoolean("first_open", true)

    /**
     * Writing false makes isFirstOpen report false from then on, since its default of true applies
     * only while the key is absent.
     */
    fun setFirstOpen(value: Boolean) {
        SettingsStore.preferences.edit().putBoolean("first_open", value).apply()
    }

    fun getAuthorizationStep(): Int {
        return SettingsStore.preferences.getInt("online_authorization_step", 0)
    }

    fun getRowHeight(): Int {
        return SettingsStore.lastInstalledVersion
    }

    fun getBondSwipeHints(): Int {
        return SettingsStore.marketBondListGuide
    }

    fun getRowCount(): Int {
        return SettingsStore.assetsSortType
    }

    fun getActivityCount(): Int {
        return SettingsStore.ipoNotificationAlert
    }

    /**
     * The "_divider" suffix matches getDivider, and a value saved here replaces that method's
     * per-name default.
     */
    fun setDivider(name: String, divider: Int) {
        SettingsStore.preferences.edit().putInt("${name}_divider", divider).apply()
    }

    /**
     * Each set entry is one JSON string written by saveStringList; scheduleReminderAlarms compares
     * these entries with reminder nscIds to skip reminders already handled.
     */
    fun getSavedNames(): List<String> {
        return SettingsStore.initialBidAlertNotifications.toList().fromJsonList(String::class.java)
    }

    fun getReminders(): List<InitialBid> {
        return SettingsStore.initialBidNotifications.toList().fromJsonList(InitialBid::class.java)
    }

    /**
     * A new Gson is built per element; because the result is a set, entries whose JSON is
     * identical collapse into one.
     */
    fun saveStringList(value: List<String>) {
        SettingsStore.initialBidAlertNotifications = value.map { Gson().toJson(it) }.toSet()
    }

    fun saveReminders(value: List<InitialBid>) {
        SettingsStore.initialBidNotifications = value.map { Gson().toJson(it) }.toSet()
    }

    // Schedules an alarm 30 minutes before each reminder that is not expired and not yet alerted
    fun scheduleReminderAlarms() {
        getReminders().filter { !it.isExpired && !getSavedNames().contains(it.nscId) }.forEach {
            // The activity is looked up per reminder; when none is current, context is null and
            // the safe call on scheduleActivityAlarm skips the alarm for that reminder.
            val currentActivity = ActivityProvider.activity
            val context = currentActivity?.baseContext
            // Reminders without toMillis get neither the permission prompt nor an alarm.
            if (it.toMillis != null) {
                // The notification permission is requested only once
                if (getActivityCount() < 1) {
                    ActivityProvider.activity?.let { activity ->
                        PermissionHelper.promptNotificationPermission(activity)
                    }
                    // The stored count is raised right after the prompt attempt, so later
                    // reminders in this loop and later calls skip the prompt.
                    setActivityCount(getActivityCount() + 1)
                }

                // Each alarm uses the reminder's nscIdHashCode as its request code and carries the
                // reminder's JSON under "data" for AlarmBroadcast; the !! follows the null check
                // above.
                context?.scheduleActivityAlarm(it.toMillis!! - 30.minutesToMillis(),
                    it.nscIdHashCode, AlarmBroadcast::class.java, bundleOf(
                        "data" to Gson().toJson(it).toString()
                    ))
            }
        }
    }

    /**
     * Same whole-set JSON storage as the reminders; getAlerts reads it back.
     */
    fun saveAlerts(value: List<PollEvent>) {
        SettingsStore.pollEvents = value.map { Gson().toJson(it).toString() }.toSet()
    }

    /**
     * Every stored reminder whose nscId matches is replaced; if none matches, the list is saved
     * unchanged and initialBid is not added.
     */
    fun replaceReminder(initialBid: InitialBid) {
        saveReminders(getReminders().map {
            if (initialBid.nscId == it.nscId) initialBid else it
        })
    }

    /**
     * The incoming list replaces the stored one, so stored reminders missing from notifications
     * are dropped. For each incoming reminder with a stored match, the first match's
     * isOnFirstSession and isClosed are copied onto the incoming object, which is changed in
     * place. Example: stored A closed, incoming A and B, so saved A stays closed and B keeps its
     * own flags.
     */
    fun mergeReminderFlags(notifications: List<InitialBid>) {
        val reminders = getReminders()
        saveReminders(notifications.map { n ->
            reminders.find { it.nscId == n.nscId }?.let {
                n.apply {
                    setOnFirstSession(it.isOnFirstSession)
                    setClosed(it.isClosed)
                }
            } ?: n
        })
    }

    /**
     * Only the first-session flag is set on every stored reminder; isClosed stays as stored.
     */
    fun setAllReminderFlags(value: Boolean) {
        saveReminders(getReminders().map {
            it.setOnFirstSession(value)
            it
        })
    }

    fun getOtpUsers(): List<OtpUser> {
        return SettingsStore.otpUsers.toList().fromJsonList(OtpUser::class.java)
    }

    /**
     * OTP users follow the same JSON-set storage; getOtpUsers decodes them.
     */
    fun saveOtpUsers(value: List<OtpUser>) {
        SettingsStore.otpUsers = value.map { Gson().toJson(it).toString() }.toSet()
    }

    /**
     * Key is "<name>_<index>"; unset booleans read as true in getBooleanSetting.
     */
    fun setBooleanSetting(name: String, index: Int, value: Boolean) {
        SettingsStore.preferences.edit().putBoolean("${name}_$index", value).apply()
    }

    fun getBooleanSetting(name: String, index: Int): Boolean {
        return SettingsStore.preferences.getBoolean("${name}_$index", true)
    }

    /**
     * Writes the same key as setIntValue and the key read by getIntValue and getIndexedInt, so
     * either setter changes what those getters return.
     */
    fun setIntSetting(name: String, index: Int, value: Int) {
        SettingsStore.preferences.edit().putInt("${name}_$index", value).apply()
    }

    /**
     * Default is the index, so an unset column at position 2 reads 2.
     */
    fun getIntValue(name: String, index: Int): Int {
        return SettingsStore.preferences.getInt("${name}_$index", index)
    }

    fun setIntValue(name: String, index: Int, value: Int) {
        SettingsStore.preferences.edit().putInt("${name}_$index", value).apply()
    }

    /**
     * Picks the landscape or portrait table key for the same column index.
     */
    fun getBondTableOrder(index: Int, isLandscape: Boolean): Int {
        return if (isLandscape) getBondLandscapeOrder(index) else getBondPortraitOrder(index)
    }

    fun getWatchOrder(index: Int, landscape: Boolean): Int {
        return if (landscape) getWatchLandscapeOrder(index) else getWatchTableOrder(index)
    }

    fun getWatchTableOrder(index: Int): Int {
        return getIndexedInt("market_watch_table_order", index)
    }

    fun getWatchLandscapeOrder(index: Int): Int {
        return getIndexedInt("market_watch_landscape_table_order", index)
    }

    fun getAssetsPortraitOrder(index: Int): Int {
        return getIndexedInt("assets_portrait_table_order_v3.3.0.10", index)
    }

    fun getAssetsLandscapeOrder(index: Int): Int {
        return getIndexedInt("assets_landscape_table_order_v3.3.0.10", index)
    }

    fun getBondLandscapeOrder(index: Int): Int {
        return getIndexedInt("market_bond_landscape_table_order", index)
    }

    fun getBondPortraitOrder(index: Int): Int {
        return getIndexedInt("market_bond_portrait_table_order", index)
    }

    /**
     * Shared by all table-order getters; unsaved orders read as the identity mapping, e.g. index 4
     * returns 4 until setIntValue stores another column there.
     */
    fun getIndexedInt(name: String, index: Int): Int {
        return SettingsStore.preferences.getInt("${name}_$index", index)
    }

    fun getWatchDivider(landscape: Boolean): Int {
        return if (landscape) getMarketWatchLandscapeDivider() else getMarketWatchTableDivider()
    }

    fun getBondDivider(landscape: Boolean): Int {
        return if (landscape) getMarketBondLandscapeDivider() else getMarketBondPortraitDivider()
    }

    fun getAssetsOrder(index: Int, landscape: Boolean): Int {
        return if (landscape) getAssetsLandscapeOrder(index) else getAssetsPortraitOrder(index)
    }

    fun getAssetsDivider(landscape: Boolean): Int {
        return if (landscape) getAssetsLandscapeDivider() else getAssetsPortraitDivider()
    }

    /**
     * Defaults by table: 10 for the instrument list, 5 for landscape assets, 7 for the landscape
     * watch and bond tables, 3 for every other name including the portrait tables; a value saved
     * with setDivider overrides these.
     */
    fun getDivider(name: String): Int {
        return SettingsStore.preferences.getInt(
            "${name}_divider", when (name) {
                "instrument_list_sort_v3.3.2" -> 10
                "assets_landscape_table_order_v3.3.0.10" -> 5
                in listOf("market_watch_landscape_table_order", "market_bond_landscape_table_order") -> 7
                else -> 3
            }
        )
    }

    /**
     * Stored in versionGuideLastSeenVersion; getTimestamp returns it.
     */
    fun setTimestamp(timestamp: Long) {
        SettingsStore.versionGuideLastSeenVersion = timestamp
    }

    fun getTimestamp(): Long {
        return SettingsStore.versionGuideLastSeenVersion
    }

    fun getLastInstrument(): String? {
        return lastInstrument
    }

    /**
     * The saved JSON carries decisionStatus STATE_LOCAL_DRAFT, set on the result of order.copy(),
     * with one entry per instrument isin, so a later save for the same instrument overwrites the
     * earlier one.
     */
    fun saveLastSuccessOrder(instrument: StockInfo, order: Order) {
        val clonedOrder = order.copy()
        clonedOrder.decisionStatus = Order.STATE_LOCAL_DRAFT
        SettingsStore.preferences.edit().putString("last_success_order_${instrument.isin}",
            Gson().toJson(clonedOrder).toString()).apply()

        // Updated only after the write; this value is not persisted.
        lastInstrument = instrument.isin
    }

    fun getLastSuccessOrder(instrument: StockInfo): Order? {
        // Checking contains first makes null mean no order was ever saved for this isin; otherwise
        // the stored JSON is parsed by JsonSupport.
        if (SettingsStore.preferences.contains("last_success_order_${instrument.isin}")) {
            val orderStr = SettingsStore.preferences.getString("last_success_order_${instrument.isin}", "")

            return JsonSupport.fromJson(orderStr!!, Order::class.java)
        }

        return null
    }

    fun getAlerts(): List<PollEvent> {
        return SettingsStore.pollEvents.toList().fromJsonList(PollEvent::class.java)
    }

    fun setStoredValue(code: String) {
        // Empty codes, and any code on devices below API 23, are stored as given; only a non-empty
        // code on API 23 or later is passed through encryptForStorage.
        if (code.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SettingsStore.pinCode = code.encryptForStorage()
        } else {
            SettingsStore.pinCode = code
        }
    }

    fun getStoredValue(): String {
        val encryptedValue = SettingsStore.pinCode
        // On API 23 or later an empty stored value returns "" without decryption, matching
        // setStoredValue's plain write of an empty code; below API 23 the stored text is returned
        // as is.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (encryptedValue.isEmpty()) "" else encryptedValue.decryptFromStore()
        } else {
            encryptedValue
        }
    }

    fun getOtpEncryptedKey(): String {
        return SettingsStore.otpEncryptedKey
    }
}

/**
 * Sets the four-digit PIN of the code generator: a stored PIN is asked for first, then the new one
 * is stored and [callback] runs.
 */
fun app.media.DialogHelper.showPinPrompt(activity: android.app.Activity, callback: (() -> Unit)?) {
    // Shared by both branches; the entered pin is stored through setStoredValue before callback
    // runs.
    val askNew = {
        showSimplePinDialog(activity, com.cylaren.asatrader.R.string.pin_prompt_new_title, com.cylaren.asatrader.R.string.pin_prompt_new_description) { pin ->
            TradingSettings.setStoredValue(pin)
            callback?.invoke()
        }
    }
    val stored = TradingSettings.getStoredValue()
    // With no stored PIN the old-PIN step is skipped; otherwise showPinDialog receives the stored
    // value and an error message, and askNew runs from its completion lambda.
    if (stored.isEmpty()) askNew()
    else showPinDialog(activity, com.cylaren.asatrader.R.string.pin_prompt_new_title, com.cylaren.asatrader.R.string.change_pin_enter_old_pin,
        stored, com.cylaren.asatrader.R.string.change_pin_enter_old_pin_error) { askNew() }
}
