/*
 * Shows one instrument in a tabbed screen, loads its data by ISIN, and lets the user trade it, add
 * it to a market watch, or move to neighbouring instruments. onCreate reads the intent extras to
 * choose the instrument, plus a list and index when opened from a list or sector. setupContent
 * then wires the action bar, the buy and sell buttons and the bottom picker. A successful load
 * goes through displayInstrument, which shows the tab fragment, restarts the timers and moves the
 * push subscription to the new instrument. Tab state lives in savedTabPosition, a tab to restore
 * or -1, and shownTab, the tab whose fragment is showing. onTabChanged re-arms itself on each
 * layout to catch tab switches; finish unsubscribes the instrument and onDestroy cancels both
 * timers.
 */
package com.cylaren.trader.controller.instrument

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.order.add.AddOrderPage
import com.cylaren.trader.controller.order.offline.AddOfflineOrderPage
import com.cylaren.trader.controller.search.SearchPage
import com.cylaren.trader.controller.settings.ColumnSettingsPage
import app.ui.AnalyticsLogger
import app.media.DialogHelper
import app.marketwatch.showMarketWatchPicker
import app.ui.RepeatingTask
import app.ui.AnalyticsTracker
import app.data.repository.CustomerRepository
import app.data.repository.ErrorLogger
import app.dto.AddInstrumentToMarketQuery
import app.dto.StockInfo as InstrumentDto
import app.dto.TradeVolumeDto
import co.belnetro.helper.ui.fragment.BaseFragment
import info.InstrumentDetailRepository
import kotlinx.android.synthetic.main.activity_instrument.*
import app.order3.SortableItem
import app.order.OrderRepository
import widget.picker.ScrollPicker
import com.cylaren.trader.controller.instrument.`interface`.UrlProvider
import app.order2.PushManager
import app.data.instrument.InstrumentRepository
import app.instrument.detail.InstrumentDetailFragment
import app.instrument.detail.InstrumentOrdersFragment
import app.instrument.detail.TradingViewFragment
import util.ViewUtils
import app.media.DateUtils
import util.MarketWatchManager
import app.media.ActivityProvider
import java.util.Calendar

/**
 * Implements UrlProvider by returning the current instrument's trading view URL, so it always
 * follows the latest value of instrument.
 */
class InstrumentPage : BaseActivity(), UrlProvider {
    /**
     * Index of the current instrument in instruments. It is set from the intent and from the
     * bottom picker.
     */
    private var selectedPosition: Int = 0
    /**
     * Size of orderIds at the last reset. The new-order badge shows how many ids were added since
     * then.
     */
    private var newOrderBaseCount = 0
    /**
     * Besides repeating refreshOrderCount, its timestamp marks the last run, so only orders
     * updated after it are counted.
     */
    private var refreshTimer: RepeatingTask? = null
    private var detailsTimer: RepeatingTask? = null
    /**
     * Instrument the push subscription currently follows. It is null after removeFromRecent.
     */
    private var lastInstrument: InstrumentDto? = null
    private lateinit var actionBarSearchButton: View
    private lateinit var actionBarChangeOrderButton: View
    private lateinit var actionBarAddButton: View
    private lateinit var actionBarFullscreenButton: View
    private var instrumentDetailFragment: InstrumentDetailFragment? = null
    private var ordersTradesFragment: InstrumentOrdersFragment? = null
    /**
     * First set from the loaded instrument's tradeSummary, then replaced by each detail poll.
     */
    var instrumentInfo: TradeVolumeDto? = null

    private var listener: Companion.Listener? = null
    fun setListener(listener: Companion.Listener?) { this.listener = listener }
    /**
     * Handed to a new orders fragment each time tab 1 is shown.
     */
    var pendingFilter = 0
    /**
     * Tab to select on the next showTabFragment, or -1 for none. setupContent seeds it with 2, so
     * the first load opens tab 2.
     */
    private var savedTabPosition = -1
    /**
     * Tab whose fragment was last put in the frame. It is -1 before the first one.
     */
    private var shownTab = -1
    override fun getUrl(): String? {
        return instrument.getTradingViewUrl()
    }

