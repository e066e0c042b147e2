/*
 * Shows the instruments of the currently selected market watch as a sortable table, plus a market
 * bar and a bottom sheet with market index data. onRefresh starts the main flow:
 * loadInitialMarketWatch picks a watch, and refreshMarketWatch and loadInstruments fetch its
 * instruments. refreshInstrumentList then sorts them and installs a ListAdapter, whose rows are
 * built by createInstrumentRow and bindColumn and rebound later by per-row RepeatingTasks that
 * read InstrumentRepository. Market data follows a separate path: loadMarketData, guarded by a
 * five-minute cache and the isLoadingMarket flag, feeds setMarketStatus and setupMarketInfoSheet.
 * The chosen watch lives in the companion's selectedMarketWatchDto, which every instance shares.
 * Push subscriptions are tracked in lastSavedInstruments, diffed against the shown list and
 * dropped in onPause.
 */
package app.marketwatch

import ui.adapter.MarketIndexAdapter as IndexAdapter
import ui.adapter.InitialBidAdapter
import ui.adapter.InitialBidAdapter.NotificationsRemoveListener
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import co.belnetro.helper.ui.fragment.BaseFragment
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.clearList
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.showCircleShowcase as createShowcase
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.formatDouble as formatChange
import com.cylaren.trader.controller.helper.extension.formatDateString
import com.cylaren.trader.controller.helper.extension.formatInteger
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.formatDouble as formatPercent
import com.cylaren.trader.controller.helper.extension.formatDouble as formatPercentValue
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.minutesToMillis
import com.cylaren.trader.controller.helper.extension.setOnDismissAction as setOnFinished
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.showShowcase
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.nowMillis
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.marketwatch.EditMarketWatchPage
import com.cylaren.trader.controller.marketwatch.MarketBondPage
import com.cylaren.trader.controller.marketwatch.MarketMapPage
import com.cylaren.trader.controller.marketwatch.MarketWatchLandscapePage
import com.cylaren.trader.controller.marketwatch.MarketWatchesManagementPage
import com.cylaren.trader.controller.search.SearchPage
import com.cylaren.trader.controller.settings.ColumnSettingsPage
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.dramevo.DrameVoDialog
import app.dto.StockInfo as InstrumentDto
import app.dto.MarketDto
import app.dto.MarketIndexItemDto as MarketIndexItem
import app.dto.MarketWatchDto as MarketWatch
import app.dto.VelbeVexDto
import app.media.Browser
import app.media.ActivityProvider
import app.media.NumberFormatter
import app.data.instrument.InstrumentRepository
import app.watch.MarketWatchRepository
import kotlinx.android.synthetic.main.dialog_home_page_more.view.*
import kotlinx.android.synthetic.main.dialog_select_market_watch.view.*
import kotlinx.android.synthetic.main.fragment_marketwatch.*
import kotlinx.android.synthetic.main.layout_table_instrument_item.view.*
import kotlinx.android.synthetic.main.layout_table_title.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.market.MarketIndexData
import app.market.MarketIndexRepository
import velbevex.VelbeVexRepository
import app.data.repository.ErrorLogger
import widget.picker.ScrollPicker
import app.settings3.AppSettings
import app.order2.PushManager
import app.settings.TradingSettings
import showcase.ShowcaseSequence
import showcase.ShowcaseView
import app.order3.SortableItem
import app.ui.AnalyticsLogger
import app.ui.ColumnFragment
import app.media.DialogHelper
import app.ui.ScreenshotProvider
import app.ui.SurveyCallback
import app.ui.RepeatingTask
import util.ViewUtils
import java.util.Date

/**
 * Shows the instruments of the selected market watch as a sortable table,
 * with market index information in a bottom sheet.
 */
