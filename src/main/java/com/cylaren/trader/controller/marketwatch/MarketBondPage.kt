/*
 * Shows market bonds in a sortable, filterable table whose columns follow the current orientation.
 * fetchBonds asks MarketBondsRepository for bonds using the filter fields and stores them in
 * bondList. updateListView then sorts that list and gives it to a new adapter, whose rows
 * createRowView builds and bindCell fills. Sort column, sort direction, orientation and filters
 * are shared fields. Header clicks change the sort and redraw the header and list. The tools sheet
 * changes filters and refetches when it is cancelled.
 */
package com.cylaren.trader.controller.marketwatch

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.doOnLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import activity.BaseActivity
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatDouble
import com.cylaren.trader.controller.helper.extension.formatInteger
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.normalizeDate
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.wrapIf
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.order.add.AddOrderPage
import com.cylaren.trader.controller.order.offline.AddOfflineOrderPage
import com.cylaren.trader.controller.settings.ColumnSettingsPage
import com.daimajia.swipe.SwipeLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.ui.AnalyticsLogger
import app.ui.ColumnFragment
import constants.SORT_KEYS
import util.ViewUtils
import app.dto.MarketBond
import app.dto.StockInfo
import app.context.ViewIds
import app.data.instrument.InstrumentRepository
import app.data.repository.ErrorLogger
import app.settings3.AppSettings
import app.market.MarketBondsRepository
import app.settings.TradingSettings
import app.order3.SortableItem
import app.media.Browser
import app.media.DialogHelper
import app.media.ActivityProvider

class MarketBondPage : BaseActivity() {
    private var hasActivityResult = false
    /**
     * Last list the repository returned, or null until the first fetch succeeds. updateListView
     * does nothing while it is null and sorts it in place.
     */
    private var bondList: ArrayList<MarketBond>? = null
    /**
     * Scroll state of the list waiting to be applied. The next updateListView restores it once and
     * then clears it.
     */
    private var listState: Parcelable? = null
    /**
     * Chooses which column count and order TradingSettings returns. It is re-read from
     * ViewUtils.isLandscape when the page initialises and when orientation is toggled.
     */
    private var landscape = false
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Column number in bindCell's numbering, also used as the index into SORT_KEYS. The start
     * value 12 is the symbol column.
     */
    private var sortItem = 12

    /**
     * Either 0 or 1. A value of 1 draws the down arrow and 0 the up arrow, and header clicks flip
     * it with 1 - sortType.
     */
    private var sortType = 0
    /**
     * Filter flag passed to the repository on each fetch. Changing it only takes effect on the
     * next fetchBonds.
     */
    private var profitableOnly = true
    private var nonProfitableOnly = true
    /**
     * Returns the TradingSettings object. It supplies the visible column count, the column order
     * per orientation and the swipe-hint counter.
     */
    val tableConfig: TradingSettings
        get() = TradingSettings
    /**
     * Interval value sent to the repository, derived from payInterestIndex when a selection is
     * made. It starts at 0.
     */
    private var payInterestInterval = 0
    /**
     * Position in pay_interest_interval_items, used to show the selected label when the sheet
     * opens.
     */
    private var payInterestIndex = 0