    private fun trackBuySellClick() {
        val tabPosition = tabLayout.selectedTabPosition
        // Maps the open tab to an analytics source; any other position logs an empty source.
        val source = when (tabPosition) {
            0 -> "technical"
            1 -> "orders_trades"
            2 -> "instrument_detail"
            else -> ""
        }
        AnalyticsLogger.logWithParam("buy_sell_button_clicked", "source", source)
    }

    private var instruments = emptyList<InstrumentDto>()

    private fun setCurrentInstrument(instrument: InstrumentDto, force: Boolean) {
        // Unless forced, a repeat of the same ISIN returns early and does not resubscribe.
        // subscribe receives the previous instrument alongside the new one.
        if (instrument.isin == lastInstrument?.isin && !force) return
        PushManager.subscribe("instrumentPage", instrument, lastInstrument)
        lastInstrument = instrument
    }


    private fun showTabFragment() {
        // Restores a pending tab once and clears it, so later calls follow the user's own
        // selection.
        if (savedTabPosition != -1) {
            tabLayout.getTabAt(savedTabPosition)?.select()
            savedTabPosition = -1
        }
        // Recorded before the fragment is built, so onTabChanged treats this tab as already shown
        // and does not rebuild it.
        shownTab = tabLayout.selectedTabPosition

        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        var fragment: BaseFragment
        // Each call builds a fresh fragment. The orders and detail fragments are also kept in
        // fields.
        when (tabLayout.selectedTabPosition) {
            0 -> fragment = TradingViewFragment()

            1 -> {
                val fragment2 = InstrumentOrdersFragment()
                fragment2.setFilterType(pendingFilter)
                ordersTradesFragment = fragment2
                fragment = fragment2
            }

            2 -> {
                val fragment3 = InstrumentDetailFragment()
                instrumentDetailFragment = fragment3
                fragment = fragment3
            }

            else -> fragment = BaseFragment()
        }

        // Replace drops whatever fragment the previous tab left in the frame.
        transaction.replace(R.id.frameLayout, fragment)
        transaction.commit()
        // Only tabs 0 and 1 log an opening event.
        when (tabLayout.selectedTabPosition) {
            0 -> {
                AnalyticsLogger
                    .logWithParam(
                        "technical_page_opened",
                        "source",
                        "instrument_detail"
                    )
            }

            1 -> {
                AnalyticsLogger
                    .logWithParam(
                        "order_trades_page_opened",
                        "source",
                        "instrument_detail"
                    )
            }
        }
        // Once the tab layout is laid out, onTabChanged shows the fragment again only if another
        // tab was selected meanwhile (else it waits for the next layout); the button visibility
        // ends up matching the selected tab.
        ViewUtils.whenLaidOut(tabLayout) { onTabChanged() }
    }

