/*
 * Runs the main screen: a bottom bar swaps four tab fragments into one frame, and a fresh launch
 * picks the start tab, fetches unread messages, checks Sejam status and may show a one-time
 * announcement. onCreate calls initFromState first, so the bar's listener exists before
 * readIntentExtras or the default path selects a tab through selectBottomTab, which ends in
 * handleTabSelected and createTabFragment. The fields selectedTabId, currentFragment, filter and
 * messages are shared by these steps, and the badge is refreshed by updateBadge after each read
 * and on resume. Leaving needs two back presses within 2000 ms and logs the user out.
 */
package com.cylaren.trader.controller.home

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.context.ViewIds
import app.data.repository.CustomerRepository
import app.data.repository.ErrorLogger
import app.data.repository.MessageRepository
import app.dto.BrokerVerificationStatus
import app.dto.Notification
import app.dto.VersionContent
import app.login2.ProfileFragment
import app.marketwatch.MarketWatchFragment
import app.media.ActivityProvider
import app.media.AlertManager
import app.media.DateUtils
import app.media.DialogHelper
import app.orders.ui.OrderTabsFragment
import app.portfolio.assets.AssetsFragment
import app.settings.TradingSettings
import app.settings3.AppSettings
import app.ui.AnalyticsLogger
import core.ResultHandler
import app.ui.AnalyticsTracker
import agreement.AgreementStateRepository
import velbevex.VelbeVexRepository as TypicalMessageManager
import notification.repository.InstanceNotificationRepository
import app.version.VersionDetailFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.convertDateString
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.htmlToLinkedText
import com.cylaren.trader.controller.helper.extension.setGravity as setDialogGravity
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.notification.InitialBidPage
import com.cylaren.trader.controller.sejam.SejamPage
import com.cylaren.trader.controller.user.LoginPage
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import activity.BaseActivity
import user.UserRepository
import guide.api.GuideRepository
import app.data.repository.TimedRequestFlow
import util.ViewUtils
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

/**
 * Activity results are passed on to handleActivityResult from ResultHandler.
 */
