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
import repository.containsKey
import serialization.ItemSerializer
import app.settings2.SettingsStore

object TradingSettings {

    @JvmField
    var lastInstrument: String? = null

    fun getInstrumentSortDivider(): Int {
        // Adds one to the stored or default divider, so an instrument list with no saved divider
        // yields 11.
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

    fun setPageIndex(index: Int) {
        SettingsStore.instance.setOrderListGuide(index)
    }

    fun getPageIndex(): Int {
        return SettingsStore.instance.getOrderListGuide()
    }

    fun setPageSize(index: Int) {
        SettingsStore.instance.setMarketWatchListGuide(index)
    }

    fun getPageSize(): Int {
        return SettingsStore.instance.getMarketWatchListGuide()
    }

    fun setLastRefreshTime(time: Long) {
        SettingsStore.instance.setMoveToBackgroundTime(time)
    }

    fun getLastRefreshTime(): Long {
        return SettingsStore.instance.getMoveToBackgroundTime()
    }

    fun setLastLanguage(value: String) {
        SettingsStore.instance.setOtpEncryptedKey(value)
    }

    fun getNetworkType(): Int {
        return SettingsStore.instance.getLastStableVersionCode()
    }

    fun setAutoRefreshEnabled(enabled: Boolean) {
        SettingsStore.instance.setCalcByLastPrice(enabled)
    }

    fun isAutoRefreshEnabled(): Boolean {
        return SettingsStore.instance.getCalcByLastPrice()
    }

    fun setSoundEnabled(enabled: Boolean) {
        SettingsStore.instance.setCalcByTotalNumberOfShares(enabled)
    }

    fun isSoundEnabled(): Boolean {
        return SettingsStore.instance.getCalcByTotalNumberOfShares()
    }

    fun setVibrationEnabled(enabled: Boolean) {
        SettingsStore.instance.setGuideDisplayed(enabled)
    }

    fun isVibrationEnabled(): Boolean {
        return SettingsStore.instance.getGuideDisplayed()
    }

    fun setCompactModeEnabled(enabled: Boolean) {
        SettingsStore.instance.setUserCountSent(enabled)
    }

    fun isCompactModeEnabled(): Boolean {
        return SettingsStore.instance.getUserCountSent()
    }

    fun setViewMode(mode: Int) {
        SettingsStore.instance.setAppLaunchCountForDisplayRating(mode)
    }

    fun getViewMode(): Int {
        return SettingsStore.instance.getAppLaunchCountForDisplayRating()
    }

    fun setSortMode(mode: Int) {
        SettingsStore.instance.setAppLaunched(mode)
    }

    fun getSortMode(): Int {
        return SettingsStore.instance.getAppLaunched()
    }

    fun setRefreshInterval(interval: Int) {
        SettingsStore.instance.setAssetsSortKey(interval)
    }

    fun getRefreshInterval(): Int {
        return SettingsStore.instance.getAssetsSortKey()
    }

    fun setSelectedTab(tabIndex: Int) {
        SettingsStore.instance.setAssetsSortType(tabIndex)
    }

    fun setDarkMode(enabled: Boolean) {
        SettingsStore.instance.setHideZeroAssets(enabled)
    }

    fun isFirstRun(): Boolean {
        return SettingsStore.instance.getHideZeroAssets()
    }

    fun setLaunchCount(count: Int) {
        SettingsStore.instance.setInstrumentsVersion(count)
    }

    fun getLaunchCount(): Int {
        return SettingsStore.instance.getInstrumentsVersion()
    }

    fun setActivityCount(count: Int) {
        SettingsStore.instance.setIpoNotificationAlert(count)
    }

    fun setRowHeight(height: Int) {
        SettingsStore.instance.setLastInstalledVersion(height)
    }

    fun setTableMode(mode: Int) {
        SettingsStore.instance.setTableMode(mode)
    }

    fun setFontScale(scale: Int) {
        SettingsStore.instance.setMarketBondListGuide(scale)
    }

    fun setUserName(value: String) {
        SettingsStore.instance.setInstruments(value)
    }

    fun getUserName(): String {
        return SettingsStore.instance.getInstruments()
    }

    fun getRowHeight(): Int {
        return SettingsStore.instance.getLastInstalledVersion()
    }

    fun getFontScale(): Int {
        return SettingsStore.instance.getMarketBondListGuide()
    }

    fun getRowCount(): Int {
        return SettingsStore.instance.getAssetsSortType()
    }

    fun getActivityCount(): Int {
        return SettingsStore.instance.getIpoNotificationAlert()
    }

    /**
     * The key is the name plus "_divider", the same key getDivider reads.
     */
    fun setDivider(name: String, divider: Int) {
        SettingsStore.instance.preferences.edit().putInt("${name}_divider", divider).apply()
    }

    fun getSavedNames(): List<String> {
        return SettingsStore.instance.getInitialBidAlertNotifications().toList().fromJsonList(String::class.java)
    }

    fun getReminders(): List<InitialBid> {
        return SettingsStore.instance.getInitialBidNotifications().toList().fromJsonList(InitialBid::class.java)
    }

    /**
     * The values are stored as a set, so duplicate entries are collapsed and list order is not
     * kept across a save and load.
     */
    fun saveStringList(value: List<String>) {
        SettingsStore.instance.setInitialBidAlertNotifications(value.map { ItemSerializer().toJson(it) }.toSet())
    }

    fun saveReminders(value: List<InitialBid>) {
        // Reminders are also saved as a set of JSON values, so equal entries collapse and the
        // order read back may differ.
        SettingsStore.instance.setInitialBidNotifications(value.map { ItemSerializer().toJson(it) }.toSet())
    }

    // Schedules an alarm 30 minutes before each reminder that is not expired and not yet alerted
    fun scheduleReminderAlarms() {
        // Saved names are read again for each reminder, so a reminder is skipped once its nscId is
        // in that list, even if it would otherwise qualify.
        getReminders().filter { !it.isExpired && !getSavedNames().contains(it.nscId) }.forEach {
            val currentActivity = ActivityProvider.currentActivity()
            val context = currentActivity?.baseContext
            // Reminders without a toMillis are skipped entirely, and do not count toward the
            // permission prompt.
            if (it.toMillis != null) {
                // The notification permission is requested only once
                if (getActivityCount() < 1) {
                    ActivityProvider.currentActivity()?.let { activity ->
                        PermissionHelper.promptNotificationPermission(activity)
                    }
                    setActivityCount(getActivityCount() + 1)
                }

                // The alarm fires 30 minutes before toMillis. Its request code is the reminder's
                // nscIdHashCode, so rescheduling the same reminder targets the same alarm slot. If
                // no activity is current, context is null and nothing is scheduled.
                context?.scheduleActivityAlarm(it.toMillis!! - 30.minutesToMillis(),
                    it.nscIdHashCode, AlarmBroadcast::class.java, bundleOf(
                        "data" to ItemSerializer().toJson(it).toString()
                    ))
            }
        }
    }

    fun saveAlerts(value: List<PollEvent>) {
        SettingsStore.instance.setPollEvents(value.map { ItemSerializer().toJson(it).toString() }.toSet())
    }

    /**
     * Every reminder whose nscId matches is replaced; if none matches, the list is saved back
     * unchanged, and nothing is added.
     */
    fun replaceReminder(initialBid: InitialBid) {
        saveReminders(getReminders().map {
            if (initialBid.nscId == it.nscId) initialBid else it
        })
    }

    /**
     * The incoming list becomes the whole stored list, so stored reminders absent from it are
     * dropped. For matches, the first-session and closed flags are carried over from the stored
     * copy onto the incoming object, which is modified in place.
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
     * Only the first-session flag is set; the closed flag is left as stored.
     */
    fun setAllReminderFlags(value: Boolean) {
        saveReminders(getReminders().map {
            it.setOnFirstSession(value)
            it
        })
    }

    fun getTrades(): List<OtpUser> {
        return SettingsStore.instance.getOtpUsers().toList().fromJsonList(OtpUser::class.java)
    }

    fun saveOtpUsers(value: List<OtpUser>) {
        SettingsStore.instance.setOtpUsers(value.map { ItemSerializer().toJson(it).toString() }.toSet())
    }

    fun setBooleanSetting(name: String, index: Int, value: Boolean) {
        SettingsStore.instance.preferences.edit().putBoolean("${name}_$index", value).apply()
    }

    /**
     * An unset flag reads as true, so every indexed boolean setting starts out on.
     */
    fun getBooleanSetting(name: String, index: Int): Boolean {
        return SettingsStore.instance.preferences.getBoolean("${name}_$index", true)
    }

    fun setIntSetting(name: String, index: Int, value: Int) {
        SettingsStore.instance.preferences.edit().putInt("${name}_$index", value).apply()
    }

    /**
     * Same key scheme as getIndexedInt, so an unset entry also returns its index.
     */
    fun getIntValue(name: String, index: Int): Int {
        return SettingsStore.instance.preferences.getInt("${name}_$index", index)
    }

    fun setIntValue(name: String, index: Int, value: Int) {
        SettingsStore.instance.preferences.edit().putInt("${name}_$index", value).apply()
    }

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
     * With no saved value, a column's order falls back to its own index, so an untouched table
     * keeps its natural column order; for example, index 4 returns 4.
     */
    fun getIndexedInt(name: String, index: Int): Int {
        return SettingsStore.instance.preferences.getInt("${name}_$index", index)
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
     * The stored value wins when present; otherwise the default depends on the name: 10 for the
     * instrument sort list, 5 for landscape assets, 7 for landscape watch and bond tables, 3 for
     * every other name.
     */
    fun getDivider(name: String): Int {
        return SettingsStore.instance.preferences.getInt(
            "${name}_divider", when (name) {
                "instrument_list_sort_v3.3.2" -> 10
                "assets_landscape_table_order_v3.3.0.10" -> 5
                in listOf("market_watch_landscape_table_order", "market_bond_landscape_table_order") -> 7
                else -> 3
            }
        )
    }

    fun setTimestamp(timestamp: Long) {
        SettingsStore.instance.setVersionGuideLastSeenVersion(timestamp)
    }

    fun getTimestamp(): Long {
        return SettingsStore.instance.getVersionGuideLastSeenVersion()
    }

    fun getLastInstrument(): String? {
        return lastInstrument
    }

    fun saveLastSuccessOrder(instrument: StockInfo, order: Order) {
        // The copy is altered so that the decision status set next does not change the caller's
        // order.
        val clonedOrder = order.copy()
        clonedOrder.setDecisionStatus(14)
        SettingsStore.instance.preferences.edit().putString("last_success_order_${instrument.isin}",
            ItemSerializer().toJson(clonedOrder).toString()).apply()

        // Holds only the most recent instrument in memory; it is not persisted and resets to null
        // on process restart.
        lastInstrument = instrument.isin
    }

    fun getLastSuccessOrder(instrument: StockInfo): Order? {
        // Returns null when no order was ever saved for this ISIN, so the empty default on the
        // next line is not reached for a missing key.
        if (SettingsStore.instance.containsKey("last_success_order_${instrument.isin}")) {
            val orderStr = SettingsStore.instance.preferences.getString("last_success_order_${instrument.isin}", "")

            return JsonSupport.fromJson(orderStr!!, Order::class.java)
        }

        return null
    }

    fun getAlerts(): List<PollEvent> {
        return SettingsStore.instance.getPollEvents().toList().fromJsonList(PollEvent::class.java)
    }

    fun setStoredValue(code: String) {
        // An empty code is stored as is and never encrypted, which lets getStoredValue treat empty
        // as unset without decrypting.
        if (code.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SettingsStore.instance.setPinCode(code.encryptForStorage())
        } else {
            SettingsStore.instance.setPinCode(code)
        }
    }

    /**
     * On API 23 and above, an empty stored value is returned as empty; anything else is decrypted.
     * Below that, the value was saved in plain form and is returned unchanged.
     */
    fun getStoredValue(): String {
        val encryptedValue = SettingsStore.instance.getPinCode()
        // This must match the version check in setStoredValue, or a value stored one way would be
        // read back the other.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (encryptedValue.isEmpty()) "" else encryptedValue.decryptFromStore()
        } else {
            encryptedValue
        }
    }

    fun getStoredName(): String {
        return SettingsStore.instance.getOtpEncryptedKey()
    }
}