    /**
     * With ignoreCache false, both the content and retry layouts are hidden until the request
     * ends. A reload with ignoreCache true keeps the current content on screen while it refreshes.
     */
    private fun loadInstrument(ignoreCache: Boolean = false) {
        if (!ignoreCache) {
            mainLayout.visibility = View.GONE
            retryLayout.visibility = View.GONE
        }

        // Shows the name already known at once, before the request returns.
        if (!TextUtils.isEmpty(instrument.name)) {
            findViewById<android.widget.TextView>(R.id.actionBarTitleTextView).text = instrument.name
        }
        // Fetches by the current ISIN. A null result is handled like a failure and shows the retry
        // layout.
        InstrumentRepository().getInstrument(instrument.isin)
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("instrumentPage"))
            .onSuccess { if (it != null) displayInstrument(it, ignoreCache) else showError() }
            .onResult { showError() }
        // Retry always uses the default ignoreCache false, so the screen blanks until the reload
        // finishes.
        retryButton.setOnClickListener { loadInstrument() }
    }

    private fun removeFromRecent() {
        lastInstrument?.let {
            PushManager.unsubscribeInstrument("instrumentPage", it)
            lastInstrument = null
        }
    }

    private fun showError() {
        mainLayout.visibility = View.GONE
        retryLayout.visibility = View.VISIBLE
    }

    private fun displayInstrument(instrument: InstrumentDto, ignoreCache: Boolean) {
        // Replaces the instrument with the fetched one, so later calls use its full fields.
        this.instrument = instrument
        instrumentInfo = instrument.tradeSummary;
        mainLayout.visibility = View.VISIBLE
        // Keeps the current tab for showTabFragment unless a tab is already pending.
        if (savedTabPosition == -1) savedTabPosition = tabLayout.selectedTabPosition
        // A cache-ignoring reload on tab 0 keeps the existing chart fragment. Every other case
        // rebuilds the tab fragment.
        if (!ignoreCache || tabLayout.selectedTabPosition != 0) showTabFragment()
        this.startTimers()
        findViewById<android.widget.TextView>(R.id.actionBarTitleTextView).text = this.instrument.name
        // Not forced, so the subscription moves only when the ISIN differs from the last one.
        setCurrentInstrument(this.instrument, false)
    }

    private fun addToMarketWatch(marketWatchId: Int, instrument: InstrumentDto) {
        marketWatchRepository.addInstrumentToMarketWatch(
            AddInstrumentToMarketQuery(
                instrument.instrumentId,
                marketWatchId
            )
        )
            .addHandler(ErrorLogger("instrumentPage"))
            .runOn(lifecycleScope, this)
            .onSuccess {
                // On success the shared market watch is refreshed before the confirmation message
                // is shown.
                MarketWatchManager.refreshMarketWatch()
                this.showMessageRes(R.string.instrument_added_to_market_watch)
            }
    }

    /**
     * Unsubscribing here means every path through finish drops the push subscription, including
     * the search button and request code 3.
     */
    override fun finish() {
        removeFromRecent()
        super.finish()
    }

    /**
     * Polled by detailsTimer. Each success replaces instrumentInfo and stamps it with the current
     * time.
     */
    private fun loadInstrumentDetails() {
        instrumentDetailRepository.loadDetail(instrument.isin)
            .addHandler(ErrorLogger("instrumentPage"))
            .runOn(lifecycleScope, this)
            .onSuccess { instrumentDetailInfoDto: TradeVolumeDto ->
                instrumentInfo = instrumentDetailInfoDto
                instrumentInfo?.updateTime = DateUtils.currentMillis()
            }
    }

    private fun openOfflineOrder(type: Int) {
        // The type is the side passed by the buttons: 1 from buy, 2 from sell. Market and security
        // ids travel as strings.
        val builder = BundleBuilder()
            .putString("instrument", instrument.isin)
            .putInt("orderSide", type)
            .putString("marketId", instrument.market.toString())
            .putString("securityId", instrument.securityId.toString())


        startActivityWithBundle(
            AddOfflineOrderPage::class.java,
            builder
        )
    }

    /**
     * Opens the online order page for the current ISIN, with "instrument" as the source.
     */
    private fun openAddOrder(transactionSide: Int) {
        startActivityWithBundle(
            AddOrderPage::class.java,
            BundleBuilder()
                .putString("from", "instrument")
                .putString("instrument", instrument.isin)
                .putInt("orderSide", transactionSide)
        )
    }

    /**
     * Decision ids of live orders. startTimers seeds it and refreshOrderCount grows it; as a set
     * it counts a repeated id only once.
     */
    private val orderIds = HashSet<Long>()

    /**
     * Starts empty and is replaced by readIntentExtras, the picker and displayInstrument.
     */
    var instrument: InstrumentDto = InstrumentDto()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK for request code 3 closes this page too.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Runs before setContentView, so the WebView setup happens before any layout is inflated.
        initWebView()
        setContentView(R.layout.activity_instrument)
        // Without a usable instrument the page closes before any view is wired.
        if (!readIntentExtras()) {
            finish()
            return
        }
        setupContent()
        // Logged only on a fresh start, not when recreated from saved state.
        if (savedInstanceState == null) {
            AnalyticsLogger
                .logWithParam("page_opened", "source", "instrument_detail")
            AnalyticsTracker.completeEvent("instrument")
        }
    }

    override fun onDestroy() {
        // Cancels both polling tasks so they stop running after the page is gone.
        refreshTimer?.cancel()
        detailsTimer?.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // isActive lives in the companion, so it is shared by all instances of this page.
        isActive = false
    }

    override fun onResume() {
        super.onResume()
        isActive = true
    }

    /**
     * ویوی ناوبری زیر صفحه که امکان تغییر نماد را فراهم می کند هندل می کند
     */
    private fun setupBottomNavigation() {
        // With no instrument list, as for a single ISIN, the picker is skipped and the instrument
        // loads directly. With a list, loading comes only from the picker's selection listener.
        if (instruments.isEmpty()) {
            loadInstrument()
            return
        }
        bottomNavigation.visibility = View.VISIBLE
        // Clears any earlier picker before adding the new one.
        bottomNavigation.removeAllViews()

        val picker = ScrollPicker(
            this,
            ViewUtils.dpToPx(40),
            ViewUtils.screenWidth() / 5,
            5,
            true
        )
        picker.setBackgroundColor(ActivityProvider.getColor2(R.color.instrumentPickerBackground))
        picker.setTextColor(ActivityProvider.getColor2(R.color.pickerText))
        bottomNavigation.addView(picker)

        // Names follow the order of instruments, so a picker index is also an index into
        // instruments.
        picker.setItems(ArrayList<String?>(instruments.map { it.name }))
        // Starts the picker on the instrument chosen from the intent.
        picker.setTargetIndexAndSnap(this.selectedPosition)

        picker.addSelectionListener(object : ScrollPicker.ItemSelectedListener {
            override fun onItemSelected(index: Int) {
                // The selection index is stored first; any exception from the lookup or load is
                // swallowed.
                selectedPosition = index
                try {
                    instrument = instruments[selectedPosition]
                    loadInstrument()
                } catch (e: Exception) {
                }
            }
        })
    }


    /**
     * get data passed to e activity from intent
     *
     * @return true if extras are ok
     */
    private fun readIntentExtras(): Boolean {
        // openType chooses the source: 2 is an ISIN list, 3 is a sector and 1 is a single ISIN.
        // Any other value, or a missing key a branch needs, returns false.
        if (intent.extras == null) return false
        val bundle = intent.extras

        val typeId = bundle!!.getInt("openType")

        if (typeId == 2 && bundle.containsKey("isin_list")) {
            val isins = bundle.getStringArrayList("isin_list") ?: emptyList()
            // ISINs the repository does not know are dropped.
            val list = isins.mapNotNullTo(ArrayList()) { InstrumentRepository.findByIsin(it) }


            // Sorted only when both sort extras are present. sortItem is an index into
            // InstrumentDto.sortKeys.
            if (bundle.containsKey("sortItem") && bundle.containsKey("sortType")) {
                val sortType  = bundle.getInt("sortType")
                val sortKey  = bundle.getInt("sortItem")
                SortableItem.Companion
                    .sort(list,  InstrumentDto.sortKeys[sortKey], sortType)
            }
            // Reversed after any sorting, so the picker runs in the opposite order of the sort.
            list.reverse()

            val isin = bundle.getString("isin")

            this.instruments = list
            // The opening ISIN must be in the final list. If it is not, for example because it was
            // dropped as unknown, the page closes.
            this.selectedPosition = list.indexOfFirst { it.isin == isin }
            if (selectedPosition == -1) return false
            this.instrument = instruments[selectedPosition]
            return true
        }

        if (typeId == 3 && bundle.containsKey("sectorId")) {
            val sectorId = bundle.getInt("sectorId")

            // Takes every repository instrument with the given sectorId, in repository order.
            this.instruments =
                InstrumentRepository.getAll().filter { it.sectorId == sectorId }.toList()
            val isin = bundle.getString("isin")
            this.selectedPosition = instruments.indexOfFirst { it.isin == isin }
            if (selectedPosition == -1) return false
            this.instrument = instruments[selectedPosition]

            return true
        }
        if (typeId == 1) {
            try {
                // First tries the repository's full record. A missing extra or an unknown ISIN
                // throws and falls through.
                this.instrument =
                    InstrumentRepository.findByIsin(bundle.getString("isin")!!)!!
                return true
            } catch (ignore: Exception) {
            }

            try {
                // Fallback to an empty instrument with only the ISIN set, which loadInstrument
                // then fills. It fails only when the isin extra is missing.
                this.instrument = InstrumentDto()
                this.instrument.isin = bundle.getString("isin")!!
                return true
            } catch (ignore: Exception) {
            }
        }

        return false
    }

    /**
     * An InstrumentRepository instance used here only to add instruments to a market watch.
     */
    private val marketWatchRepository = InstrumentRepository()
    private val instrumentDetailRepository = InstrumentDetailRepository()


    /**
     * Side 1 is buy and 2 is sell. When isTradingClosed reports closed for displayHeight, the
     * first choice opens an offline order and the second an online one; otherwise the online page
     * opens directly.
     */
    private fun setupBuySellButtons() {
        buyOpenButton.setOnClickListener {
            trackBuySellClick()
            if (DialogHelper.isTradingClosed(instrument.displayHeight)) {
                DialogHelper.showOfflineOnlineSelector({
                    openOfflineOrder(1)
                }, {
                    openAddOrder(1)
                })
            } else {
                openAddOrder(1)
            }
        }

        sellOpenButton.setOnClickListener {
            trackBuySellClick()
            if (DialogHelper.isTradingClosed(instrument.displayHeight)) {
                DialogHelper.showOfflineOnlineSelector({
                    openOfflineOrder(2)
                }, {
                    openAddOrder(2)
                })
            } else {
                openAddOrder(2)
            }
        }
    }

    private fun setupActionBar() {
        setActionBarTitle(instrument.name)
        // Search closes this page before opening the search page, so it does not stay in the back
        // stack.
        actionBarSearchButton = addLeftIcon(R.drawable.icon_search_white) {
            finish()
            startActivity2(SearchPage::class.java)
        }
        actionBarChangeOrderButton = addLeftIcon(R.drawable.icon_shuffle_white) {
            // Opens the row order settings for the instrument info rows, with at least 3 rows,
            // starting at index 1, and allowing a reset.
            val builder = BundleBuilder()
                .putString("name", "instrument_list_sort_v3.3.2")
                .putInt("array", R.array.instrument_info_rows)
                .putInt("min", 3)
                .putInt("max", 999)
                .putInt("startIndex", 1)
                .putBoolean("isRow", true)
                .putBoolean("canReset", true)

            startActivityWithBundle(
                ColumnSettingsPage::class.java,
                builder
            )
        }
        actionBarAddButton = addLeftIcon(R.drawable.icon_add_white) {
            // The picked market watch id is passed to addToMarketWatch with the current
            // instrument.
            DialogHelper.showMarketWatchPicker(this, instrument, { addToMarketWatch(it, instrument) })
        }
        // Opens the full-screen technical view for the current ISIN.
        actionBarFullscreenButton = addLeftIcon(R.drawable.icon_fullscreen) {
            startActivity(
                createIntent(TechnicalViewPage::class.java,
                    bundleOf(
                        kotlin.Pair("isin", instrument.isin),
                        kotlin.Pair("from", "instrument_detail")
                    )
                )
            )
        }
        // Hidden until onTabChanged shows it on tab 0.
        actionBarFullscreenButton.visibility = View.GONE
    }

    private fun setupContent() {
        // Makes tab 2 the first tab displayed.
        savedTabPosition = 2
        setupActionBar()
        setupBuySellButtons()
        setupBottomNavigation()

        // On reload the subscription is forced even for the same ISIN. Only a cache-ignoring
        // reload fetches the instrument again.
        connectionLayout.setOnReloadRequestListener { ignoreCache ->
                if (!isFinishing) {
                    setCurrentInstrument(instrument, true)
                    if (ignoreCache) loadInstrument(true)
                }
        }

    }

    /**
     * Runs for each displayed instrument. It takes the current live order ids as the baseline so
     * the badge starts at zero, then replaces both timers, cancelling the old ones first.
     */
    private fun startTimers() {
        orderIds.clear()
        for (order in OrderRepository.getLiveOrdersCache()) {
            orderIds.add(order.decisionId)
        }
        newOrderBaseCount = orderIds.size

        refreshTimer?.cancel()
        refreshTimer = RepeatingTask(Runnable { refreshOrderCount() })

        detailsTimer?.cancel()
        // Details are polled every pollingInterval only for an instrument with tradesQuantity
        // above zero; otherwise no detail timer runs.
        if (instrument.tradesQuantity > 0) {
            detailsTimer = RepeatingTask({ if (!isFinishing) loadInstrumentDetails() }, CustomerRepository.pollingInterval)
        }
    }

    /**
     * Counts pending orders of this instrument with requestType 1 updated since the last run, but
     * not while tab 1 is open. For example, with a base of 4, two new ids make the badge show 2,
     * and an id seen twice still counts once.
     */
    private fun refreshOrderCount() {
        for (order in OrderRepository.getLiveOrdersCache()) {
            if (order != null && order.isPending && order.requestType == 1
                && order.instrumentId == instrument.instrumentId
            ) {
                val updateTime = order.updateTime
                if (updateTime > refreshTimer!!.timestamp &&
                    this.tabLayout.selectedTabPosition != 1
                ) {
                    orderIds.add(order.decisionId)
                }
            }
        }
        if (orderIds.size - newOrderBaseCount > 0) {
            newOrderTextView.text = (orderIds.size - newOrderBaseCount).toString()
            newOrderTextView.visibility = View.VISIBLE
        } else {
            newOrderTextView.visibility = View.GONE
        }
        // Moves the window forward, so each update is counted only once.
        refreshTimer!!.timestamp = DateUtils.currentMillis()
    }

    private fun onTabChanged() {
        // A changed tab is rebuilt by showTabFragment, which also schedules the next check. An
        // unchanged tab just schedules this method for the next layout.
        if (tabLayout.selectedTabPosition != shownTab) showTabFragment() else ViewUtils.whenLaidOut(tabLayout) { onTabChanged() }
        if (this.tabLayout.selectedTabPosition == 1) {
            // Opening tab 1 takes the current ids as the new baseline, which clears the badge.
            newOrderBaseCount = orderIds.size
            newOrderTextView.visibility = View.GONE
        }

        // The row order button shows only on tab 2, and the full-screen button only on tab 0.
        actionBarChangeOrderButton.visibility = if (this.tabLayout.selectedTabPosition != 2)
            View.GONE
        else
            View.VISIBLE
        actionBarFullscreenButton.visibility = if (this.tabLayout.selectedTabPosition != 0)
            View.GONE
        else
            View.VISIBLE
    }

    fun setTradeBottomVisible(visible: Boolean) {
        // Shows or hides the trade button area from outside this class.
        tradeBottomLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }


    companion object {
        val isTradingSession: Boolean
            /**
             * @return آیا زمان باز بودن بازار بورس برای معاملات است
             */
            get() {
                // The time is encoded as hour*100+minute, so 9:05 becomes 905. The range 830..1230
                // therefore covers 8:30 through 12:30, inclusive.
                val currentHour =
                    DateUtils.nowCalendar()
                        .get(Calendar.HOUR_OF_DAY) * 100 +
                            DateUtils.nowCalendar()
                                .get(Calendar.MINUTE)
                // Thursday and Friday count as closed at any time.
                return currentHour in 830..1230 && (DateUtils.nowCalendar()
                    .get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY &&
                        DateUtils.nowCalendar()
                            .get(Calendar.DAY_OF_WEEK) !=
                        Calendar.FRIDAY)
            }

        /**
         * Callback held through setListener.
         */
        interface Listener {
            fun refreshOrders()
        }

        /** Whether an instrument page is in the foreground. */
        var isActive = false

        /** Whether prices are reckoned by the last trade price (so it is the one shown larger). */
        fun isLastTradePriceEmphasized() = app.settings2.SettingsStore.isCalcByLastPrice
    }

    // Creating a WebView once up front; failures are ignored
    private fun initWebView() {
        // Uses the application context, so the WebView is not tied to this activity.
        try {
            WebView(applicationContext)
        } catch (e: Exception) {
        }
    }

}