    /**
     * Passes -1 as the layout resource because getView builds each row itself.
     */
    private inner class MarketBondAdapter(var bonds: ArrayList<MarketBond>) :
        ArrayAdapter<MarketBond>(
            this@MarketBondPage, -1, bonds
        ) {
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val bond = bonds[pos]
            val rowView = createRowView(pos, bond)
            bindRowValues(rowView, bonds[pos])
            return rowView
        }
    }

    /**
     * Fills the first getBondDivider(landscape) slots of a row. Slot i gets the column returned by
     * getBondTableOrder(i, landscape). For example, if that returned 9 for slot 0, the first slot
     * would show ytmPercent.
     */
    private fun bindRowValues(rowView: View, bond: MarketBond?) {
        if (bond == null) return
        val size = tableConfig.getBondDivider(landscape)
        for (i in 0..<size) {
            val viewId = ColumnFragment.columnIds[i]
            val cellView = rowView.findViewById<View>(viewId)
            bindCell(cellView, tableConfig.getBondTableOrder(i, landscape), bond)
        }
    }

    /**
     * Runs after each fetch, sort click and resume. It stops the refresh spinner and sorts
     * bondList. It installs a fresh adapter, applies any pending scroll state and shows the empty
     * text only for an empty list.
     */
    private fun updateListView() {
        val bonds = bondList ?: return
        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
            .also { layout ->
                layout.isRefreshing = false
                layout.setOnRefreshListener { fetchBonds() }
            }

        // Sorts bondList in place, so later redraws start from the sorted order. sortItem must
        // stay a valid index into SORT_KEYS.
        SortableItem.sort(bonds, SORT_KEYS[sortItem], sortType)
        val listView = findViewById<ListView>(ViewIds.listView)
        // A new adapter resets the scroll position, so the saved state is applied right after it.
        listView.adapter = MarketBondAdapter(bonds)

        listState?.let {
            listView.onRestoreInstanceState(it)
            listState = null
        }

        findViewById<TextView>(ViewIds.emptyWatchTextView).also {
            it.setVisibilityState(bonds.isEmpty())
        }
    }


    /**
     * The default container is resolved through the view cache at each call. The name column is
     * always bound as column 12. All slots are hidden first, so slots beyond the current divider
     * stay hidden after a switch from a wider layout. With clickable false, only titles are set.
     */
    private fun updateHeader(containerLayout: View? = findCachedView(ViewIds.containerLayout), clickable: Boolean = true) {
        containerLayout?.also {
            it.findViewById<View>(ViewIds.nameColumn).also { x ->
                bindHeaderCell(x, 12, clickable)
            }
            for (id in ColumnFragment.columnIds) {
                it.findViewById<View>(id).also { x ->
                    x.visibility = View.GONE
                }
            }
            val size = tableConfig.getBondDivider(landscape)
            for (i in 0..<size) {
                val viewId = ColumnFragment.columnIds[i]
                it.findViewById<View>(viewId).also { x ->
                    bindHeaderCell(x, tableConfig.getBondTableOrder(i, landscape), clickable)
                }
            }
        }
    }

    /**
     * Shows one header cell. The title is set only when the index fits the short title array. The
     * arrow is cleared first, so a header that lost the sort shows none. Non-clickable headers
     * return before getting an arrow or a listener.
     */
    private fun bindHeaderCell(headerView: View, index: Int, clickable: Boolean) {
        headerView.also { header ->
            header.visibility = View.VISIBLE
            if (index < resources.getStringArray(R.array.market_bond_columns_small).size) {
                header.findViewById<TextView>(ViewIds.titleTextView).also {
                    it.text = resources.getStringArray(R.array.market_bond_columns_small)[index]
                }
            }
            header.findViewById<ImageView>(ViewIds.arrowImageView).also {
                it.setImageBitmap(null)
            }
            if (!clickable) return
            if (sortItem == index) {
                header.findViewById<ImageView>(ViewIds.arrowImageView).also {
                    val id = if (sortType == 1) {
                        R.drawable.icon_arrow_down_black
                    } else {
                        R.drawable.icon_arrow_up_black
                    }
                    it.setImageResource(id)
                }
            }
            header.setOnClickListener {
                // Clicking the current sort column flips the direction, another column sorts by it
                if (sortItem == index) {
                    // For example, with sortItem 9 and sortType 1, clicking column 9 gives
                    // sortType 0 and the up arrow. Clicking column 4 instead gives sortItem 4 and
                    // sortType 1, which is the down arrow.
                    sortType = 1 - sortType
                } else {
                    sortType = 1
                    sortItem = index
                }
                // The header is redrawn first so its arrows match the order the list is about to
                // use.
                updateHeader()
                updateListView()
            }
        }
    }

    /**
     * Used by onCreate and by the orientation toggle. It re-reads orientation and starts a fetch,
     * redraws the header, rebuilds the toolbar icons and registers the reload listener.
     */
    private fun initPage() {
        updateOrientationAndReload()
        updateHeader()
        setupToolbar()
        findViewById<ConnectionLayout>(ViewIds.connectionLayout)
            .setOnReloadRequestListener { proxyChanged ->
                if (!isFinishing && proxyChanged) {
                    // Passes true so fetchBonds does not force the spinner on.
                    fetchBonds(true)
                }
            }
    }

    /**
     * With refresh false, the spinner is turned on here; pull-to-refresh already shows its own. A
     * successful result replaces bondList and redraws the list. The onResult handler turns the
     * spinner off.
     */
    private fun fetchBonds(refresh: Boolean = false) {
        if (!refresh) {
            findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
                .setRefreshing(true)
        }

        MarketBondsRepository().getBonds(profitableOnly, nonProfitableOnly, payInterestInterval)
            .addHandler(ErrorLogger("marketBondPage"))
            .runOn(lifecycleScope, this)
            .onSuccess { items: ArrayList<MarketBond> ->
                bondList = items
                updateListView()
            }
            .onResult {
                findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
                    .setRefreshing(false)
            }
    }

    /**
     * updateData records whether a filter changed while the sheet was open. Filter changes end
     * with cancel(), which runs the cancel listener and refetches. The column settings button uses
     * dismiss(), which does not run the cancel listener, so no refetch happens on that path.
     */
    private fun showToolsSheet() {
        var updateData = false
        val bottomSheetView = inflateItem(R.layout.layout_market_bond_bottom_sheet)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(bottomSheetView)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.show()

        dialog.findViewById<ViewGroup>(R.id.design_bottom_sheet)?.also { layout ->
            // Show the whole sheet once it has been measured
            layout.doOnLayout {
                layout.updateLayoutParams<ViewGroup.LayoutParams> {
                    // Setting the peek height to the measured height makes the sheet open fully
                    // instead of partly collapsed.
                    BottomSheetBehavior.from(layout).peekHeight = layout.measuredHeight
                }
            }
        }
        dialog.setOnCancelListener {
            if (updateData) {
                fetchBonds()
            }
        }
        bottomSheetView.findViewById<TextView>(ViewIds.columnSettingsButton).setOnClickListener {
            dialog.dismiss()
            showMoreDialog()
        }
        bottomSheetView.findViewById<TextView>(ViewIds.payInterestIntervalSelector).also { selector ->
            val payInterestIntervalItems = resources.getStringArray(R.array.pay_interest_interval_items)
            selector.text = payInterestIntervalItems[payInterestIndex]
            selector.setOnClickListener {
                // Stores both the list position and the derived interval, updates the label, then
                // cancels so the cancel listener refetches.
                DialogHelper.showSelectDialog(this, R.array.pay_interest_interval_items) { which ->
                    payInterestIndex = which
                    // The last two items stand for 6 and 12 months
                    payInterestInterval = when (which) {
                        5 -> 6
                        6 -> 12
                        else -> which
                    }
                    selector.text = payInterestIntervalItems[which]
                    updateData = true
                    dialog.cancel()
                }
            }
        }
        bottomSheetView.findViewById<SwitchCompat>(ViewIds.profitableSwitch).also {
            it.isChecked = profitableOnly
            it.setOnCheckedChangeListener { _, isChecked ->
                profitableOnly = isChecked
                updateData = true
                // Waits 700 ms before cancelling. The cancel then triggers the refetch through the
                // sheet's cancel listener.
                it.postDelayed({ dialog.cancel() }, 700)
            }
        }
        bottomSheetView.findViewById<SwitchCompat>(ViewIds.nonProfitableSwitch).also {
            it.isChecked = nonProfitableOnly
            it.setOnCheckedChangeListener { _, isChecked ->
                nonProfitableOnly = isChecked
                updateData = true
                it.postDelayed({ dialog.cancel() }, 700)
            }
        }
    }

    /**
     * Each button opens ColumnSettingsPage with the preference name to edit and the column array.
     * The landscape variant also passes min 3 and max 7.
     */
    private fun showMoreDialog() {
        val contentView = inflateItem(R.layout.dialog_asset_page_more)
        val dialog = DialogHelper.showViewDialog(this, contentView)
        contentView.findViewById<LinearLayout>(ViewIds.columnPortraitSettingsButton).setOnClickListener {
            dialog.dismiss()
            startActivityWithBundle(
                ColumnSettingsPage::class.java, BundleBuilder()
                    .putString("name", "market_bond_portrait_table_order")
                    .putInt("array", R.array.market_bond_columns)
                    .putBoolean("landscape", landscape)
            )
        }
        contentView.findViewById<LinearLayout>(ViewIds.columnLandscapeSettingsButton).setOnClickListener {
            dialog.dismiss()
            startActivityWithBundle(
                ColumnSettingsPage::class.java, BundleBuilder()
                    .putString("name", "market_bond_landscape_table_order")
                    .putInt("array", R.array.market_bond_columns)
                    .putInt("min", 3)
                    .putInt("max", 7)
                    .putBoolean("landscape", landscape)
            )
        }
    }

    /**
     * Every cell writes into the large text view, and the small one is hidden.
     */
    private fun bindBigText(rowView: View, text: String) {
        val bigTextView = rowView.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView)
        bigTextView.updateText(text)
        val smallTextView = rowView.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView)
        smallTextView.hide()
    }

    private fun bindIntValue(rowView: View, text: String, value: Int?) {
        // A null value becomes 0, so it gets no parentheses.
        bindLongValue(rowView, text, (value ?: 0).toLong())
    }

    /**
     * Text color comes from DialogHelper.colorFor using the value. For example, a value of -3 also
     * wraps its text as (text).
     */
    private fun bindLongValue(rowView: View, text: String, value: Long) {
        rowView.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).also {
            it.setTextColor(DialogHelper.colorFor(this, value.toDouble()))
        }
        // Negative values are shown in parentheses
        val finalText = text.wrapIf(value < 0L, "(", ")")!!
        bindBigText(rowView, finalText)
    }

    /**
     * Same rule as bindLongValue for decimal values, with the sign check against 0.0.
     */
    private fun bindPercentValue(rowView: View, text: String, value: Double) {
        rowView.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).also {
            it.setTextColor(DialogHelper.colorFor(this, value))
        }
        val finalText = text.wrapIf(value < 0.0, "(", ")")!!
        bindBigText(rowView, finalText)
    }

    /**
     * Even indexes get the primary background and odd ones the secondary. Tapping the row opens
     * the instrument page. Buy passes side 1 and sell side 2. When DialogHelper.isTradingClosed
     * reports closed for defaultLimit, the user picks between the offline and the online order
     * page.
     */
    private fun createRowView(index: Int, bond: MarketBond): View {
        val rowView = inflateItem(R.layout.layout_table_instrument_item)
        val backgroundColorRes = when {
            index % 2 == 1 -> R.color.secondaryTableRow
            else -> R.color.primaryTableRow
        }
        rowView.setBackgroundColor(ActivityProvider.getColor2(backgroundColorRes))
        rowView.findViewById<LightTextViewAutoFit>(ViewIds.nameTextView).setText(bond.symbol)
        rowView.findViewById<LinearLayout>(ViewIds.mainLayout)
            .setOnClickListener { openInstrumentPage(bond.instrumentIsin) }
        rowView.findViewById<TextView>(ViewIds.buyButton).setOnClickListener {
            when (DialogHelper.isTradingClosed(bond.defaultLimit)) {
                true -> {
                    DialogHelper.showOfflineOnlineSelector(
                        { openOfflineOrderPage(bond.instrumentIsin, 1) },
                        { openOrderPage(bond.instrumentIsin, 1) }
                    )
                }
                else -> {
                    openOrderPage(bond.instrumentIsin, 1)
                }
            }
        }
        rowView.findViewById<TextView>(ViewIds.sellButton).setOnClickListener {
            when (DialogHelper.isTradingClosed(bond.defaultLimit)) {
                true -> {
                    DialogHelper.showOfflineOnlineSelector(
                        { openOfflineOrderPage(bond.instrumentIsin, 2) },
                        { openOrderPage(bond.instrumentIsin, 2) }
                    )
                }
                else -> {
                    openOrderPage(bond.instrumentIsin, 2)
                }
            }
        }
        val size = tableConfig.getBondDivider(landscape)
        for (i in 0..<size) {
            val viewId = ColumnFragment.columnIds[i]
            val cellView = rowView.findViewById<View>(viewId)
            bindCell(cellView, tableConfig.getBondTableOrder(i, landscape), bond)
        }
        // The first row plays the swipe hint while hints remain
        if (index == 0 && tableConfig.getBondSwipeHints() > 0) {
            rowView.findViewById<SwipeLayout>(ViewIds.swipeLayout).also { layout ->
                DialogHelper.postSwipe(layout, true) { tableConfig.setBondSwipeHints(tableConfig.getBondSwipeHints() - 1) }
            }
        }
        return rowView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK return before reaching the superclass.
        if (resultCode != RESULT_OK) return
        hasActivityResult = true
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initPage looks up the list, header and toolbar views.
        setContentView(R.layout.activity_market_bond)

        updateOrientationAndReload()
        initPage()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        savedInstanceState ?: return
        super.onRestoreInstanceState(savedInstanceState)
        // Kept in listState until the next updateListView restores it.
        listState = savedInstanceState.getParcelable("list")
    }

    /**
     * Redraws from the stored bondList without fetching. Before the first result arrives,
     * updateListView returns early.
     */
    override fun onResume() {
        super.onResume()
        updateHeader()
        updateListView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Also kept in listState, so an updateListView on the same instance restores this
        // position.
        listState = findViewById<ListView>(ViewIds.listView).onSaveInstanceState()
        outState.putParcelable("list", listState)
    }

    private fun openInstrumentPage(isin: String) {
        // Sends the current sort settings along with the ISIN.
        startActivityWithBundle(
            InstrumentPage::class.java, BundleBuilder()
                .putInt("sortType", sortType)
                .putInt("sortItem", sortItem)
                .putString("isin", isin)
                .putInt("openType", 1)
        )
    }

    private fun openOfflineOrderPage(isin: String, type: Int) {
        // Returns without opening anything when InstrumentRepository has no entry for this ISIN.
        // Market and security id are sent as strings.
        val bond = findBond(isin) ?: return
        startActivityWithBundle(
            AddOfflineOrderPage::class.java, BundleBuilder()
                .putString("instrument", bond.isin)
                .putInt("orderSide", type)
                .putString("marketId", bond.market.toString())
                .putString("securityId", bond.securityId.toString())
        )
    }

    private fun openOrderPage(isin: String, orderSide: Int) =
        startActivityWithBundle(
            AddOrderPage::class.java, BundleBuilder()
                .putString("instrument", isin)
                .putInt("orderSide", orderSide)
        )

    /**
     * Adds the tools, orientation and help icons. The orientation icon shows the orientation it
     * switches to.
     */
    private fun setupToolbar() {
        setActionBarTitleRes(R.string.market_bonds)
        setupBackButton()
        addLeftIcon(R.drawable.icon_tools_white) {
            showToolsSheet()
        }
        addLeftIcon(if (landscape) R.drawable.icon_portrait else R.drawable.icon_landscape) {
            // Asks for the opposite orientation, re-reads landscape and runs initPage again to
            // refetch and redraw with that layout's columns.
            requestedOrientation = when {
                landscape -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            landscape = ViewUtils.isLandscape(this)
            initPage()
        }
        addLeftIcon(R.drawable.icon_help_white) {
            AnalyticsLogger.logWithParam("info_button_clicked", "source", "bonds")
            Browser.openUrl(this, "https://broker.example/blog/debt-securities")
        }
    }

    private fun findBond(isin: String): StockInfo? = InstrumentRepository.findByIsin(isin)

    /**
     * Creates a new AppSettings on each call. bindCell calls it once per cell.
     */
    private fun appSettings(): AppSettings = AppSettings()

    /**
     * Makes the cell visible and fills it by column number; this numbering matches the header
     * title array and the sort index. Numbers outside 0 to 12 leave the cell visible but unfilled.
     */
    private fun bindCell(cellView: View, tableItem: Int, bond: MarketBond) {
        cellView.show()
        val showSign = appSettings().isNumberSignShown()
        when (tableItem) {
            0 -> bindIntValue(
                cellView, bond.nominalInterest.formatInteger(showSign) + "%",
                bond.nominalInterest
            )
            1 -> bindBigText(
                cellView, getString(
                    R.string.month_number,
                    bond.payInterestInterval ?: 0
                )
            )
            2 -> {
                // A blank formatted price is shown as "--".
                var value = formatNumber(bond.lastTradedPrice)
                if (value.isBlank()) {
                    value = "--"
                }
                bindBigText(cellView, value)
            }
            3 -> {
                // A missing maturity date is shown as "--".
                val maturityValue = bond.until?.normalizeDate() ?: "--"
                bindBigText(cellView, maturityValue)
            }
            4 -> {
                // A missing daily interest shows "--" and is colored as 0.0.
                var value = bond.dayInterest.formatDouble(showSign)
                if (value.isBlank()) {
                    value = "--"
                }
                bindPercentValue(
                    cellView, value,
                    bond.dayInterest ?: 0.0
                )
            }
            5 -> {
                var value = formatNumber(bond.closingPriceYd)
                if (value.isBlank()) {
                    value = "--"
                }
                bindBigText(cellView, value)
            }
            6 -> {
                // A missing or blank last trade date is shown as "--".
                var lastTradedDataValue = bond.lastTradedDate?.normalizeDate() ?: ""
                if (lastTradedDataValue.isBlank()) {
                    lastTradedDataValue = "--"
                }
                bindBigText(cellView, lastTradedDataValue)
            }
            // The asset and debt-type columns get no "--" fallback.
            7 -> bindBigText(cellView, formatNumber(bond.asset))
            8 -> bindBigText(cellView, bond.debtTypeTitle)
            9 -> bindPercentValue(
                cellView, bond.ytmPercent.formatDouble(showSign) + "%",
                bond.ytmPercent
            )
            10 -> bindPercentValue(
                cellView, bond.todayYtm.formatDouble(showSign) + "%",
                bond.todayYtm
            )
            11 -> {
                var value = formatNumber(bond.lastMonthTradedQuantity)
                if (value.isBlank()) {
                    value = "--"
                }
                bindBigText(cellView, value)
            }
            12 -> bindBigText(cellView, bond.symbol)
        }
    }

    private fun updateOrientationAndReload() {
        // Must run before column counts are read, since they depend on landscape. It also starts a
        // new fetch.
        landscape = ViewUtils.isLandscape(this)
        fetchBonds()
    }

    // Looks views up once and keeps them by id
    private fun <T : View> findCachedView(@IdRes id: Int): T {
        // getOrPut treats a stored null as missing, so an id that was not found is looked up again
        // next time. The cast to T is unchecked, so a wrong type fails where the result is used.
        return viewCache.getOrPut(id) { findViewById<T>(id) } as T
    }

    companion object
}