class MarketWatchFragment : ColumnFragment(), ScreenshotProvider, HomePage.ActivityOnBackPress,
    SurveyCallback {

    /** Set after returning from another page; selects the last user market watch */
    private var useSelectedWatch = false

    /** True while a popup is shown; the notification list stays hidden meanwhile */
    private var isPaused = false

    /** Current sorting order for the instrument list */
    private var sortOrder = 0

    /** Index specifying which column in the instrument table is used for sorting */
    private var sortItem = SORT_ITEM_DEFAULT

    /** Saved scroll state of the instrument list */
    private var listState: Parcelable? = null

    /** Main market index data */
    private var market: MarketDto? = null

    /** Secondary market index data */
    private var secondMarket: MarketDto? = null

    /** Indicates an ongoing market data request */
    @Volatile
    private var isLoadingMarket = false

    /** True if fragment is displayed in landscape orientation */
    private var isLandscape = false

    /** When set, back navigation is not allowed */
    private var isSheetDismissing = false

    /** Reference to the tools button view; used for the showcase */
    private var showcaseToolsView: View? = null

    /** Reference to the search button view; used for the showcase */
    private var showcaseSearchView: View? = null

    /** Instrument whose dialog was opened last */
    var selectedInstrument: InstrumentDto? = null
        /**
         * Only openInstrumentDialog assigns this, so other classes can read the last opened
         * instrument but not change it.
         */
        private set

    /**
     * Working copy of the selected watch's instruments. refreshInstrumentList clears, refills and
     * sorts it in place, and this same list object is handed to ListAdapter. updateInstrumentCache
     * compares it by ISIN with lastSavedInstruments.
     */
    var instruments: ArrayList<InstrumentDto> = ArrayList()

    /** Pending row update tasks keyed by adapter position */
    @SuppressLint("UseSparseArrays")
    private val rowActions = HashMap<Int, RepeatingTask>()

    /** Instruments last sent as a push subscription */
    private val lastSavedInstruments: ArrayList<InstrumentDto> = ArrayList()

    /**
     * Despite its name, this is an InstrumentRepository instance, and only loadInstruments uses
     * it. Lookups such as findByIsin and save are made on InstrumentRepository itself rather than
     * through this field.
     */
    private val marketWatchRepository = InstrumentRepository()
    /**
     * Instance used for the getIndexData and getIndexList requests; the cached results are read
     * from MarketIndexRepository directly.
     */
    private val marketDataRepository = MarketIndexRepository()

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The restored scroll state is applied once by refreshInstrumentList and then set back to
        // null, so later list rebuilds start at the top.
        listState = savedInstanceState?.getParcelable("list")
    }

    /**
     * Persists the list scroll state for recreation
     * @param outState The bundle to save the instance state into
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the state under "list", the same key onViewStateRestored reads. It also keeps it
        // in listState, so a rebuild in this same instance restores the position too.
        super.onSaveInstanceState(outState)
        listState = listView.onSaveInstanceState()
        outState.putParcelable("list", listState)
    }

    /**
     * Cancels all pending row updates
     */
    override fun onDestroy() {
        // Cancels every row task so none rebinds a row after the fragment is gone. The map entries
        // themselves are not removed.
        for ((_, task) in rowActions) {
            task.cancel()
        }
        super.onDestroy()
    }

    /**
     * Drops the push subscription and the popup listener
     */
    override fun onPause() {
        // After this, lastSavedInstruments is empty, so the next updateInstrumentCache sees every
        // shown instrument as new and subscribes them all again.
        unsubscribeAll()
        DialogHelper.setPopupListener(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the null set in onPause, so this fragment is the popup listener only while
        // resumed.
        DialogHelper.setPopupListener(this)
    }

    /**
     * The order matters. loadInitialMarketWatch sets isLandscape, which the header and action bar
     * rely on. resetActionBar creates the tool and search views that startShowcase dereferences at
     * the end. The market bar is hidden in landscape; in portrait it shows the loading state only
     * when the cached market data is older than five minutes.
     */
    override fun onRefresh() {
        loadInitialMarketWatch()
        bindTableHeader()
        resetActionBar()
        if (isLandscape) {
            marketBarView.hide()
        } else if (!hasRecentMarketData()) {
            setupMarketBar()
        }

        // A true flag drops the push subscription and reloads the watch without the refresh
        // spinner. A false flag only re-syncs the subscription with the list already shown. Both
        // are skipped once the view is gone.
        connectionLayout.setOnReloadRequestListener {
            if (isViewCreated()) {
                if (it) {
                    unsubscribeAll()
                    refreshMarketWatch(true)
                } else {
                    updateInstrumentCache()
                }
            }
        }

        // startShowcase needs showcaseSearchView, which resetActionBar creates only in portrait,
        // so the showcase must run only in portrait.
        if (!isLandscape)
            startShowcase()
    }

    /**
     * Rebuilds the right-hand items on every call: the orientation toggle icon, search in portrait
     * only, and tools. It keeps the returned views for the showcase.
     */
    override fun resetActionBar() {
        selectLayout?.setOnClickListener {
            onSelectLayoutClick(it)
        }
        clearLeftActionBar()
        clearRightActionBar()
        addRightActionBarItem(if (isLandscape) R.drawable.icon_portrait else R.drawable.icon_landscape) {
            onLandscapeClick(it)
        }
        if (!isLandscape)
            showcaseSearchView = addRightActionBarItem(R.drawable.icon_search_white) {
                onSearchClick(it)
            }
        showcaseToolsView = addRightActionBarItem(R.drawable.icon_tools_white) {
            onToolsClick(it)
        }
    }

    /**
     * Hides the market info sheet first if it is open
     */
    override fun allowBackNavigation(): Boolean {
        // The first back press while the sheet is in any state other than hidden only hides the
        // sheet and is consumed. Once the sheet is hidden, isSheetDismissing decides.
        val behavior = BottomSheetBehavior.from(marketInfoBottomSheet)
        return if (behavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            false
        } else {
            !isSheetDismissing
        }
    }

    override fun onSurveyOpened() {
        // Clears isPaused and fades the notification list back in; fadeInNotifications does
        // nothing while isPaused is true.
        isPaused = false
        fadeInNotifications()
    }

    override fun onSurveyClosed() {
        // Sets isPaused, which blocks fadeInNotifications until onSurveyOpened clears it, and
        // fades the list out.
        isPaused = true
        hideNotifications()
    }

    /**
     * Takes a screenshot of the table header and the visible rows
     */
    override fun takeScreenshot() {
        // The lambda builds a copy of the table: a header bound without sort arrows or click
        // handling, then one freshly inflated row for each position in the visible range. Each row
        // is inflated on the Main dispatcher, because the lambda runs as a coroutine block. Rows
        // whose item is null are skipped.
        val title = getString(R.string.slug_market_watch, selectedMarketWatchDto.title)
        captureScreenshot(requireContext(), title) { layout ->
            val adapter = listView.adapter as ListAdapter
            val header = ViewUtils.inflate(requireContext(), R.layout.layout_table_title)
            bindTableHeader(header, false)
            layout.addView(header)
            for (position in getVisibleRange(listView.firstVisiblePosition, adapter.count)) {
                val instrument = adapter.getItem(position)
                if (instrument != null) {
                    withContext(Dispatchers.Main) {
                        layout.addView(createInstrumentRow(position, instrument))
                    }
                }
            }
        }
    }

    /**
     * Sets up the bottom sheet for displaying market information
     */
    private fun setupMarketInfoSheet() {
        // Returns when the sheet view is gone. Otherwise it expects market to be set, as both
        // callers assign it first.
        marketInfoBottomSheet ?: return
        val behavior = BottomSheetBehavior.from(marketInfoBottomSheet)
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        ViewUtils.onTabSelected(marketTabLayout) { updateMarketTabs() }
        collapseImageView.setOnClickListener {
            collapseSheetOnClick(behavior, it)
        }

        // Clicking the bar opens the sheet on the third tab (index 2). The zero peek height gives
        // the collapsed state no height at all.
        marketBarView.onBarClick = {
            marketTabLayout.getTabAt(2)?.select()
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = 0
        }

        marketMapButton.setOnClickListener {
            openMarketMap(it)
        }

        // Converts the percentage change into index points. For example, a last value of 2,000,000
        // with a change of -1.5 gives -30,000, so the bar turns negativeColor; a change of exactly
        // 0 counts as positive.
        val overallValue = market!!.indexLastValue * market!!.indexChange / 100.0
        marketBarView.showLoaded(market!!.indexLastValue, overallValue)
        val color = if (overallValue < 0) R.color.negativeColor else R.color.positiveColor
        colorBar.setBackgroundColor(requireContext().getColorCompat(color))
    }

    /**
     * Loads and displays the notification list
     */
    fun loadNotifications(
        count: Int = VelbeVexRepository.countActivated(),
        fromViewChanged: Boolean = false
    ) {
        // Once an adapter exists, a call only fades the list in, unless fromViewChanged asks for a
        // rebuild. The default count is read from VelbeVexRepository at each call.
        if (initialBidNotificationList.adapter != null) {
            fadeInNotifications()
            if (!fromViewChanged) return
        }

        val newRowNotifications = getSettings().getReminders()
            .filter { it.isAcceptingBids() }

        // Adds at most one VelbeVexDto item, whose message uses the plural form chosen by count.
        // It is added only when VelbeVexRepository.hasActivated() is true and messagesActivated is
        // false.
        val s = if (VelbeVexRepository.hasActivated() && !VelbeVexRepository.messagesActivated)
            listOf(VelbeVexDto().apply {
                message = resources.getQuantityString(R.plurals.you_have_important_message, count)
            })
        else listOf()

        val itemList = newRowNotifications + s

        // Starting at alpha 0 lets fadeInNotifications, which only animates from exactly 0, bring
        // the list in.
        initialBidNotificationList.alpha = 0f
        initialBidNotificationList.layoutManager = LinearLayoutManager(context)
        initialBidNotificationList.adapter = InitialBidAdapter(itemList).apply {
            setNotificationsRemoveListener(object : NotificationsRemoveListener {
                override fun onEmpty() {
                    initialBidNotificationList.hide()
                }
            })
        }
        // Each item gets a fixed 100 dp, so three items make the list 300 dp tall. The list is
        // hidden when itemList is empty, and also later when the adapter reports onEmpty.
        val params = initialBidNotificationList.layoutParams
        params.height = itemList.size * 100.dpToPx()
        initialBidNotificationList.layoutParams = params
        fadeInNotifications()
        initialBidNotificationList.setVisibilityState(itemList.isNotEmpty())
    }

    /**
     * Binds the instrument table header; the name column is always shown
     */
    fun bindTableHeader(headerView: View? = view, updateSorting: Boolean = true) {
        // headerView defaults to the fragment root, so a call after the view is destroyed returns.
        // The name column is always bound to column type 12, SORT_ITEM_DEFAULT.
        if (headerView == null) return
        bindColumnHeader(headerView.nameColumn, SORT_ITEM_DEFAULT, updateSorting)

        // All configurable columns are hidden first, then the first N are shown, where N is the
        // landscape or portrait divider setting. With a divider of 4, columnIds[0..3] are shown,
        // each labelled with the column type from getWatchOrder(i).
        columnIds.forEach { headerView.findViewById<View>(it).visibility = View.GONE }

        for (i in 0 until (if (isLandscape) getSettings().getMarketWatchLandscapeDivider() else getSettings().getMarketWatchTableDivider())) {
            val viewId = columnIds[i]
            val view = headerView.findViewById<View>(viewId)

            bindColumnHeader(view, getSettings().getWatchOrder(i, isLandscape), updateSorting)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results are handled. useSelectedWatch makes the next
        // loadInitialMarketWatch pick the last user watch. For request codes 100 and 1003, an
        // instrument found by the stored lastInstrument ISIN opens its dialog instead, and the
        // flag is cleared.
        if (resultCode != Activity.RESULT_OK) return

        useSelectedWatch = true
        if (requestCode in arrayOf(100, 1003)) {
            val isin = TradingSettings.lastInstrument
            val instrument = InstrumentRepository.findByIsin(isin!!)
            if (instrument != null) {
                openInstrumentDialog(instrument, true)
                useSelectedWatch = false
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Binds data to a column header, including sorting functionality.
     *
     * @param view The view containing the column title and arrow icon.
     * @param i The index of the column being bound.
     * @param updateSorting Whether the sort arrow and click handling are set.
     */
    private fun bindColumnHeader(view: View, i: Int, updateSorting: Boolean) {
        view.visibility = View.VISIBLE
        // The label is looked up by column type. Types beyond the small label array keep whatever
        // text the view already has.
        val labels = resources.getStringArray(R.array.market_watch_columns_small)
        if (i < labels.size) {
            view.titleTextView.text = labels[i]
        }

        // Clearing the arrow first means a column that is no longer the sort column loses its old
        // arrow.
        view.arrowImageView.setImageBitmap(null)

        if (!updateSorting) return

        // Only the active sort column shows an arrow: down for sortOrder 1, up for 0.
        if (sortItem == i)
            view.arrowImageView.setImageResource(
                if (sortOrder == 1)
                    R.drawable.icon_arrow_down_black
                else R.drawable.icon_arrow_up_black
            )

        view.setOnClickListener {
            onSortHeaderClick(i, it)
        }
    }

    /**
     * Updates tab-specific UI elements based on the currently selected tab
     */
    private fun updateMarketTabs() {
        // Tab 0 shows the index list. Tabs 1 and 2 show the market map button and the market
        // figures. The delayed transition animates the text changes bindMarketInfo makes.
        val position = marketTabLayout.selectedTabPosition
        indexRecyclerView.setVisibilityState(position == 0)
        marketMapButton.setVisibilityState(position in listOf(1, 2))
        if (position == 0) {
            loadIndexes()
        } else {
            android.transition.TransitionManager.beginDelayedTransition(marketInfoBottomSheet)
            bindMarketInfo(position)
        }
    }

    /**
     * Populates market status, price, and indicator data into the bottom sheet view.
     * @param position The index of the selected tab (1 for the secondary market, else the main market).
     */
    @SuppressLint("SetTextI18n")
    private fun bindMarketInfo(position: Int) {
        // Tab 1 reads secondMarket and every other tab reads market. Nothing is bound while the
        // chosen one is still null.
        val market = (if (position == 1) secondMarket else market) ?: return

        marketValueTitleTextView.text =
            getString(if (position == 1) R.string.market_value_first_and_second else R.string.market_value)
        // A status of 0 shows the closed string; any other value shows open.
        val status = getString(if (market.status == 0) R.string.closed else R.string.open)
        val date = market.lastUpdateDate.formatDateString(true)
        marketStatusTextView.text = getString(R.string.last_update_datetime, status, date)

        val indexChange = market.indexChange.formatPercent(getAppSettings().isNumberSignShown())
        // Uses the same points derivation as setupMarketInfoSheet. For example, an indexChange of
        // 2.0 on a last value of 1,000,000 is shown as the formatted percentage followed by 20,000
        // in parentheses. The color follows the sign of indexChange.
        val overallMarketValueChange = market.indexLastValue * market.indexChange / 100.0
        val mvChange = overallMarketValueChange.formatChange(getAppSettings().isNumberSignShown())

        overallIndexChangeTextView.text = "$indexChange% ($mvChange)"
        overallIndexChangeTextView.setTextColor(DialogHelper.colorFor(requireContext(), market.indexChange))

        overallIndexTextView.text = formatNumber(market.indexLastValue)
        marketValueTextView.text = market.marketValue.formatLong()

        priceInfoTextView.text = market.lastTradeDate.formatDateString(true)
        tradeCountTextView.text = market.totalTradeCount.formatLong()
        tradesValueTextView.text = market.totalTradeValue.formatLong()
        tradesQuantityTextView.text = market.totalTradeQuantity.formatLong()
    }

    /**
     * Uses the cached market data when it is less than 5 minutes old.
     *
     * @return True if the cached market data is recent enough, false otherwise.
     */
    private fun hasRecentMarketData(): Boolean {
        // Data is fresh when the repository's last update is under five minutes old. For example,
        // an update three minutes ago uses the cache and one six minutes ago returns false, so the
        // caller starts a request. If market is already filled the call returns at once; otherwise
        // the cached objects are copied in and the sheet is set up.
        val diff = Date().nowMillis() - MarketIndexRepository.marketIndexUpdateTime
        if (diff < 5.minutesToMillis()) {
            if (market != null) return true
            val data = MarketIndexRepository.marketIndexData
            market = data?.bourseMarket
            secondMarket = data?.faraBourseMarket
            setupMarketInfoSheet()
            return true
        }
        return false
    }

    /**
     * Shows dialog with additional settings options
     */
    private fun showSettingsDialog() {
        // Each of the four dialog buttons dismisses the dialog as part of its handler.
        AnalyticsLogger.logWithParam("settings_button_clicked", "source", "watch")
        val dialogView = inflateView(R.layout.dialog_home_page_more)
        val alert = DialogHelper.showViewDialog(requireActivity(), dialogView)

        dialogView.watchesManagementButton.setOnClickListener {
            onWatchesManagementClick(alert, it)
        }

        dialogView.takeScreenshotButton.setOnClickListener {
            onScreenshotClick(alert, it)
        }

        dialogView.portraitColumnSettingsButton.setOnClickListener {
            onPortraitColumnSettingsClick(alert, it)
        }

        dialogView.landscapeColumnSettingsButton.setOnClickListener {
            onLandscapeColumnSettingsClick(alert, it)
        }
    }

    private fun onWatchesManagementClick(dialog: Dialog, view: View) {
        // Unlike the other handlers, this one starts the page before dismissing the dialog.
        startActivity2(MarketWatchesManagementPage::class.java)
        dialog.dismiss()
    }

    private fun onScreenshotClick(dialog: Dialog, view: View) {
        dialog.dismiss()
        takeScreenshot()
    }

    private fun onPortraitColumnSettingsClick(dialog: Dialog, view: View) {
        dialog.dismiss()
        // Passes ColumnSettingsPage the preference name, the full column label array and the
        // current orientation. The landscape variant below also passes min 3 and max 7 as column
        // bounds.
        startActivityWithBundle(
            ColumnSettingsPage::class.java,
            BaseFragment.ArgsBuilder()
                .putString("name", "market_watch_table_order")
                .putInt("array", R.array.market_watch_columns)
                .putBoolean("landscape", isLandscape)
        )
    }

    private fun onLandscapeColumnSettingsClick(dialog: Dialog, view: View) {
        dialog.dismiss()
        startActivityWithBundle(
            ColumnSettingsPage::class.java,
            BaseFragment.ArgsBuilder()
                .putString("name", "market_watch_landscape_table_order")
                .putInt("array", R.array.market_watch_columns)
                .putInt("min", 3)
                .putInt("max", 7)
                .putBoolean("landscape", isLandscape)
        )
    }

    /**
     * Handlers
     */

    private fun onInstrumentLongClick(instrument: InstrumentDto, view: View): Boolean {
        // In portrait a long press opens the instrument dialog and consumes the event. In
        // landscape it returns false, leaving the event unconsumed.
        if (!isLandscape) {
            openInstrumentDialog(instrument, false)
            return true
        }
        return false
    }

    private fun onInstrumentClick(instrument: InstrumentDto, view: View) {
        // In landscape this also finishes the hosting activity after opening the instrument page.
        openInstrumentPage(instrument.isin)
        if (isLandscape) activity?.finish()
    }

    private fun onBuyClick(instrument: InstrumentDto, view: View) {
        AnalyticsLogger.logWithParam("buy_sell_button_clicked", "source", "watch")
        // Side 1 is passed for buy and 2 for sell; openOrderPage forwards it to the order dialogs.
        openOrderPage(instrument, 1)
    }

    private fun onSellClick(instrument: InstrumentDto, view: View) {
        AnalyticsLogger.logWithParam("buy_sell_button_clicked", "source", "watch")
        openOrderPage(instrument, 2)
    }

    private fun retryRowAnimation(view: View) {
        val settings = getSettings()
        // Runs when the swipe hint started in createInstrumentRow calls back. Each run lowers the
        // remaining hint count by one, and after 500 ms it offers the fast-order showcase on the
        // same row.
        settings.setMarketWatchSwipeHints(settings.getMarketWatchSwipeHints() - 1)
        view.postDelayed({
            showcaseDrameVoInRow(view)
        }, 500L)
    }

    private fun onMarketWatchPickerOk(
        marketWatchTypePickerView: ScrollPicker,
        marketWatchListPickerView: ScrollPicker,
        dialog: Dialog,
        view: View
    ) {
        // Passes the type picker index and the list picker index, which selectMarketWatch
        // interprets.
        selectMarketWatch(
            marketWatchTypePickerView.getSelectedItemIndex(),
            marketWatchListPickerView.getSelectedItemIndex()
        )
        dialog.dismiss()
    }

    private fun onLandscapeClick(view: View) {
        // The same button leaves the landscape page through back navigation, or opens it from
        // portrait.
        if (isLandscape) {
            activity?.onBackPressed()
        } else {
            AnalyticsLogger.logWithParam("landscape_button_clicked", "source", "watch")
            startActivity2(MarketWatchLandscapePage::class.java)
        }
    }

    private fun onSearchClick(view: View) {
        startActivity2(SearchPage::class.java)
        // The landscape page is closed after opening search, so search returns to the portrait
        // page.
        if (isLandscape) activity?.finish()
    }

    private fun onToolsClick(view: View) {
        showSettingsDialog()
    }

    /**
     * Picks the market watch to show when the page is set up
     */
    private fun loadInitialMarketWatch() {
        // Selection order: without a pending return, a default group of 1 with public watches
        // shows the first public watch. Otherwise, after a return or when the stored watch is no
        // longer in the repository, it shows the last user watch (after a return) or the first
        // one, else the first public watch, else the select-watch title. In every other case the
        // stored watch is kept and only refreshed.
        isLandscape = ViewUtils.isLandscape(requireActivity())
        if (!useSelectedWatch && getAppSettings().getDefaultMarketWatchGroup() == 1
            && MarketWatchRepository.publicMarketWatches.isNotEmpty()
        ) {
            setSelectedMarketWatch(MarketWatchRepository.publicMarketWatches[0])
            return
        }

        if (useSelectedWatch || !MarketWatchRepository.containsMarketWatch(selectedMarketWatchDto.id)) {
            if (MarketWatchRepository.userMarketWatches.isNotEmpty()) {
                if (useSelectedWatch) {
                    setSelectedMarketWatch(MarketWatchRepository.userMarketWatches.last())
                } else {
                    setSelectedMarketWatch(MarketWatchRepository.userMarketWatches[0])
                }
                return
            }

            if (MarketWatchRepository.publicMarketWatches.isNotEmpty()) {
                setSelectedMarketWatch(MarketWatchRepository.publicMarketWatches[0])
                return
            }

            // Reached only when both lists are empty. The flag is cleared and refreshMarketWatch
            // below decides what to show for the stored watch.
            requireView().findViewById<android.widget.TextView>(R.id.actionBarTitleTextView).text = getString(R.string.select_market_watch)
            useSelectedWatch = false
        }
        refreshMarketWatch()
    }

    /**
     * Updates the currently selected market watch
     * @param marketWatch The new market watch to display
     */
    private fun setSelectedMarketWatch(marketWatch: MarketWatch) {
        // Writing the companion field changes the watch for every instance. The list is first
        // redrawn from the watch's current instruments without touching the push subscription,
        // then refreshMarketWatch fetches fresh data.
        selectedMarketWatchDto = marketWatch

        requireView().findViewById<android.widget.TextView>(R.id.actionBarTitleTextView).text = selectedMarketWatchDto.title
        refreshInstrumentList(false)
        refreshMarketWatch()
    }

    /**
     * Refreshes the instrument list display with the currently selected market watch data
     * @param fromCache Whether the list was just loaded; updates the push subscription
     */
    private fun refreshInstrumentList(fromCache: Boolean) {
        // Skipped while a showcase is on screen; the showcase's finish callback in startShowcase
        // calls this again with true.
        if (view == null) return
        if (ShowcaseView.isShowing(requireActivity())) return
        swipeLayout.setOnRefreshListener { onRefreshClick() }
        instruments.clear()
        for (instrument in selectedMarketWatchDto.instruments)
            instruments.add(instrument)
        // Only loads that came from the repository re-sync the push subscription. Sort-only
        // redraws pass false and leave it alone.
        if (fromCache)
            updateInstrumentCache()
        // Saving each instrument lets the row tasks find it again by ISIN through
        // InstrumentRepository.findByIsin.
        for (instrument in instruments)
            InstrumentRepository.save(instrument)
        // sortItem indexes InstrumentDto.sortKeys and sortOrder is 0 or 1. A new adapter is built
        // on every call, which also replaces the row tasks as rows are created.
        SortableItem.sort(instruments, InstrumentDto.sortKeys[sortItem], sortOrder)
        listView.adapter = ListAdapter(instruments)
        if (listState != null) {
            listView.onRestoreInstanceState(listState)
            listState = null
        }
        // The holiday text appears only for a type 0 watch whose loaded list is empty. When the
        // list is empty, notifications load here; otherwise the showcase callbacks load them.
        holidayTextView.setVisibilityState(selectedMarketWatchDto.type == 0 && instruments.isEmpty() && fromCache)
        if (instruments.isEmpty()) {
            loadNotifications()
        }
    }

    /**
     * Reloads the current market watch on swipe refresh
     */
    private fun onRefreshClick() {
        refreshMarketWatch()
    }

    /**
     * Updates instrument push subscription if the list changed
     */
    private fun updateInstrumentCache() {
        // Compares the ordered ISIN lists, so a reorder with the same instruments also counts as a
        // change. After subscribeDiff receives the new and old lists, the snapshot is replaced by
        // a copy of the shown list.
        val old = lastSavedInstruments.map { it.isin }
        val new = instruments.map { it.isin }
        if (old != new) {
            PushManager.subscribeDiff(
                "marketWatchFragment",
                true,
                false,
                instruments,
                lastSavedInstruments
            )
            lastSavedInstruments.clear()
            lastSavedInstruments.addAll(instruments)
        }
    }

    /**
     * Refreshes the market watch view; with no market watch selected, shows the add layout
     * @param silently Whether to skip the refresh indicator
     */
    private fun refreshMarketWatch(silently: Boolean = false) {
        // A null addLayout means the view is gone. A watch id of 0 shows the add prompt instead of
        // the list, and still loads market data.
        addLayout ?: return
        if (selectedMarketWatchDto.id == 0) {
            addLayout.show()
            listLayout.hide()
            addLayout.setOnClickListener { openEditMarketWatch(it) }
            loadMarketData()
        } else {
            addLayout.hide()
            listLayout.show()

            if (!silently)
                swipeLayout.isRefreshing = true
            // For type 1 watches, the title is taken from the matching entry in userMarketWatches
            // rather than the stored copy.
            requireView().findViewById<android.widget.TextView>(R.id.actionBarTitleTextView).text = if (selectedMarketWatchDto.type == 1) {
                MarketWatchRepository.userMarketWatches.first { it.id == selectedMarketWatchDto.id }.title
            } else selectedMarketWatchDto.title
            // Only type 1 watches bypass the repository cache.
            loadInstruments(silently, selectedMarketWatchDto.type != 1)
        }
    }

    /**
     * Loads instruments for the currently selected market watch
     */
    private fun loadInstruments(silently: Boolean, useCache: Boolean) {
        // On success the fetched list replaces the watch's instruments and the table is rebuilt
        // with fromCache true. The empty-watch text, with its own wording for id -1, shows only
        // for type 1 watches that came back empty. onFinished always stops the spinner and then
        // triggers loadMarketData, so market data loads after the instruments.
        marketWatchRepository.getMarketWatchInstruments(selectedMarketWatchDto.id, useCache)
            .addHandler(ErrorLogger("marketWatchFragment"))
            .enableErrorToast()
            .runOn(lifecycleScope, requireActivity())
            .onSuccess {
                selectedMarketWatchDto.instruments = ArrayList(it)
                emptyWatchTextView.text =
                    getString(if (selectedMarketWatchDto.id == -1) R.string.empty_asset_marketwatch else R.string.empty_market_watch)
                emptyWatchTextView.setVisibilityState(!useCache && selectedMarketWatchDto.instruments.isEmpty())
                refreshInstrumentList(true)
            }
            .onFinished {
                swipeLayout.isRefreshing = false
                loadMarketData()
            }
    }

    /**
     * Navigates to the edit market watch page
     * Called when user clicks the add button for empty market watches
     */
    private fun openEditMarketWatch(view: View) {
        startActivity2(EditMarketWatchPage::class.java)
    }

    /**
     * Shows the fast order showcase on the first row once it is laid out
     */
    private fun showcaseDrameVoInRow(view: View) {
        // Waits until the row is laid out so the showcase can target its position. A skip always
        // loads notifications; a dismiss loads them only while attached and with no other showcase
        // showing.
        view.doOnLayout {
            activity?.showShowcase(
                view,
                R.string.showcase_fast_order,
                "showcase_market_watch_list_item",
                onSkipped = { loadNotifications() },
                onDismiss = {
                    if (activity != null && !ShowcaseView.isShowing(requireActivity())) {
                        loadNotifications()
                    }
                }
            )
        }
    }

    /**
     * Fades the notification list in unless a popup is shown
     */
    private fun fadeInNotifications() {
        // Animates only from exactly 0 and hideNotifications only from exactly 1, so repeated
        // calls do not restart a running fade.
        if (!isPaused && initialBidNotificationList.alpha == 0f) {
            initialBidNotificationList.animate().alpha(1f)
        }
    }

    private fun hideNotifications() {
        if (initialBidNotificationList.alpha == 1f) {
            initialBidNotificationList.animate().alpha(0f)
        }
    }

    /**
     * Response to the market watch picker view and takes respective actions
     */
    private fun selectMarketWatch(pos0: Int, pos1: Int) {
        // pos0 follows the type picker order: 2 opens bonds, 1 is user watches, anything else is
        // public. For user watches, index 0 with none saved matches the add placeholder and opens
        // the editor. Any other out-of-range index shows a toast.
        if (pos0 == 2) {
            startActivity2(MarketBondPage::class.java)
            return
        }
        if (pos0 == 1) {
            if (pos1 == 0 && MarketWatchRepository.userMarketWatches.size == 0) {
                startActivity2(EditMarketWatchPage::class.java)
                return
            }

            if (pos1 >= MarketWatchRepository.userMarketWatches.size) {
                showToastResource(R.string.select_correct_market_watch)
                return
            }
            setSelectedMarketWatch(
                MarketWatchRepository.userMarketWatches[pos1]
            )
        } else {
            if (pos1 >= MarketWatchRepository.publicMarketWatches.size) {
                showToastResource(R.string.select_correct_market_watch)
                return
            }
            setSelectedMarketWatch(
                MarketWatchRepository.publicMarketWatches[pos1]
            )
        }
    }

    /**
     * Loads market bar data unless recent data is cached or a request is running
     */
    private fun loadMarketData() {
        // Skips when the cache is fresh or a request is already running. The flag is set before
        // the request; both setMarketStatus and the onResult handler clear it.
        if (!hasRecentMarketData() && !isLoadingMarket) {
            isLoadingMarket = true
            marketDataRepository.getIndexData()
                .runOn(lifecycleScope, null)
                .onSuccess {
                    setMarketStatus(it)
                }
                .onResult {
                    isLoadingMarket = false
                    marketBarView.showFailed()
                }
        }
    }

    /**
     * Stores the loaded market data and shows it
     * @param data The loaded market data
     */
    private fun setMarketStatus(data: MarketIndexData?) {
        // A null result clears the loading flag and shows the bar's failed state. A result with
        // data fills both markets and builds the sheet.
        context ?: return
        if (data == null) {
            isLoadingMarket = false
            marketBarView.showFailed()
            return
        }
        this.market = data.bourseMarket
        this.secondMarket = data.faraBourseMarket
        isLoadingMarket = false
        setupMarketInfoSheet()
    }

    private fun openMarketMap(view: View) {
        // The market map page opens only on API 19 and above; older devices get a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            showToastResource(R.string.your_device_cannot_execute_this_action)
        } else {
            startActivity(requireContext().createIntent(MarketMapPage::class.java, Bundle()))
        }
    }

    private fun collapseSheetOnClick(behavior: BottomSheetBehavior<*>, view: View) {
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun onSortHeaderClick(i: Int, view: View) {
        // Clicking the current sort column flips sortOrder between 1 and 0. A new column starts at
        // 1: with sortItem 3 and order 1, clicking 3 gives order 0, and clicking 5 then gives item
        // 5 with order 1. The header and list are then rebuilt without touching the push
        // subscription.
        if (sortItem == i) sortOrder = 1 - sortOrder
        else {
            sortOrder = 1
            sortItem = i
        }
        bindTableHeader()
        refreshInstrumentList(false)
    }

    private fun createInstrumentRow(i: Int, instrument: InstrumentDto): View {
        val row = inflateView(R.layout.layout_table_instrument_item)
        // Instruments where isActiveState is true get secondaryPageBackground and disabled text.
        // Others alternate by position, for example position 3 gets secondaryTableRow and position
        // 4 primaryTableRow.
        val backgroundColor = if (instrument.isActiveState) R.color.secondaryPageBackground
        else if (i % 2 == 1) R.color.secondaryTableRow else R.color.primaryTableRow
        row.setBackgroundColor(ActivityProvider.getColor2(backgroundColor))

        row.mainLayout.setOnLongClickListener {
            onInstrumentLongClick(instrument, it)
        }
        row.mainLayout.setOnClickListener {
            onInstrumentClick(instrument, it)
        }

        row.buyButton.setOnClickListener { onBuyClick(instrument, it) }
        row.sellButton.setOnClickListener { onSellClick(instrument, it) }

        row.nameTextView.text = instrument.name
        if (instrument.isActiveState)
            row.nameTextView.setTextColor(ActivityProvider.getColor2(R.color.disabledText))
        // Binds the same configured columns as the header, so row and header cells line up by
        // columnIds index.
        for (index in 0 until (if (isLandscape) getSettings().getMarketWatchLandscapeDivider() else getSettings().getMarketWatchTableDivider())) {
            val viewId = columnIds[index]
            if (instrument.isActiveState) {
                setInstrumentTextColors(row.findViewById(viewId))
            }

            bindColumn(row.findViewById(viewId), getSettings().getWatchOrder(index, isLandscape), instrument)
        }

        // Only position 0 gets a hint. While swipe hints remain, notifications are hidden and a
        // swipe is played; otherwise the fast-order showcase is offered. getView can build
        // position 0 more than once, and each time repeats this.
        if (i == 0) {
            if (getSettings().getMarketWatchSwipeHints() > 0) {
                hideNotifications()
                DialogHelper.postSwipe(row.swipeLayout, true) {
                    retryRowAnimation(row)
                }
            } else
                showcaseDrameVoInRow(row)
        }
        return row
    }

    /**
     * Sets disabled text colors on a column of an instrument row
     */
    private fun setInstrumentTextColors(view: View) {
        view.bigTextView.setTextColor(ActivityProvider.getColor2(R.color.disabledText))
        view.smallTextView.setTextColor(ActivityProvider.getColor2(R.color.disabledText))
    }

    /**
     * Rebinds the columns of an existing row with fresh instrument data
     */
    fun bindRow(view: View, instrument: InstrumentDto?) {
        // A null instrument, for example an ISIN no longer found in the repository, leaves the row
        // as it is.
        instrument ?: return
        for (index in 0 until (if (isLandscape) getSettings().getMarketWatchLandscapeDivider() else getSettings().getMarketWatchTableDivider())) {
            val viewId = columnIds[index]
            if (instrument.isActiveState) {
                setInstrumentTextColors(view.findViewById(viewId))
            }
            bindColumn(view.findViewById(viewId), getSettings().getWatchOrder(index, isLandscape), instrument)
        }
    }

    /**
     * Adapter for displaying instruments in the ListView.
     * Each row gets an update task that rebinds it with the cached instrument.
     *
     * @param items The list of instruments to display
     */
    inner class ListAdapter(private var items: ArrayList<InstrumentDto>) :
        ArrayAdapter<InstrumentDto>(activity!!, -1, items) {

        /**
         * Ignores convertView and builds a new row on each call. Any earlier task for the position
         * is cancelled and replaced with one that rebinds this new row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = createInstrumentRow(position, items[position])

            rowActions[position]?.cancel()
            rowActions[position] = RepeatingTask(Runnable { bindRowAction(position, row) })
            return row
        }

        /**
         * When the list has shrunk below this position, the task cancels itself instead of
         * indexing past the end.
         */
        private fun bindRowAction(position: Int, row: View) {
            if (items.size <= position) {
                rowActions[position]?.cancel()
                return
            }
            bindRow(row, InstrumentRepository.findByIsin(items[position].isin))
        }
    }

    /**
     * Binds instrument data to one column of a table row
     * @param view The column view
     * @param columnIndex The column type to show
     * @param instrument The instrument to bind data from
     */
    private fun bindColumn(
        view: View,
        columnIndex: Int,
        instrument: InstrumentDto
    ) {
        // Column types: 0 and 1 are last and final price with their change; in the active state
        // "--" replaces the change. 2 and 3 are the first bid and ask levels; 4, 5, 6 and 9 are
        // single numbers; 7 and 8 show "--" when the formatted value is "0"; 10 and 11 are link
        // icons; 12 is the name. Unlisted types leave the cell visible with its previous content.
        view.visibility = View.VISIBLE

        when (columnIndex) {
            0 -> {
                if (instrument.isActiveState) {
                    bindDualText(view, NumberFormatter.formatLong(instrument.lastTradePrice), R.color.pageText, "--")
                } else
                    bindChangeColumn(
                        view,
                        NumberFormatter.formatLong(instrument.lastTradePrice),
                        R.color.pageText,
                        Pair(instrument.lastTradePercentChange, instrument.lastTradeChange)
                    )
            }
            1 -> {
                if (instrument.isActiveState) {
                    bindDualText(view, NumberFormatter.formatLong(instrument.finalPrice), R.color.pageText, "--")
                } else
                    bindChangeColumn(
                        view,
                        NumberFormatter.formatLong(instrument.finalPrice),
                        R.color.pageText,
                        Pair(instrument.finalPricePercentChange, instrument.finalPriceChange)
                    )
            }
            2 -> bindDualText(
                view,
                NumberFormatter.formatLong(instrument.bidAskList[0].bidPrice),
                R.color.negativeColor,
                NumberFormatter.formatLong(instrument.bidAskList[0].bidQuantity)
            )
            3 -> bindDualText(
                view,
                NumberFormatter.formatLong(instrument.bidAskList[0].askPrice),
                R.color.naturalColor,
                NumberFormatter.formatLong(instrument.bidAskList[0].askQuantity)
            )
            4 -> bindLongColumn(view, instrument.highestTradePrice)
            5 -> bindLongColumn(view, instrument.numberOfShares)
            6 -> bindBigText(view, NumberFormatter.formatLong(instrument.firstTradePrice))
            7 -> {
                var text: String? = NumberFormatter.formatLong(instrument.tradesQuantity)
                if (text == "0") text = null
                bindBigText(view, text ?: "--")
            }
            8 -> {
                var text: String? = NumberFormatter.formatLong(instrument.totalTradeValue)
                if (text == "0") text = null
                bindBigText(view, text ?: "--")
            }
            9 -> bindLongColumn(view, instrument.tradeNumber)
            10 -> bindIconColumn(view, R.drawable.icon_open_in_new) {
                Browser.openUrl(requireContext(), instrument.codalUrl)
            }
            11 -> bindIconColumn(view, R.drawable.icon_tsetmc) {
                Browser.openUrl(requireContext(), instrument.tseUrl)
            }
            12 -> bindBigText(view, instrument.name)
        }
    }

    /**
     * Shows a clickable icon instead of the column texts
     *
     * @param view The column view
     * @param icon The icon resource ID to display
     * @param onClick The click handler for the icon
     */
    private fun bindIconColumn(view: View, icon: Int, onClick: () -> Unit) {
        // Both texts are hidden, so the icon is the only content of the cell.
        view.bigTextView.hide()
        view.smallTextView.hide()

        view.imageView.setImageResource(icon)
        view.imageView.show()
        view.imageView.setOnClickListener { onClick() }
    }

    /**
     * Shows a single text and hides the small text
     */
    private fun bindBigText(view: View, text: String) {
        // The small text is removed from layout with GONE rather than hidden, so the big text can
        // take the cell.
        view.bigTextView.updateText(text)
        view.smallTextView.visibility = View.GONE
    }

    /**
     * Helper method to bind numeric values (longs) to columns
     */
    private fun bindLongColumn(view: View, value: Long) {
        bindBigText(view, NumberFormatter.formatLong(value))
    }

    /**
     * Shows a colored big text with a small text below
     */
    private fun bindDualText(view: View, text: String, color: Int, smallText: String) {
        // Only the big text is colored here. Callers that need a colored small text, such as
        // bindChangeColumn, set it afterwards.
        view.bigTextView.updateText(text)

        view.bigTextView.setTextColor(ActivityProvider.getColor2(color))
        view.smallTextView.updateText(smallText)
    }

    /**
     * Shows a price with its percentage change below, colored by the change sign
     */
    private fun bindChangeColumn(
        view: View,
        text: String,
        threeValueColor: Int,
        change: Pair<Double, Long>
    ) {
        // The small text's color follows the sign of the absolute change, not the percentage. A
        // pair of (-1.2, -500) shows the formatted -1.2% in negativeColor, and a change of 0 uses
        // pageText. threeValueColor colors the big text.
        val changed = "${change.first.formatPercentValue(getAppSettings().isNumberSignShown())}%"
        bindDualText(view, text, threeValueColor, changed)

        val color = when {
            change.second < 0L -> R.color.negativeColor
            change.second > 0L -> R.color.positiveColor
            else -> R.color.pageText
        }

        view.smallTextView.setTextColor(ActivityProvider.getColor2(color))
    }

    /**
     * getSettings returns the TradingSettings object itself, while getAppSettings creates a new
     * AppSettings on each call.
     */
    fun getSettings() = TradingSettings

    fun getAppSettings() = AppSettings()

    companion object {
        // Shared by every instance and kept across fragment recreation. A fresh MarketWatch is
        // what resetSelectedMarketWatch restores.
        var selectedMarketWatchDto: MarketWatch = MarketWatch()

        // Also the column type bound to the name column, so by default the list sorts by
        // sortKeys[12].
        private const val SORT_ITEM_DEFAULT = 12

        fun resetSelectedMarketWatch() {
            selectedMarketWatchDto = MarketWatch()
        }
    }

    private fun setIndexList(data: List<MarketIndexItem>) {
        // A new layout manager and adapter are set on each call, so the whole list is replaced
        // rather than updated.
        indexRecyclerView.layoutManager = LinearLayoutManager(context)
        indexRecyclerView.adapter = IndexAdapter(data)
    }

    private fun onSelectLayoutClick(view: View) {
        // Any exception thrown while building the picker is caught and ignored.
        try {
            openMarketWatchPicker(selectedMarketWatchDto)
        } catch (e: Exception) {
        }
    }

    private fun setupMarketBar() {
        // The bar's refresh action goes through loadMarketData, so it respects both the cache and
        // the in-flight flag.
        marketBarView.showLoading()
        marketBarView.onRefreshClick = {
            loadMarketData()
        }
    }

    private fun loadIndexes() {
        // A cached index list is shown without a request. Otherwise the list is cleared first so
        // stale rows do not show while loading.
        val cached = MarketIndexRepository.indexList
        if (cached != null) {
            setIndexList(cached)
            return
        }

        indexRecyclerView.clearList()

        marketDataRepository.getIndexList()
            .enableErrorToast()
            .runOn(lifecycleScope, requireActivity())
            .onSuccess {
                setIndexList(it)
            }
    }

    /**
     * Fills the market watch list picker for the chosen market watch type
     */
    private fun updateMarketWatchList(type: Int, marketWatch: MarketWatch, picker: ScrollPicker) {
        // Type 2 offers a single bonds entry. Other types list groupedWatchLists[type] when that
        // group exists and remember the position of the current watch. An empty list shows one add
        // placeholder in negativeColor, which selectMarketWatch handles for user watches.
        val items = ArrayList<String?>()
        if (type == 2) {
            items.add(getString(R.string.market_bonds))
            picker.setItems(items)
            return
        }
        var selectedIndex = -1
        if (MarketWatchRepository.groupedWatchLists.size > type) {
            for (item in MarketWatchRepository.groupedWatchLists[type]) {
                if (item.id == marketWatch.id) {
                    selectedIndex = items.size
                }
                items.add(item.title)
            }
        }
        if (items.size == 0) {
            items.add(getString(R.string.add_market_watch))
            picker.setTextColor(ActivityProvider.getColor2(R.color.negativeColor))
        } else {
            picker.setTextColor(ActivityProvider.getColor2(R.color.pageText))
        }
        picker.setItems(items)
        if (selectedIndex >= 0) {
            picker.setSelectedItem(selectedIndex)
        }
    }

    private fun openMarketWatchPicker(marketWatch: MarketWatch) {
        val dialogView = inflateView(R.layout.dialog_select_market_watch)
        val dialog = DialogHelper.showViewDialog(requireActivity(), dialogView)
        // The list picker shows 3 rows in landscape and 5 in portrait. The type picker's three
        // entries are added in the order selectMarketWatch expects: 0 public, 1 user, 2 bonds.
        val visibleItems = if (isLandscape) 3 else 5
        val listPicker = ScrollPicker(
            requireActivity(),
            ViewUtils.dpToPx(250),
            ViewUtils.dpToPx(40),
            visibleItems,
            false
        )
        dialogView.marketWatchListLayout.addView(listPicker)
        val typePicker = ScrollPicker(
            requireActivity(),
            ViewUtils.dpToPx(250),
            ViewUtils.dpToPx(40),
            3,
            false
        )
        dialogView.marketWatchTypeLayout.addView(typePicker)
        listPicker.setBackgroundColor(ActivityProvider.getColor2(R.color.pickerBackground))
        typePicker.setBackgroundColor(ActivityProvider.getColor2(R.color.pickerBackground))
        typePicker.setTextColor(ActivityProvider.getColor2(R.color.pickerText))
        typePicker.addItem(getString(R.string.public_market_watches))
        typePicker.addItem(getString(R.string.user_market_watches))
        typePicker.addItem(getString(R.string.market_bonds))
        typePicker.addSelectionListener(object : ScrollPicker.ItemSelectedListener {
            override fun onItemSelected(index: Int) {
                updateMarketWatchList(index, marketWatch, listPicker)
            }
        })
        // The current watch's type selects the initial type row, and the list picker is filled
        // through the selection listener added above.
        typePicker.setSelectedItem(marketWatch.type)
        dialogView.okTextView.setOnClickListener {
            onMarketWatchPickerOk(typePicker, listPicker, dialog, it)
        }
    }

    /**
     * Shows the tools and search showcases, then refreshes the list
     */
    private fun startShowcase() {
        // Uses both action bar views with !!, so it may run only after resetActionBar in portrait.
        // When the sequence finishes, the list is rebuilt with fromCache true, which also re-syncs
        // the push subscription.
        val sequence = ShowcaseSequence()
        sequence.addItem(
            createShowcase(
                showcaseToolsView!!,
                R.string.showcase_market_watch_tools_description,
                "showcase_market_watch_tools_button"
            )!!
        )
        sequence.addItem(
            createShowcase(
                showcaseSearchView!!,
                R.string.showcase_market_watch_search_description,
                "showcase_market_watch_search_button"
            )!!
        )
        sequence.setOnFinished {
            refreshInstrumentList(true)
        }
        sequence.start()
    }

    /**
     * Cancels the push subscription of all shown instruments
     */
    private fun unsubscribeAll() {
        // Diffing against an empty new list unsubscribes every saved instrument. Clearing the
        // snapshot makes the next updateInstrumentCache subscribe the whole list again.
        PushManager.subscribeDiff("marketWatchFragment", true, false, ArrayList(), lastSavedInstruments)
        lastSavedInstruments.clear()
    }

    private fun openOrderPage(instrument: InstrumentDto, side: Int) {
        // The instrument's displayHeight decides which order dialog opens. Both dialogs receive
        // the side and the current orientation.
        if (DialogHelper.isTradingClosed(instrument.displayHeight)) {
            DialogHelper.showOnlineOfflineOrder(requireActivity(), instrument, side, isLandscape)
        } else {
            DialogHelper.openOnlineOrder(requireActivity(), instrument, side, isLandscape)
        }
    }

    private fun openInstrumentPage(isin: String) {
        val intent = Intent(context, InstrumentPage::class.java)
        // Passes the ISINs in the watch's stored order, not the sorted display order, together
        // with the current sort settings and openType 2.
        intent.putStringArrayListExtra(
            "isin_list",
            ArrayList(selectedMarketWatchDto.instruments.map { it.isin })
        )
        intent.putExtra("sortType", sortOrder)
        intent.putExtra("sortItem", sortItem)
        intent.putExtra("isin", isin)
        intent.putExtra("openType", 2)
        startActivity(intent)
    }

    fun openInstrumentDialog(instrument: InstrumentDto, refreshList: Boolean) {
        // Does nothing when detached. The dialog is shown through childFragmentManager, and only
        // then is selectedInstrument updated.
        activity ?: return
        DrameVoDialog(instrument, refreshList).show(childFragmentManager, "")
        selectedInstrument = instrument
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_marketwatch
    }
}
