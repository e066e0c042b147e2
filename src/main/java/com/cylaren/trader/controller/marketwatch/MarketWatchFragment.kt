/*
 * Shows one selected market watch as a table of instruments, with sortable, configurable columns,
 * a market summary bar with a bottom sheet, a notification list and showcase hints. A watch is
 * picked by selectInitialMarketWatch, the picker dialog or setMarketWatch, all of which end in
 * refreshContent. refreshContent starts loadInstruments, and on success applyInstruments stores
 * the rows and calls updateInstrumentList, which sorts a copy into a fresh ListAdapter. Each row
 * built by createRow is then kept current by a RepeatingTask that reads the instrument again from
 * InstrumentLookup. The summary path is ensureMarketData or loadMarketData, then
 * setupMarketInfoSheet. Sort state, the subscribed instrument set and the companion-held selected
 * watch are shared by all of these steps.
 */
package com.cylaren.trader.controller.marketwatch

import adapter.IndexAdapter
import adapter.NotificationAdapter
import adapter.OnNotificationDismissListener
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionManager
import co.belnetro.helper.ui.fragment.BaseFragment
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.buildShowcase
import com.cylaren.trader.controller.helper.extension.createShowcase
import com.cylaren.trader.controller.helper.extension.doOnFinish
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.gone
import com.cylaren.trader.controller.helper.extension.intentFor
import com.cylaren.trader.controller.helper.extension.minutesToMillis
import com.cylaren.trader.controller.helper.extension.setVisible
import com.cylaren.trader.controller.helper.extension.showProgress
import com.cylaren.trader.controller.helper.extension.toAbbreviatedString
import com.cylaren.trader.controller.helper.extension.toDateTimeString
import com.cylaren.trader.controller.helper.extension.toGroupedString
import com.cylaren.trader.controller.helper.extension.toPercentString
import com.cylaren.trader.controller.helper.extension.toPx
import com.cylaren.trader.controller.helper.extension.toSignedPercentString
import com.cylaren.trader.controller.helper.extension.toSignedString
import com.cylaren.trader.controller.helper.extension.toTimestamp
import com.cylaren.trader.controller.helper.extension.visible
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.marketwatch.dialog.DrameVoDialogFragment
import com.cylaren.trader.controller.search.SearchPage
import com.cylaren.trader.controller.settings.ColumnSettingsPage
import com.daimajia.swipe.SwipeLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import core.Analytics
import core.PageListener
import core.Paginated
import core.RepeatingTask
import core.TradeHelper
import display.Fonts
import kotlinx.android.synthetic.main.fragment_marketwatch.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lookup.InstrumentLookup
import market.InstrumentRepository
import market.MarketSummary
import message.MessageRepository
import model.IndexDto
import model.InstrumentDto
import model.MarketDto
import model.MarketWatchDto
import model.MessageDto
import network.RequestTag
import picker.PickerView
import preferences.AssetSettings
import ql.a_2
import ql.b_2
import settings.SelectionState
import sort.InstrumentSorter
import subscription.SubscriptionManager
import util.AmountFormatter
import util.ColorResolver
import util.DialogHelper
import util.LinkOpener
import watch.MarketWatchRepository
import java.util.Date