class HomePage : BaseActivity(), ResultHandler {
    /**
     * The getter builds a new AppSettings on every access, so no instance is kept between calls.
     */
    val appSettings  get() =AppSettings()
    /**
     * A current fragment that implements this and returns false blocks onBackPressed entirely, so
     * neither the toast nor the exit runs.
     */
    interface ActivityOnBackPress { fun allowBackNavigation(): Boolean }
    /**
     * While true, handleTabSelected returns false for every tap, so the tab shown does not change.
     */
    var tabLocked = false
    /**
     * Read from the "filter" extra and handed to OrderTabsFragment as its "filter" argument each
     * time that tab is created.
     */
    var filter = 0
    /**
     * Starts at 0, which matches no menu item, so the first selection always builds a fragment.
     */
    private var selectedTabId: Int = 0
    var currentFragment: Fragment? = null
        private set
    private var lastBackPressTime: Long = 0
    private var badge: Badge? = null
    private var viewCache: MutableMap<Int, View?> = mutableMapOf()
    /**
     * getOrPut treats a stored null as missing, so an id whose lookup failed is looked up again on
     * the next call.
     */
    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }
    /**
     * Filled by loadMessages and shown one dialog at a time, starting from index 0.
     */
    private var messages: List < Notification > = emptyList()

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_home)
        ActivityProvider.setCurrentActivity(this)
        // True when there are no extras or they lack "filter"; in that case the unread state is
        // cleared.
        val fromPush = intent.extras?.containsKey("filter") != true
        if (fromPush) MessageRepository.clearUnread()
        initFromState(savedInstanceState)
        val restored = readIntentExtras(savedInstanceState)
        // The default tab is only chosen on a fresh launch whose extras did not pick one; e.g.
        // start page 0 becomes index 1, the market watch tab.
        if (!restored && savedInstanceState == null) {
            selectBottomTab(appSettings.getDefaultStartPage() + 1)
            AnalyticsTracker.showPullDialog()
            loadAnnouncements()
        }
        // A non-empty "isin" extra opens InitialBidPage with that value after 1000 ms, on top of
        // whichever tab was selected.
        if ((intent.extras?.getString("isin") ?: "").isNotEmpty()) {
            android.os.Handler().postDelayed({ startActivity(createIntent(InitialBidPage::class.java, bundleOf("isin" to intent.extras!!.getString("isin")))) }, 1000)
        }
        val settings = TradingSettings

        // Only the first four digits of the stored number are compared with this build's number
        if (settings.getPageIndex().toString().take(4) != "3670073".take(4))
            // With equal prefixes, a sort mode from 0 to 19 sets the view mode one higher (5 gives
            // 6); -1 or 20 leaves it unchanged.
            settings.setViewMode(1) else
                if (!(settings.getSortMode() < 0) && settings.getSortMode() < 20)
                    settings.setViewMode(settings.getSortMode() + 1)
        // Stored after the comparison, so the check above always sees the value written by the
        // previous launch.
        settings.setRowHeight(3670073)
        android.os.Handler().postDelayed({ TradingSettings.scheduleReminderAlarms() }, 1500)
    }

    /**
     * Returns true only when the extras chose the tab, which tells onCreate to skip the default
     * tab and the announcement fetch.
     */
    fun readIntentExtras(savedInstanceState: Bundle?): Boolean {
        if (savedInstanceState != null) return false
        // Only a push ("filter") or a chosen tab ("tabNumber") keeps its tab; other extras, as
        // LoadingPage's "isin", leave onCreate its defaults.
        if (intent.extras?.let { it.containsKey("filter") || it.containsKey("tabNumber") } != true) return false
        return try {
            // A missing "filter" key reads as 0, so a "tabNumber"-only launch opens orders
            // unfiltered.
            filter = intent.extras!!.getInt("filter")
            selectBottomTab(intent.extras!!.getInt("tabNumber", appSettings.getDefaultStartPage() + 1))
            true
        } catch (e: Exception) { false }

    }

    fun loadAnnouncements() {
        // Requests page 1 with 30 items for "android"; failures go to ErrorLogger and nothing is
        // shown.
        TimedRequestFlow { GuideRepository().getVersionGuide("android", 1, 30) }.collect()
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("homePage"))
            .onSuccess { pagination ->
                val items = pagination.list
                if (items.isNotEmpty() != true) return@onSuccess
                // Only the entry whose version number is 3670073 is used; any other entry in the
                // page is ignored.
                val match = items.firstOrNull { it.version?.number == 3670073L }
                val number = match?.version?.number ?: return@onSuccess
                // The shown number is kept as the timestamp, so the popup appears once per
                // matching number and is skipped on later launches.
                if (TradingSettings.getTimestamp() == number) return@onSuccess
                items.firstOrNull { it.version?.number == number }?.let {
                    val popupItems = VersionDetailFragment.buildItems(it)
                    TradingSettings.setTimestamp(number)
                    showPopup(popupItems)
                }
            }
    }

    /**
     * Called on every creation, including restores, since the bar and its listener are needed in
     * every case.
     */
    fun setupBottomNavigation() {
        val nav = findCachedView(ViewIds.bottomNavigation) as BottomNavigationViewEx
        ViewUtils.styleNavigation(nav)
        nav.setOnNavigationItemSelectedListener { handleTabSelected(it) }
        nav.enableAnimation(false); nav.enableShiftingMode(false); nav.enableItemShiftingMode(false)
        // When any reminder is stored, the more item gets the notifications icon and a yellow tint
        // list is applied through index 0.
        if (TradingSettings.getReminders().isNotEmpty()) {
            nav.menu.findItem(R.id.action_more).setIcon(R.drawable.icon_notifications)
            nav.setIconTintList(0, ColorStateList.valueOf(Color.parseColor("#ffcd00")))
        }
    }

    /**
     * The bar and badge are always set up; the message fetch and the Sejam check run only on a
     * fresh start with the override setting off.
     */
    fun initFromState(savedInstanceState: Bundle?) {
        setupBottomNavigation()
        initBadge()
        if (savedInstanceState != null) return
        if (appSettings.isOverrideEnabled()) return
        loadMessages()
        val customer = CustomerRepository
        // The Sejam check needs base data with at least one of the two features; missing base data
        // also returns here.
        if ((customer.getBaseData()?.hasSj01Feature() != true) && (customer.getBaseData()?.hasSj02Feature() != true)) return
        checkSejamStatus()
    }

    /**
     * The badge is drawn from stored state first; the network fetch runs only when no unread count
     * is stored.
     */
    fun loadMessages() {
        updateBadge()
        if (MessageRepository.hasStoredUnreadCount()) return

        InstanceNotificationRepository().getMessages()
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("homePage"))
            .onSuccess { list ->
                updateBadge()
                messages = list
                // Starts the dialog chain; each dialog opens the next one from its own button.
                showMessage(0)
            }
    }

    /**
     * A verified, updated broker needs nothing; the not-updated case opens SejamPage with data
     * false, and every other status opens it with data true.
     */
    fun checkSejamStatus() {
        UserRepository().sejamStatus()
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("homePage"))
            .onSuccess { status ->
                when (status) {
                    BrokerVerificationStatus.SejamVerifiedBrokerNotUpdated -> {
                        startActivity(createIntent(SejamPage:: class.java, bundleOf("data" to false)))

                    }

                    BrokerVerificationStatus.SejamVerifiedBrokerUpdated -> null
                    else -> startActivity(createIntent(SejamPage:: class.java, bundleOf("data" to true)))
                }
            }
    }

    /**
     * Reselecting the current item returns true without rebuilding the fragment.
     */
    private fun handleTabSelected(item: MenuItem): Boolean {
        if (tabLocked) return false
        if (selectedTabId != item.itemId) {
            selectedTabId = item.itemId; trackTabTapped(item.itemId)

            val transaction = supportFragmentManager.beginTransaction()
            // An unknown id yields null, so the empty transaction commits and currentFragment
            // becomes null while the old fragment stays in the frame.
            currentFragment =  createTabFragment(item.itemId)
            currentFragment?.let { transaction.replace(R.id.mainFrameLayout, it) }
            transaction.commit()
        }
        return true
    }

    fun initBadge() {
        // Built once and bound to the view of item 0, the first tab, at its top-start corner.
        if (badge == null) badge = QBadgeView(this).setBadgeGravity(Gravity.START or Gravity.TOP).setGravityOffset(18f, 2f, true)
            .bindTarget((findCachedView(ViewIds.bottomNavigation) as BottomNavigationViewEx).getBottomNavigationItemView(0))
    }

    /**
     * Maps 1 to 4 onto the menu items; any other index passes id 0, which matches no item.
     */
    fun selectBottomTab(index: Int) {
        val id = when (index) {
            1 -> R.id.action_market_watch
            2 -> R.id.action_orders
            3 -> R.id.action_assets
            4 -> R.id.action_more
            else -> 0
        }
        (findCachedView(ViewIds.bottomNavigation) as BottomNavigationViewEx).setSelectedItemId(id)
    }

    /**
     * Each call builds a new fragment, so a tab's state is not kept when the user switches away
     * and back.
     */
    fun createTabFragment(itemId: Int): Fragment? {
        return when (itemId) {
            R.id.action_orders -> OrderTabsFragment().apply { arguments = bundleOf("filter" to filter)  }
            R.id.action_market_watch -> MarketWatchFragment()
            R.id.action_assets -> AssetsFragment()
            R.id.action_more -> ProfileFragment()
            else -> null
        }
    }

    private fun showPopup(popup: List<VersionContent>) {
        val dlg = DialogHelper.showLayoutDialog(this, R.layout.dialog_new_popup_message,
            getColorCompat(R.color.dialogVideoPopupBackground))
            // The dialog fills the screen; the read button only dismisses it.
            dlg.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dlg.findViewById<Button>(ViewIds.readButton).setOnClickListener { dlg.dismiss() }
            VersionDetailFragment.setupRecycler(dlg.findViewById<RecyclerView>(ViewIds.recyclerView), popup.toMutableList())
    }

    /**
     * Indexes past the end stop the chain, so an empty list shows nothing.
     */
    private fun showMessage(index: Int) {
        if (index >= messages.size) return
        val msg = messages[index]
        val view = ViewUtils.inflate(this, R.layout.dialog_instance_message)
        val dialog = DialogHelper.showViewDialog(this, view); dialog.setDialogGravity(Gravity.BOTTOM)
        view.findViewById<TextView>(ViewIds.typeTextView).text = msg.getTypeMessage(this.resources)
        view.findViewById<TextView>(ViewIds.titleTextView).text = msg.title
        view.findViewById<TextView>(ViewIds.dateTextView).text = msg.entryDate.convertDateString()
        view.findViewById<TextView>(ViewIds.bodyTextView).text =
            msg.body.htmlToLinkedText(1)?.trim() ?: ""
        view.findViewById<TextView>(ViewIds.bodyTextView).movementMethod = LinkMovementMethod()
        // The last message shows close; others show a page count, e.g. index 0 of 3 passes 1 and
        // 3.
        view.findViewById<Button>(ViewIds.actionButton).text = if (index == messages.lastIndex) getString(R.string.close)
        else getString(R.string.next_with_page_count, index + 1, messages.size)
        // A must-see message keeps the button off until its switch is checked; for others the
        // switch is hidden and the button starts on.
        view.findViewById<Button>(ViewIds.actionButton).isEnabled = !msg.mustSeen
        view.findViewById<SwitchCompat>(ViewIds.readSwitch).setVisibilityState(msg.mustSeen)
        view.findViewById<SwitchCompat>(ViewIds.readSwitch).setOnCheckedChangeListener { v, isChecked ->
            view.findViewById<Button>(ViewIds.actionButton).isEnabled = isChecked
        }
        view.findViewById<Button>(ViewIds.actionButton).setOnClickListener {
            dialog.dismiss()
            MessageRepository.markAsRead( msg.notificationId).runOn(lifecycleScope, this).addHandler(ErrorLogger("messageDB"))
            // The semicolon ends the if, so updateBadge runs after every click, including on the
            // last message.
            if (index != messages.size - 1) showMessage(index + 1); updateBadge()
        }
    }

    /** Shows or hides the bottom tab bar, e.g. while the portfolio report fills the screen. */
    fun setHomeChromeVisible(visible: Boolean) = findCachedView(ViewIds.bottomNavigation)?.setVisibilityState(visible)

    /**
     * "!" is shown when any of the three sources has pending items; otherwise the text is set to
     * null.
     */
    fun updateBadge() {
        val showDot = MessageRepository.isUnreadCountPositive() ||
                AgreementStateRepository.hasTitles() ||
                TypicalMessageManager.hasActivated()
        badge?.setBadgeText(if (showDot) "!" else null)
    }

    override fun onResume() {
        // Refreshes the badge each time the screen returns to the front, since other screens may
        // have changed read state.
        super.onResume(); updateBadge()
    }

    fun trackTabTapped(itemId: Int) {
        val source = when (itemId) {
            R.id.action_market_watch -> "watch"
            R.id.action_orders       -> "orders_trades"
            R.id.action_assets       -> "portfolio"
            R.id.action_more         -> "more"
            else -> ""
        }
        AnalyticsLogger.logWithParam("tab_tapped", "source", source)
    }

    override fun onBackPressed() {
        val screen = currentFragment
        if (screen is ActivityOnBackPress && !screen.allowBackNavigation()) return
        // A press more than 2000 ms after the last recorded one only warns and records its time;
        // e.g. presses at 10000 and 11500 exit, 10000 and 12500 warn again.
        if (DateUtils.currentMillis() > lastBackPressTime + 2000) {
            AlertManager.showResToast(this, R.string.exit_button_warning)
            lastBackPressTime = DateUtils.currentMillis()
        } else {
            // The logout runs before super.onBackPressed, which ends the activity.
            LoginPage.logout( this, true, false)
            super.onBackPressed()
        }
    }

    override fun finish() {
        // Clears the market watch selection and the unread state on every finish, whether from
        // back press or elsewhere.
        MarketWatchFragment.resetSelectedMarketWatch()
        MessageRepository.clearUnread()
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(this, requestCode, resultCode, data)
    }
}