class MarketWatchFragment : ListFragment(), Paginated, HomePage.HomeTab, PageListener {
    /**
     * The selection lives in the companion object, so every instance of this fragment in the
     * process reads and writes the same selected watch.
     */
    companion object {
        var selectedMarketWatchDto: MarketWatchDto = MarketWatchDto()

        /**
         * Replaces the shared selection with a freshly constructed MarketWatchDto, so later reads
         * no longer see the previous watch.
         */
        fun reset() {
            selectedMarketWatchDto = MarketWatchDto()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_marketwatch
    }

    /**
     * List scroll state, filled by onSaveInstanceState or onViewStateRestored.
     * updateInstrumentList applies it once to the next adapter and then clears it.
     */
    private var savedListState: Parcelable? = null
    private var primaryMarket: MarketDto? = null
    private var secondaryMarket: MarketDto? = null

    /**
     * Marked volatile because loadMarketData reads it and the request callbacks write it, so a
     * second summary request is not started while one is pending.
     */
    @Volatile
    private var loading: Boolean = false
    private var landscape: Boolean = false
    /**
     * Never set to true anywhere in this class, so onBackPressed returns true whenever the bottom
     * sheet is already hidden.
     */
    private var overlayShown = false

    private var toolsButton: View? = null
    private var searchButton: View? = null

    /**
     * Set only by showDrameVoDialog. Other classes can read it, but only this class can change it.
     */
    var lastInstrument: InstrumentDto? = null
        private set

    private var paused = false
    /**
     * Sort direction: bindSortColumn shows a down arrow for 1 and an up arrow for 0, and the
     * header click toggles it between the two with 1 - sortType.
     */
    private var sortType = 0
    private var needsReload = false
    /**
     * Column type used for sorting. 12 is the name column, which showBidAsk fills with the symbol,
     * so the list starts out sorted by symbol.
     */
    private var sortItem = 12
    /**
     * Working copy of the selected watch's instruments, refilled and re-sorted on every
     * updateInstrumentList call. The current ListAdapter holds this same list object.
     */
    private var instruments: ArrayList<InstrumentDto> = ArrayList()

    @SuppressLint("UseSparseArrays")
    private val itemBindings: HashMap<Int, RepeatingTask> = HashMap()
    /**
     * Holds the instrument set that was last passed to SubscriptionManager, so the next update can
     * be given both the new set and the previous one.
     */
    private val savedInstruments = ArrayList<InstrumentDto>()
    private val instrumentLookup = InstrumentLookup()
    private val instrumentRepository = InstrumentRepository()

    /**
     * Each access builds a new SelectionState, so defaultWatchType and precision are read fresh
     * every time.
     */
    private val formatter: SelectionState
        get() = SelectionState()

    private val settings: AssetSettings
        get() = AssetSettings

    /**
     * Rebuilds the left action bar items for the current orientation. The search button is only
     * created in portrait, so searchButton stays null in landscape.
     */
    override fun resetActionBar() {
        selectLayout?.setOnClickListener { onMarketInfoClick(it) }

        clearLeftActionBar()
        // In landscape the button shows the portrait icon and returns to the previous screen. In
        // portrait it shows the landscape icon and opens the landscape page.
        addActionBarItem(if (landscape) R.drawable.icon_portrait else R.drawable.icon_landscape) {
            onLandscapeButtonClick(it)
        }

        if (!landscape) {
            searchButton = addActionBarItem(R.drawable.icon_search_white) {
                onSearchButtonClick(it)
            }
        }

        toolsButton = addActionBarItem(R.drawable.icon_tools_white) {
            onToolsButtonClick(it)
        }
    }

    private fun onMarketInfoClick(view: View) {
        // Any exception thrown while building or showing the picker dialog is caught and ignored,
        // so the tap just does nothing.
        try {
            showMarketWatchPickerDialog(selectedMarketWatchDto)
        } catch (ignored: Exception) {
        }
    }

    private fun onLandscapeButtonClick(view: View) {
        if (landscape) {
            activityOrNull?.onBackPressed()
        } else {
            Analytics.logEvent("landscape_button_clicked", "source", "watch")
            startActivity2(MarketWatchLandscapePage::class.java)
        }
    }

    private fun onSearchButtonClick(view: View) {
        startActivity2(SearchPage::class.java)
        // The landscape page finishes itself after it opens search, so going back from search does
        // not return to landscape.
        if (landscape) {
            activityOrNull?.finish()
        }
    }

    private fun onToolsButtonClick(view: View) {
        showMoreMenu()
    }

    /**
     * selectInitialMarketWatch has to run first because it sets the landscape flag, which
     * inflateTableHeader and resetActionBar both read.
     */
    override fun setupView() {
        selectInitialMarketWatch()
        inflateTableHeader()
        resetActionBar()
        // In landscape the market bar is hidden. In portrait the bar only shows its loading state
        // and refresh hook when no summary newer than five minutes is cached.
        if (landscape) {
            marketBarView.gone()
        } else if (!ensureMarketData()) {
            setupMarketBar()
        }

        // The reload listener only acts while the page is visible. Once the connection returns, it
        // drops the current subscriptions and reloads without the pull-to-refresh spinner. When
        // the connection is lost, it records the current instrument set as subscribed.
        connectionLayout.setOnReloadRequestListener { connected ->
            if (isPageVisible()) {
                if (connected) {
                    clearInstrumentState()
                    refreshContent(true)
                } else {
                    saveInstrumentState()
                }
            }
        }

        // The showcase uses both toolsButton and searchButton with non-null assertions, and
        // searchButton only exists in portrait, so the tutorial is limited to portrait.
        if (!landscape) {
            showShowcaseTutorial()
        }
    }

    private fun showMarketWatchPickerDialog(selectedItem: MarketWatchDto) {
        val view = inflateView(R.layout.dialog_select_market_watch)
        val dialog = DialogHelper.showDialog(requireActivity(), view)
        // The list picker shows 3 rows in landscape and 5 in portrait. The type picker below
        // always shows 3 rows, one for each fixed type.
        val marketWatchListPickerView =
            PickerView(requireActivity(), Fonts.dpToPx(250), Fonts.dpToPx(40), if (landscape) 3 else 5, false)
        view.findViewById<LinearLayout>(R.id.marketWatchListLayout).addView(marketWatchListPickerView)
        val marketWatchTypePickerView =
            PickerView(requireActivity(), Fonts.dpToPx(250), Fonts.dpToPx(40), 3, false)
        view.findViewById<LinearLayout>(R.id.marketWatchTypeLayout).addView(marketWatchTypePickerView)
        marketWatchListPickerView.setBackgroundColor(ColorResolver.getColor(R.color.pickerBackground))
        marketWatchTypePickerView.setBackgroundColor(ColorResolver.getColor(R.color.pickerBackground))
        marketWatchTypePickerView.setTextColor(ColorResolver.getColor(R.color.pickerText))
        // The order these items are added sets the type indices used everywhere else: 0 is public
        // watches, 1 is user watches and 2 is bonds.
        marketWatchTypePickerView.addItem(getString(R.string.public_market_watches))
        marketWatchTypePickerView.addItem(getString(R.string.user_market_watches))
        marketWatchTypePickerView.addItem(getString(R.string.market_bonds))
        // Each time the type picker changes, the list picker is refilled with that type's watches.
        // The current watch stays highlighted if it belongs to that type.
        marketWatchTypePickerView.setOnItemSelectedListener(object : PickerView.OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                bindMarketWatchPicker(index, selectedItem, marketWatchListPickerView)
            }
        })
        // Opens the type picker on the current watch's type, so the dialog starts at the watch
        // that is shown now.
        marketWatchTypePickerView.selectItem(selectedItem.type)
        view.findViewById<TextView>(R.id.okTextView).setOnClickListener {
            onMarketWatchPickerConfirm(
                marketWatchTypePickerView,
                marketWatchListPickerView,
                dialog,
                it
            )
        }
    }

    /**
     * Reads both picker positions only when OK is pressed, then closes the dialog. A scroll on
     * either picker alone changes nothing.
     */
    private fun onMarketWatchPickerConfirm(
        marketWatchTypePickerView: PickerView,
        marketWatchListPickerView: PickerView,
        dialog: Dialog,
        view: View,
    ) {
        selectMarketWatch(
            marketWatchTypePickerView.getSelectedItemIndex(),
            marketWatchListPickerView.getSelectedItemIndex()
        )
        dialog.dismiss()
    }

    /**
     * Fills the list picker for one watch type. Type 2 always gets a single bonds entry and no
     * highlighted selection.
     */
    private fun bindMarketWatchPicker(type: Int, selectedItem: MarketWatchDto, picker: PickerView) {
        val list = ArrayList<String>()
        if (type == 2) {
            list.add(getString(R.string.market_bonds))
            picker.setItems(list)
            return
        }

        var selectedIndex = -1
        // The size check guards against a type index with no matching group in
        // marketWatchesByType, in which case the list stays empty.
        if (MarketWatchRepository.marketWatchesByType.size > type) {
            for (marketWatch in MarketWatchRepository.marketWatchesByType[type]) {
                if (marketWatch.id == selectedItem.id) {
                    // Takes the index before the title is added, so the index is the matching
                    // entry's position. For example, a match found as the third watch gives 2.
                    selectedIndex = list.size
                }
                list.add(marketWatch.title)
            }
        }

        // An empty type shows one red add-watch entry in its place. selectMarketWatch relies on
        // this and treats index 0 with no user watches as a request to create one.
        if (list.size == 0) {
            list.add(getString(R.string.add_market_watch))
            picker.setTextColor(ColorResolver.getColor(R.color.negativeColor))
        } else {
            picker.setTextColor(ColorResolver.getColor(R.color.pageText))
        }
        picker.setItems(list)
        if (selectedIndex >= 0) {
            picker.selectItem(selectedIndex)
        }
    }

    /**
     * Turns the picker's (type, index) pair into an action. Type 2 opens the bonds page, type 1
     * selects from the user watches, and anything else selects from the public watches. An index
     * past the end shows a toast instead.
     */
    private fun selectMarketWatch(type: Int, index: Int) {
        if (type == 2) {
            startActivity2(MarketBondPage::class.java)
            return
        }

        if (type == 1) {
            // Index 0 while there are no user watches can only be the add-watch entry, so this
            // opens the editor instead of selecting a watch.
            if (index == 0 && MarketWatchRepository.userMarketWatches.size == 0) {
                startActivity2(EditMarketWatchPage::class.java)
                return
            }

            if (index >= MarketWatchRepository.userMarketWatches.size) {
                showToastResource(R.string.select_correct_market_watch)
                return
            }
            setMarketWatch(MarketWatchRepository.userMarketWatches[index])
        } else {
            if (index >= MarketWatchRepository.publicMarketWatches.size) {
                showToastResource(R.string.select_correct_market_watch)
                return
            }

            setMarketWatch(MarketWatchRepository.publicMarketWatches[index])
        }
    }

    /**
     * Shows the instruments the watch already holds at once, with no subscription, then
     * refreshContent requests fresh data for it.
     */
    private fun setMarketWatch(marketWatch: MarketWatchDto) {
        selectedMarketWatchDto = marketWatch
        actionBarTitleTextView?.text = selectedMarketWatchDto.title
        updateInstrumentList(false)
        refreshContent()
    }

    /**
     * Chooses which watch to show at setup. The order of checks is: the first public watch when
     * that is the default type and no reload is pending. Next, if a reload is pending or the
     * current watch no longer exists, the last user watch (on reload) or the first user watch,
     * then the first public watch. Otherwise the title asks the user to pick, and the current
     * watch is refreshed.
     */
    private fun selectInitialMarketWatch() {
        landscape = Fonts.isLandscape(activityOrNull)
        if (!needsReload && formatter.defaultWatchType == 1 &&
            MarketWatchRepository.publicMarketWatches.isNotEmpty()
        ) {
            setMarketWatch(MarketWatchRepository.publicMarketWatches[0])
            return
        }

        if (needsReload || !MarketWatchRepository.exists(selectedMarketWatchDto.id)) {
            if (MarketWatchRepository.userMarketWatches.isNotEmpty()) {
                // needsReload is set by onActivityResult after a returning page succeeds. In that
                // case the last user watch is chosen, and the flag is cleared so this happens only
                // once.
                if (needsReload) {
                    needsReload = false
                    setMarketWatch(MarketWatchRepository.userMarketWatches.last())
                } else {
                    setMarketWatch(MarketWatchRepository.userMarketWatches[0])
                }
                return
            }

            if (MarketWatchRepository.publicMarketWatches.isNotEmpty()) {
                setMarketWatch(MarketWatchRepository.publicMarketWatches[0])
                return
            }

            // No watch of either kind exists here. The flag is cleared and execution falls through
            // to refreshContent with the existing selection.
            actionBarTitleTextView.text = getString(R.string.select_market_watch)
            needsReload = false
        }
        refreshContent()
    }

    /**
     * Leaves early while the cached summary is less than five minutes old. In that case
     * ensureMarketData has already applied the cached summary.
     */
    private fun loadMarketData() {
        if (ensureMarketData()) {
            return
        }

        // Guards against overlapping summary requests. The flag is reset when a response arrives
        // or the request fails.
        if (loading) {
            return
        }

        loading = true
        instrumentRepository.getMarketSummary().execute(lifecycleScope, null)
            .onSuccess {
                applyMarketData(it)
            }.onError {
                loading = false
                marketBarView.showError()
            }
    }

    /**
     * Clears the in-flight flag before anything else, so a fragment without a context or a null
     * summary still lets later requests start.
     */
    private fun applyMarketData(summary: MarketSummary?) {
        loading = false
        // No context means the fragment is detached, so the response is dropped without touching
        // any views.
        if (context == null) return
        if (summary == null) {
            marketBarView.showError()
            return
        }

        primaryMarket = summary.primaryMarket
        secondaryMarket = summary.secondaryMarket

        loading = false
        setupMarketInfoSheet()
    }

    /**
     * Registers two showcase steps, the tools button then the search button. createShowcase's
     * result is asserted non-null. When the sequence finishes, the list is rebuilt with a
     * subscription.
     */
    private fun showShowcaseTutorial() {
        a_2().apply {
            b(
                createShowcase(
                    toolsButton!!,
                    R.string.showcase_market_watch_tools_description,
                    "showcase_market_watch_tools_button"
                )!!
            )
            b(
                createShowcase(
                    searchButton!!,
                    R.string.showcase_market_watch_search_description,
                    "showcase_market_watch_search_button"
                )!!
            )

            doOnFinish {
                updateInstrumentList(true)
            }

            d()
        }
    }

    /**
     * Requests the watch's instruments through InstrumentLookup, tagged and with retry. Only
     * success updates the rows, but completion always stops the spinner and chains a market
     * summary load.
     */
    private fun loadInstruments(hideLoading: Boolean, noInstrument: Boolean) {
        instrumentLookup.getInstruments(selectedMarketWatchDto.id, noInstrument)
            .withTag(RequestTag("marketWatchFragment"))
            .withRetry()
            .execute(
                lifecycleScope, requireActivity()
            ).onSuccess {
                applyInstruments(it, noInstrument)
            }.onComplete {
                swipeLayout.isRefreshing = false
                loadMarketData()
            }
    }

    private fun applyInstruments(it: ArrayList<InstrumentDto>, noInstrument: Boolean) {
        // Stores a copy of the response, so later changes to the returned list do not reach the
        // selected watch.
        selectedMarketWatchDto.instruments = ArrayList(it)

        // Watch id -1 gets its own empty-state text. Every other id shares the generic empty-watch
        // text.
        emptyWatchTextView.text = getString(if (selectedMarketWatchDto.id == -1) {
            R.string.empty_asset_marketwatch
        } else {
            R.string.empty_market_watch
        })

        // The empty message appears only when noInstrument is false, meaning a user watch (type
        // 1), and the response held no instruments.
        emptyWatchTextView.setVisible(!noInstrument && selectedMarketWatchDto.instruments.isEmpty())

        updateInstrumentList(true)
    }

    @SuppressLint("SetTextI18n")
    private fun showMarketInfo(selectedItemPosition: Int) {

        // Tab position 1 shows the secondary market and every other position shows the primary
        // market. A null market leaves the sheet unchanged.
        val market = when (selectedItemPosition) {
            1 -> {
                secondaryMarket
            }

            else -> {
                primaryMarket
            }
        } ?: return

        marketValueTitleTextView.text = getString(
            when (selectedItemPosition) {
                1 -> {
                    R.string.market_value_first_and_second
                }

                else -> {
                    R.string.market_value
                }
            }
        )

        marketStatusTextView.text = getString(
            R.string.last_update_datetime,
            getString(if (market.status == 0) R.string.closed else R.string.open),
            market.updateTime.toDateTimeString(true)
        )

        val percentageChange = market.indexChangePercent.toSignedPercentString(formatter.precision)
        // The absolute index change is derived from the percent change. For example, an index of
        // 2,000,000 with a change of 1.5 gives 2,000,000 × 1.5 / 100 = 30,000.
        val volumeChange =
            (market.index * market.indexChangePercent / 100.0f).toSignedString(formatter.precision)

        overallIndexChangeTextView.text =
            "$percentageChange% ($volumeChange)"

        overallIndexChangeTextView.setTextColor(TradeHelper.getChangeColor(market.indexChangePercent))
        overallIndexTextView.text =
            market.index.toGroupedString()
        marketValueTextView.text =
            market.marketValue.toAbbreviatedString()
        priceInfoTextView.text =
            market.priceUpdateTime.toDateTimeString(true)

        tradeCountTextView.text =
            market.tradeCount.toAbbreviatedString()
        tradesValueTextView.text =
            market.tradesValue.toAbbreviatedString()
        tradesQuantityTextView.text =
            market.tradesQuantity.toAbbreviatedString()
    }

    /**
     * Returns false when InstrumentRepository's last update is at least five minutes old, so the
     * caller must fetch. Otherwise it returns true, and if this fragment has no primary market
     * yet, it first copies the cached summary in and builds the sheet.
     */
    private fun ensureMarketData(): Boolean {
        if (Date().toTimestamp() - InstrumentRepository.lastUpdateTime >= 5.minutesToMillis()) {
            return false
        }

        if (primaryMarket != null) {
            return true
        }

        val summary = InstrumentRepository.cachedSummary
        primaryMarket = summary?.primaryMarket
        secondaryMarket = summary?.secondaryMarket
        setupMarketInfoSheet()

        return true
    }

    private fun setupMarketBar() {
        marketBarView.showLoading()
        marketBarView.setOnRefreshClick { loadMarketData() }
    }

    /**
     * Wires the summary bottom sheet and colours the bar. It leaves early when the layout has no
     * sheet view, and it starts the sheet hidden.
     */
    private fun setupMarketInfoSheet() {
        if (marketInfoBottomSheet == null) return
        val behavior = BottomSheetBehavior.from(marketInfoBottomSheet)
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        Fonts.onTabChanged(marketTabLayout) {
            val selectedTabPosition = marketTabLayout.selectedTabPosition
            // Tab 0 lists indexes, tabs 1 and 2 show market figures, and the map button is offered
            // only on tabs 1 and 2.
            indexRecyclerView.setVisible(selectedTabPosition == 0)
            marketMapButton.setVisible(listOf(1, 2).contains(selectedTabPosition))

            if (selectedTabPosition == 0) {
                loadIndexList()
            } else {
                // Animates the layout change in the sheet, because showMarketInfo changes text
                // lengths and so the sheet size.
                TransitionManager.beginDelayedTransition(marketInfoBottomSheet)
                showMarketInfo(selectedTabPosition)
            }
        }

        collapseImageView.setOnClickListener {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        // Tapping the bar opens tab 2, which shows the primary market, and expands the sheet. A
        // peek height of 0 means that collapsing hides the sheet fully.
        marketBarView.setOnBarClick {
            marketTabLayout.getTabAt(2)?.select()
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.setPeekHeight(0)
        }

        marketMapButton.setOnClickListener {
            // Devices below KitKat get a toast instead of the map page.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                showToastResource(R.string.your_device_cannot_execute_this_action)
                return@setOnClickListener
            }

            val bundle = Bundle()
            val flags = emptyList<Int>()
            val intent = requireContext().intentFor(MarketMapPage::class.java, bundle)
            for (f in flags) {
                intent.addFlags(f)
            }
            startActivity(intent)
        }

        // The same index × percent / 100 change as in showMarketInfo. A negative result turns the
        // colour bar negative, while zero or positive turns it positive.
        val totalValue = primaryMarket!!.index * primaryMarket!!.indexChangePercent / 100.0f
        marketBarView.setValues(primaryMarket!!.index, totalValue)
        val gradientColor: Int =
            if (totalValue < 0) R.color.negativeColor else R.color.positiveColor
        colorBar.setBackgroundColor(
            getColorCompat(gradientColor)
        )
    }

    /**
     * Sends the ISINs of the whole watch plus the current sort column and direction, so the
     * instrument page can step through them in the same order. openType 2 is passed along
     * unexplained.
     */
    private fun openInstrumentPage(isin: String) {
        val intent = Intent(context, InstrumentPage::class.java)
        intent.putStringArrayListExtra(
            "isin_list",
            ArrayList(selectedMarketWatchDto.instruments.map { it.isin })
        )
        intent.putExtra("sortType", sortType)
        intent.putExtra("sortItem", sortItem)
        intent.putExtra("isin", isin)
        intent.putExtra("openType", 2)
        startActivity(intent)
    }

    /**
     * Resuming clears the paused flag before the fade-in, because showNotificationsAnimation does
     * nothing while paused is set.
     */
    override fun resumePage() {
        paused = false
        showNotificationsAnimation()
    }

    override fun pausePage() {
        paused = true
        hideNotificationsAnimation()
    }

    /**
     * Builds the tools menu dialog. Each entry closes the dialog and then starts its action.
     */
    private fun showMoreMenu() {
        Analytics.logEvent("settings_button_clicked", "source", "watch")

        val view: View = inflateView(R.layout.dialog_home_page_more)
        val dialog = DialogHelper.showDialog(requireActivity(), view)
        val listener: View.OnClickListener
        listener = View.OnClickListener {
            dialog.dismiss()
            takeScreenshot()
        }

        view.findViewById<LinearLayout>(R.id.watchesManagementButton)
            .setOnClickListener {
                startActivity2(
                    MarketWatchesManagementPage::class.java
                )
                dialog.dismiss()
            }

        view.findViewById<LinearLayout>(R.id.takeScreenshotButton)
            .setOnClickListener(listener)

        // Portrait and landscape column settings share one column array but store under different
        // keys. Only the landscape settings are limited to between 3 and 7 columns.
        view.findViewById<LinearLayout>(R.id.portraitColumnSettingsButton)
            .setOnClickListener {
                dialog.dismiss()
                startActivityWithBundle(
                    ColumnSettingsPage::class.java,
                    BaseFragment.ArgsBuilder()
                        .putString("name", "market_watch_table_order")
                        .putInt("array", R.array.market_watch_columns)
                        .putBoolean("landscape", landscape)
                )
            }

        view.findViewById<LinearLayout>(R.id.landscapeColumnSettingsButton)
            .setOnClickListener {
                dialog.dismiss()
                startActivityWithBundle(
                    ColumnSettingsPage::class.java,
                    BaseFragment.ArgsBuilder()
                        .putString("name", "market_watch_landscape_table_order")
                        .putInt("array", R.array.market_watch_columns)
                        .putInt("min", 3)
                        .putInt("max", 7)
                        .putBoolean("landscape", landscape)
                )
            }
    }

    /**
     * Captures the screenshot as a header plus rows for the rows currently visible. The header is
     * inflated without click binding, so it carries no sort arrows or listeners.
     */
    override fun takeScreenshot() {
        captureScreenshot(
            requireContext(),
            getString(
                R.string.slug_market_watch,
                selectedMarketWatchDto.title
            )
        ) { screenshotContainer: LinearLayout ->
            val listAdapter = listView.adapter as ListAdapter

            val tableTitleLayout = Fonts.inflate(requireContext(), R.layout.layout_table_title)
            inflateTableHeader(tableTitleLayout, false)
            screenshotContainer.addView(tableTitleLayout)

            // Only positions inside getVisibleRange are rendered. Null items are skipped.
            for (i in getVisibleRange(listView.firstVisiblePosition, listAdapter.count)) {
                val instrument = listAdapter.getItem(i)
                if (instrument != null) {
                    // Rows are built and added on the main thread
                    withContext(Dispatchers.Main) {
                        screenshotContainer.addView(createRow(i, instrument))
                    }
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    override fun captureScreenshot(
        context: Context,
        title: String,
        block: suspend (LinearLayout) -> Unit
    ) {
        super.captureScreenshot(context, title, block)
    }

    /**
     * Binds a header view, by default the fragment's own view. The name column is always bound as
     * type 12. All column slots are hidden first, then the first getColumnCount slots are shown
     * with their configured types.
     */
    fun inflateTableHeader(tableTitleView: View? = view, bindClicks: Boolean = true) {

        if (tableTitleView == null) return

        bindSortColumn(tableTitleView.findViewById(R.id.nameColumn), 12, bindClicks)
        for (item in TABLE_ITEMS) {
            tableTitleView.findViewById<View>(item).visibility = View.GONE
        }
        val columnCount = settings.getColumnCount(landscape)
        for (column in 0 until columnCount) {
            val view = tableTitleView.findViewById<View>(TABLE_ITEMS[column])
            bindSortColumn(
                view,
                settings.getColumnType(
                    column,
                    landscape
                ),
                bindClicks
            )
        }
    }

    /**
     * Shows one header cell. Its title comes from the short column names when the type index lies
     * inside that array, otherwise the existing title stays. The arrow is cleared first and only
     * redrawn when clicks are bound.
     */
    private fun bindSortColumn(
        view: View,
        i: Int,
        bindClicks: Boolean
    ) {
        view.visibility = View.VISIBLE
        if (i < resources.getStringArray(R.array.market_watch_columns_small).size) {
            view.findViewById<TextView>(R.id.titleTextView).text =
                resources.getStringArray(R.array.market_watch_columns_small)[i]
        }
        view.findViewById<ImageView>(R.id.arrowImageView).setImageBitmap(null)
        if (!bindClicks) return
        if (sortItem == i) {
            view.findViewById<ImageView>(R.id.arrowImageView)
                .setImageResource(
                    if (sortType == 1) R.drawable.icon_arrow_down_black else R.drawable.icon_arrow_up_black
                )
        }
        view.setOnClickListener {
            // Clicking the active column flips the direction (0↔1). Clicking another column makes
            // it active with direction 1. For example, clicking column 5 twice gives sortItem 5
            // with sortType 0.
            if (sortItem == i) {
                sortType = 1 - sortType
            } else {
                sortType = 1
                sortItem = i
            }
            // Rebuilds the header so the arrow moves, then re-sorts the rows without changing
            // subscriptions.
            inflateTableHeader()
            updateInstrumentList(false)
        }
    }

    /**
     * Copies the selected watch's instruments into the working list, optionally subscribes them,
     * registers them with InstrumentLookup, sorts them and installs a new adapter. It leaves early
     * when there is no view or when b_2.b returns true for the activity.
     */
    private fun updateInstrumentList(subscribe: Boolean) {
        if (view == null) return
        if (b_2.b(requireActivity())) return

        swipeLayout.setOnRefreshListener { refreshContent() }
        instruments.clear()
        for (instrument in selectedMarketWatchDto.instruments) {
            instruments.add(instrument)
        }

        // Subscribes before sorting. Only the caller decides whether this rebuild should change
        // subscriptions: a sort-only rebuild passes false.
        if (subscribe) {
            saveInstrumentState()
        }
        // Registering each instrument lets the rows' repeating tasks find the live copy later with
        // findByIsin.
        for (instrument in instruments) {
            InstrumentLookup.put(instrument)
        }

        InstrumentSorter.sort(
            instruments, InstrumentDto.SORT_KEYS[sortItem], sortType
        )

        listView.adapter = ListAdapter(instruments)

        // Saved scroll state is applied to the first adapter installed after it was saved, then
        // dropped so that later rebuilds keep their own position.
        if (savedListState != null) {
            listView.onRestoreInstanceState(savedListState)
            savedListState = null
        }

        // The holiday message appears only for a type 0 watch whose list came back empty after a
        // subscribing load.
        holidayTextView.setVisible(
            selectedMarketWatchDto.type == 0 && instruments.isEmpty() && subscribe
        )

        if (instruments.isEmpty()) {
            showNotifications()
        }
    }

    /**
     * Called by the row's repeating task. A null lookup result leaves the row as it is. Each
     * configured column is dimmed first if the instrument is suspended, then rebound.
     */
    fun updateRow(view: View, instrument: InstrumentDto?) {
        if (instrument == null) return
        val columnCount = settings.getColumnCount(landscape)
        for (index in 0 until columnCount) {
            val viewId = TABLE_ITEMS[index]
            if (instrument.isSuspended) {
                dimTextViews(view.findViewById(viewId))
            }
            showBidAsk(
                view.findViewById(viewId), settings.getColumnType(index, landscape), instrument
            )
        }
    }

    /**
     * The order is required: SubscriptionManager gets the new list and the previous set before
     * savedInstruments is replaced with the new set.
     */
    private fun saveInstrumentState() {
        SubscriptionManager.update("marketWatchFragment", true, false, instruments, savedInstruments)
        savedInstruments.clear()
        savedInstruments.addAll(instruments)
    }

    /**
     * Passes an empty new set with the previous set, then forgets the previous set, so nothing is
     * recorded as subscribed afterwards.
     */
    private fun clearInstrumentState() {
        SubscriptionManager.update("marketWatchFragment", true, false, ArrayList(), savedInstruments)
        savedInstruments.clear()
    }

    /**
     * Watch id 0 shows the add-watch panel and only loads the summary. Any other id shows the list
     * and loads its instruments. When isUpdate is true the pull-to-refresh spinner is not turned
     * on.
     */
    private fun refreshContent(isUpdate: Boolean = false) {
        // A missing addLayout means the view is not available, so nothing is shown or requested.
        if (addLayout == null) return

        if (selectedMarketWatchDto.id == 0) {

            addLayout.visible()
            listLayout.gone()

            addLayout.setOnClickListener {
                startActivity2(EditMarketWatchPage::class.java)
            }

            loadMarketData()
        } else {
            addLayout.gone()
            listLayout.visible()
            if (!isUpdate) swipeLayout.isRefreshing = true

            // For user watches the title is taken from the repository entry with the same id, so a
            // renamed watch shows its current name. first throws if no entry matches.
            actionBarTitleTextView.text = if (selectedMarketWatchDto.type == 1) MarketWatchRepository.userMarketWatches.first {
                it.id == selectedMarketWatchDto.id
            }.title else
                selectedMarketWatchDto.title

            // Only user watches (type 1) pass false as noInstrument, and that flag also decides
            // whether applyInstruments may show the empty message.
            loadInstruments(isUpdate, selectedMarketWatchDto.type != 1)
        }
    }

    private fun onInstrumentClick(instrument: InstrumentDto) {
        openInstrumentPage(instrument.isin)

        // In landscape the landscape page closes after opening the instrument page.
        if (landscape) {
            activityOrNull?.finish()
        }
    }

    /**
     * Long press is consumed only in portrait, where it opens the DrameVo dialog as a normal
     * order. In landscape it returns false.
     */
    private fun onInstrumentLongClick(instrument: InstrumentDto): Boolean {
        return if (!landscape) {
            showDrameVoDialog(instrument, false)
            true
        } else false
    }

    private fun placeOrder(instrument: InstrumentDto, side: Int) {
        instrument.apply {
            // Special market types go through the special order flow and all others through the
            // normal one. side is 1 for buy and 2 for sell.
            if (TradeHelper.isSpecialMarket(marketType)) {
                TradeHelper.openSpecialOrder(
                    requireActivity(),
                    this,
                    side,
                    landscape
                )
            } else TradeHelper.openOrder(
                requireActivity(),
                this,
                side,
                landscape
            )
        }
    }

    /**
     * Fills one cell for column type index (0–12). Types 0 and 1 show a price with its percent
     * change, or "--" when the instrument is suspended. Types 2 and 3 use the first order-book
     * level.
     */
    private fun showBidAsk(
        view: View,
        index: Int,
        instrument: InstrumentDto
    ) {
        view.visibility = View.VISIBLE
        when (index) {
            0 -> if (instrument.isSuspended) bindBigSmallColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.lastPrice
                ), R.color.pageText, "--"
            ) else bindChangeColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.lastPrice
                ), R.color.pageText, Pair(
                    instrument.lastPriceChangePercent, instrument.lastPriceChange
                )
            )

            1 -> if (instrument.isSuspended) bindBigSmallColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.closingPrice
                ), R.color.pageText, "--"
            ) else bindChangeColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.closingPrice
                ), R.color.pageText, Pair(
                    instrument.closingPriceChangePercent, instrument.closingPriceChange
                )
            )

            2 -> bindBigSmallColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.orderBook[0].buyPrice
                ), R.color.negativeColor, AmountFormatter.formatVolume(
                    instrument.orderBook[0].buyQuantity
                )
            )

            3 -> bindBigSmallColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.orderBook[0].sellPrice
                ), R.color.naturalColor, AmountFormatter.formatVolume(
                    instrument.orderBook[0].sellQuantity
                )
            )

            4 -> bindLongColumn(
                view,
                instrument.tradeVolume
            )

            5 -> bindLongColumn(
                view,
                instrument.tradeValue
            )

            6 -> bindTextColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.referencePrice
                )
            )

            // A formatted max price of "0" is shown as "--", so a missing limit does not read as a
            // real price of zero. The min price below is handled the same way.
            7 -> bindTextColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.maxPrice
                ).takeIf { it != "0" } ?: "--"
            )

            8 -> bindTextColumn(
                view,
                AmountFormatter.formatPrice(
                    instrument.minPrice
                ).takeIf { it != "0" } ?: "--"
            )

            9 -> bindLongColumn(
                view,
                instrument.tradeCount
            )

            // Types 10 and 11 show an icon instead of text, and tapping it opens the matching
            // link.
            10 -> bindImageColumn(
                view, R.drawable.icon_open_in_new
            ) {
                LinkOpener.open(
                    requireContext(),
                    instrument.infoUrl
                )
            }

            11 -> bindImageColumn(
                view, R.drawable.icon_tsetmc
            ) {
                LinkOpener.open(
                    requireContext(),
                    instrument.tsetmcUrl
                )
            }

            12 -> bindTextColumn(
                view,
                instrument.symbol
            )
        }
    }

    /**
     * Hides both text views and shows the icon with its click action.
     */
    private fun bindImageColumn(
        view: View,
        iconResId: Int,
        onClickListener: () -> Unit,
    ) {
        view.findViewById<LightTextViewAutoFit>(R.id.bigTextView).gone()
        view.findViewById<LightTextViewAutoFit>(R.id.smallTextView).gone()
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        imageView.setImageResource(iconResId)
        imageView.visible()
        imageView.setOnClickListener {
            onClickListener()
        }
    }

    /**
     * Shows one line of text by hiding the small view. The big view's colour is left unchanged.
     */
    private fun bindTextColumn(
        view: View,
        title: String?,
    ) {
        view.findViewById<LightTextViewAutoFit>(R.id.bigTextView)
            .setTextAutoFit(title)
        view.findViewById<LightTextViewAutoFit>(R.id.smallTextView).visibility = View.GONE
    }

    /**
     * The small line shows the percent change plus "%", and its colour comes from the sign of the
     * absolute change. For example, a change of -120 is negative and 0 uses the page text colour.
     */
    private fun bindChangeColumn(
        view: View,
        title: String,
        @ColorRes textColor: Int,
        subsequence: Pair<Double, Long>,
    ) {

        bindBigSmallColumn(
            view,
            title,
            textColor,
            subsequence.first.toPercentString(
                formatter.precision
            ) + "%"
        )

        view.findViewById<LightTextViewAutoFit>(R.id.smallTextView).setTextColor(
            ColorResolver.getColor(
                when {
                    subsequence.second < 0 -> R.color.negativeColor
                    subsequence.second > 0 -> R.color.positiveColor
                    else -> R.color.pageText
                }
            )
        )
    }

    /**
     * Sets the big text with its colour and the small text with no colour change, so the small
     * line keeps whatever colour it already had.
     */
    private fun bindBigSmallColumn(
        view: View,
        title: String,
        @ColorRes colorId: Int,
        subTitle: String,
    ) {
        val bigTextView: LightTextViewAutoFit = view.findViewById(R.id.bigTextView)
        bigTextView.setTextAutoFit(title)
        bigTextView.setTextColor(
            ColorResolver.getColor(colorId)
        )
        val smallTextView: LightTextViewAutoFit = view.findViewById(R.id.smallTextView)
        smallTextView.setTextAutoFit(subTitle)
    }

    private fun bindLongColumn(
        view: View,
        value: Long,
    ) {

        bindTextColumn(
            view,
            AmountFormatter.formatVolume(value)
        )
    }

    /**
     * Colours both text lines of a cell with the disabled colour. Bind calls made afterwards can
     * override the big line's colour.
     */
    private fun dimTextViews(
        view: View,
    ) {
        val bigTextView1: LightTextViewAutoFit = view.findViewById(R.id.bigTextView)
        bigTextView1.setTextColor(
            ColorResolver.getColor(
                R.color.disabledText
            )
        )
        val smallTextView1: LightTextViewAutoFit = view.findViewById(R.id.smallTextView)
        smallTextView1.setTextColor(
            ColorResolver.getColor(
                R.color.disabledText
            )
        )
    }

    /**
     * Inflates a new row view for every call and wires clicks, the buy and sell buttons, the
     * symbol and each configured column. The first row also starts the swipe hint or the showcase.
     */
    private fun createRow(position: Int, instrument: InstrumentDto): View {
        val view = inflateView(R.layout.layout_table_instrument_item)

        // Suspended rows get their own background. The others alternate by position: position 3 is
        // odd and gets the secondary row colour, position 4 the primary.
        view.setBackgroundColor(
            ColorResolver.getColor(
                if (instrument.isSuspended) {
                    R.color.secondaryPageBackground
                } else if (position % 2 == 1) {
                    R.color.secondaryTableRow
                } else {
                    R.color.primaryTableRow
                }
            )
        )

        view.findViewById<LinearLayout>(R.id.mainLayout).setOnLongClickListener { onInstrumentLongClick(instrument) }
        view.findViewById<LinearLayout>(R.id.mainLayout).setOnClickListener { onInstrumentClick(instrument) }

        view.findViewById<TextView>(R.id.buyButton).setOnClickListener { onBuyClick(instrument) }
        view.findViewById<TextView>(R.id.sellButton).setOnClickListener { onSellClick(instrument) }

        view.findViewById<LightTextViewAutoFit>(R.id.nameTextView).text = instrument.symbol
        if (instrument.isSuspended) {
            view.findViewById<LightTextViewAutoFit>(R.id.nameTextView)
                .setTextColor(ColorResolver.getColor(R.color.disabledText))
        }
        val columnCount = settings.getColumnCount(
            landscape
        )
        for (index in 0 until columnCount) {
            val bindingId = TABLE_ITEMS[index]
            if (instrument.isSuspended) {
                dimTextViews(view.findViewById(bindingId))
            }
            showBidAsk(
                view.findViewById(bindingId), settings.getColumnType(
                    index, landscape
                ), instrument
            )
        }

        // While swipe hints remain, the first row hides the notifications, plays the hint, and
        // then retries the showcase. Once none remain, it shows the showcase directly.
        if (position == 0) {
            if (settings.swipeHintCount > 0) {
                hideNotificationsAnimation()
                val layout = view.findViewById<SwipeLayout>(R.id.swipeLayout)

                TradeHelper.showSwipeHint(layout, true) {
                    retryDrameVoShowcase(
                        view
                    )
                }

            } else {
                showDrameVoShowcase(view)
            }
        }
        return view
    }

    private fun showDrameVoShowcase(view: View) {
        // Waits for layout, because the showcase is anchored to the row view's position on screen.
        // Dismissing it shows the notifications. Skipping it shows them only while an activity
        // exists and b_2.b returns false.
        view.doOnLayout {
            val showcase = activityOrNull?.buildShowcase(
                view,
                R.string.showcase_fast_order,
                "showcase_market_watch_list_item",
                onDismiss = {
                    showNotifications()
                },
                onSkip = {
                    if (activityOrNull != null) {
                        if (!b_2.b(requireActivity())) {
                            showNotifications()
                        }
                    }
                }
            )
            showcase?.C()
        }
    }

    private fun retryDrameVoShowcase(
        view: View,
    ) {
        // Uses up one hint each time, so after swipeHintCount rows the hint stops and the showcase
        // runs right away. The showcase is started 500 ms later.
        settings.swipeHintCount = settings.swipeHintCount - 1
        view.postDelayed({
            showDrameVoShowcase(view)
        }, 500)
    }

    fun showDrameVoDialog(
        instrument: InstrumentDto,
        isFastHandOrder: Boolean,
    ) {
        // Without an activity no dialog is shown and lastInstrument is left unchanged.
        if (activityOrNull == null) return

        DrameVoDialogFragment(
            instrument,
            isFastHandOrder,
        ).show(childFragmentManager, "")

        lastInstrument = instrument
    }

    /**
     * Builds the notification list at most once. Later calls only fade it in unless force is true.
     * The items are the active bid notifications plus one synthetic message when important
     * messages exist and are unread.
     */
    private fun showNotifications(
        messageCount: Int = MessageRepository.importantMessageCount,
        force: Boolean = false
    ) {
        if (initialBidNotificationList.adapter != null) {
            showNotificationsAnimation()
            if (!force) {
                return
            }
        }

        val bidNotifications = settings.bidNotifications.filter { it.isActive }

        val messages = if (MessageRepository.hasImportantMessages && !MessageRepository.isImportantMessageRead) {
            listOf(
                MessageDto().apply {
                    text = resources.getQuantityString(
                        R.plurals.you_have_important_message,
                        messageCount
                    )
                })
        } else {
            emptyList()
        }

        // Bid notifications come first, followed by the important-message entry when there is one.
        val items = bidNotifications + messages

        // Starts transparent so that showNotificationsAnimation's alpha == 0 check fades the list
        // in.
        initialBidNotificationList.alpha = 0f

        initialBidNotificationList.layoutManager = LinearLayoutManager(context)

        initialBidNotificationList.adapter = NotificationAdapter(
            items
        ).apply {
            setOnDismissListener(object : OnNotificationDismissListener {
                override fun onDismiss() {
                    // Dismissing a notification hides the whole list.
                    initialBidNotificationList.gone()
                }
            })
        }

        initialBidNotificationList.layoutParams = initialBidNotificationList.layoutParams.apply {
            // The height is set to 100 units per item, converted with toPx. For example, 3 items
            // give 300 converted units.
            height = items.size * 100.toPx()
        }

        showNotificationsAnimation()
        initialBidNotificationList.setVisible(items.isNotEmpty())
    }

    /**
     * Does nothing while paused, and only fades in from exactly 0, so a fade already in progress
     * is not restarted.
     */
    private fun showNotificationsAnimation() {
        if (paused) return
        if (initialBidNotificationList.alpha == 0f) {
            initialBidNotificationList.animate().alpha(1f)
        }
    }

    /**
     * Only fades out from exactly 1. During a fade-in the list is left alone.
     */
    private fun hideNotificationsAnimation() {
        if (initialBidNotificationList.alpha == 1f) {
            initialBidNotificationList.animate().alpha(0f)
        }
    }

    /**
     * Uses the repository's cached index list when there is one. Otherwise it shows progress and
     * requests the indexes with retry, and only success fills the list.
     */
    private fun loadIndexList() {
        if (InstrumentRepository.cachedIndexes != null) {
            setIndexList(InstrumentRepository.cachedIndexes!!)
        } else {
            indexRecyclerView.showProgress()
            instrumentRepository.getIndexes()
                .withRetry()
                .execute(
                    lifecycleScope, requireActivity()
                ).onSuccess {
                    setIndexList(it)
                }
        }
    }

    private fun setIndexList(indexes: List<IndexDto>) {
        indexRecyclerView.layoutManager = LinearLayoutManager(context)
        indexRecyclerView.adapter = IndexAdapter(
            indexes
        )
    }

    /**
     * While the sheet is open, back press only hides it and returns false. Otherwise it returns
     * the inverse of overlayShown.
     */
    override fun onBackPressed(): Boolean {
        val behavior = BottomSheetBehavior.from(
            marketInfoBottomSheet
        )
        if (behavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            return false
        }

        return !overlayShown
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful results matter. needsReload makes the next selectInitialMarketWatch pick
        // the last user watch.
        if (resultCode != Activity.RESULT_OK) return
        needsReload = true
        // For request codes 100 and 1003, the instrument with the last saved ISIN is looked up and
        // shown in the fast order dialog. If it is found the reload flag is cleared again.
        // lastIsin is asserted non-null.
        if (arrayOf(100, 1003).contains(requestCode)) {
            val instrument = InstrumentLookup.findByIsin(
                AssetSettings.lastIsin!!
            )

            instrument?.let {
                showDrameVoDialog(
                    it,
                    true
                )
                needsReload = false
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Drops this fragment's subscriptions and stops every row refresh task before the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        clearInstrumentState()
        itemBindings.forEach {
            it.value.stop()
        }
        super.onDestroy()
    }

    /**
     * While paused, TradeHelper no longer holds this page as the active one. It is registered
     * again on resume.
     */
    override fun onPause() {
        TradeHelper.setActivePage(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        TradeHelper.setActivePage(this)
    }

    /**
     * Saves the list scroll state both in the bundle and in the field, so a rebuild in the same
     * instance can restore it too.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        savedListState = listView.onSaveInstanceState()
        outState.putParcelable("list", savedListState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedListState = savedInstanceState?.getParcelable("list")
    }

    private fun onBuyClick(
        instrument: InstrumentDto,
    ) {
        Analytics.logEvent("buy_sell_button_clicked", "source", "watch")
        placeOrder(instrument, 1)
    }

    private fun onSellClick(
        instrument: InstrumentDto,
    ) {
        Analytics.logEvent("buy_sell_button_clicked", "source", "watch")
        placeOrder(instrument, 2)
    }

    /**
     * Row adapter over the sorted working list. It requires an attached activity when constructed,
     * and it does not reuse convertView.
     */
    inner class ListAdapter(private var items: ArrayList<InstrumentDto>) :
        ArrayAdapter<InstrumentDto>(activityOrNull!!, -1, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = createRow(position, items[position])
            // The row at this position has been rebuilt, so the task for the old row view is
            // stopped before a new task is tied to the new view.
            itemBindings[position]?.stop()
            // Periodically refreshes the row with the latest instrument data
            itemBindings[position] = RepeatingTask({
                // The task stops itself once the list has shrunk below its position. Otherwise it
                // rebinds the row from the live instrument found by ISIN.
                if (items.size <= position) {
                    itemBindings[position]?.stop()
                } else {
                    updateRow(view, InstrumentLookup.findByIsin(items[position].isin))
                }
            })
            return view
        }
    }
}
