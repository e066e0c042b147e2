/*
 * Shows a tree-map heat map of market cells in an AnyChart view and keeps it in step with a set of
 * filters. reload enters the loading state and fetches instrument cells (view type 0) or sector
 * cells (any other view type). updateChart then filters those cells by sector and market, turns
 * them into MarketTile rows and hands them to the tree map. A bottom sheet edits the filters, each
 * change ending in reload, and the chosen sector comes back through onActivityResult. PageState
 * objects decide which page view is visible, and a one-second timer waits for the chart to redraw
 * before showing it.
 */
package com.cylaren.trader.controller.marketwatch

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.drawToBitmap
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.dismissAfterDelay
import com.cylaren.trader.controller.helper.extension.fadeIn
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.fromJson
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.localizeNumber
import com.cylaren.trader.controller.helper.extension.postDelayed2
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.toLocalDigits
import com.anychart.AnyChart
import com.anychart.AnyChartView
import com.anychart.chart.common.dataentry.TreeDataEntry
import com.anychart.charts.TreeMap
import com.anychart.enums.SelectionMode
import com.anychart.enums.TreeFillingMethod
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.FieldNamingPolicy
import app.media.DialogHelper
import kotlinx.android.synthetic.main.layout_market_map_bottom_sheet.view.*
import app.order3.Sector
import pickers.PickerDialogs
import app.data.repository.HeatMapRepository
import app.settings2.SessionState
import util.ViewUtils
import app.dto.HeatMapCellDto
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

class MarketMapPage : BaseActivity() {

    companion object {
        // Index → ID for market selector
        private val MARKET_IDS = listOf(2, 3, 5, 8, 7)
        /**
         * Every index of MARKET_IDS; when selectedMarkets equals this list the market test is
         * skipped, so cells whose marketId is not in MARKET_IDS also pass.
         */
        private val ALL_INDICES = (0..4).toList()
    }

    /**
     * reload only checks 0 against anything else; the value 1 also locks the sector and market
     * filters in updateFilterLabels.
     */
    private var viewType = 0                         // index into market_map_view_types
    /**
     * Only compared with 1 and passed to the repository as a boolean, so any other index behaves
     * like 0.
     */
    private var marketBase = 0                       // index into market_map_market_base_types
    private var sectorName: String? = null
    /**
     * -1 means no sector filter.
     */
    private var selectedSectorId = -1
    /**
     * Holds indices into MARKET_IDS and instrument_market_types, not market IDs; the default [0,
     * 1] stands for IDs 2 and 3.
     */
    private var selectedMarkets = listOf(0, 1)

    /**
     * Last filtered list that started a redraw wait; updateChart compares new data against it to
     * skip the wait when nothing changed.
     */
    private var currentItems = emptyList<HeatMapCellDto>()
    private var refreshTimer: Timer? = null
    private val repository = HeatMapRepository()
    /**
     * Created in configureChart during onCreate; onDestroy disposes it.
     */
    private lateinit var treeMap: TreeMap

    // State machine: LoadingState → ChartState | ErrorState | NoDataState
    private var state: PageState = IdleState()

    abstract class PageState {
        open fun render() {}
    }

    class IdleState : PageState()

    /**
     * Keeps the previous chart on screen at half opacity under the progress bar, so a reload does
     * not blank the map.
     */
    class LoadingState(private val activity: Activity) : PageState() {
        override fun render() {
            activity.findViewById<View>(R.id.noDataTextView).hide()
            activity.findViewById<View>(R.id.errorTextView).hide()
            activity.findViewById<View>(R.id.chartView).show()
            activity.findViewById<View>(R.id.chartView).alpha = 0.5f
            activity.findViewById<View>(R.id.progressBar).fadeIn()
        }
    }

    class ChartState(private val activity: Activity) : PageState() {
        override fun render() {
            activity.findViewById<View>(R.id.noDataTextView).hide()
            activity.findViewById<View>(R.id.progressBar).hide()
            activity.findViewById<View>(R.id.errorTextView).hide()
            activity.findViewById<View>(R.id.chartView).fadeIn()
        }
    }

    class ErrorState(private val activity: Activity) : PageState() {
        override fun render() {
            activity.findViewById<View>(R.id.noDataTextView).hide()
            activity.findViewById<View>(R.id.chartView).hide()
            activity.findViewById<View>(R.id.progressBar).hide()
            activity.findViewById<View>(R.id.errorTextView).fadeIn()
        }
    }

    class NoDataState(private val activity: Activity) : PageState() {
        override fun render() {
            activity.findViewById<View>(R.id.chartView).hide()
            activity.findViewById<View>(R.id.progressBar).hide()
            activity.findViewById<View>(R.id.errorTextView).hide()
            activity.findViewById<View>(R.id.noDataTextView).fadeIn()
        }
    }

    /**
     * Receives the sector chosen in SearchSectorsPage; any request code is accepted as long as the
     * result is OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val selected = intent
                ?.extras
                ?.getString("model")
                ?.fromJson(Sector::class.java, FieldNamingPolicy.IDENTITY)

            // A missing extra leaves selected null, which clears the sector filter to -1 and sets
            // an empty label.
            selectedSectorId = selected?.id ?: -1
            sectorName = selected?.name ?: ""
            reload()
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market_map)
        initialize()
    }

    /**
     * The redraw poll is stopped first so no tick runs against a disposed chart; the sector list
     * that saveSectors stored is cleared with the page.
     */
    override fun onDestroy() {
        refreshTimer?.cancel()
        SessionState.records = null
        treeMap.dispose()
        super.onDestroy()
    }

    /**
     * The chart must exist before reload, because the load callbacks call treeMap.data.
     */
    private fun initialize() {
        setupToolbar()
        configureChart()
        reload()
    }

    private fun configureChart() {
        treeMap = AnyChart.treeMap()
        // These bins sort the colour value from buildChartItems, which maps a price change p to
        // p*1000 + 4000. For example, p = 0 gives 4000 in the 3999–4001 bin, p = 1.5 gives 5500 in
        // the 4001–6000 bin, and p = -5 gives -1000 in the "less: 0" bin.
        treeMap.colorScale().ranges(
            arrayOf(
                "{ less: 0 }",
                "{ from: 1, to: 2000 }",
                "{ from: 2000, to: 3999 }",
                "{ from: 3999, to: 4001 }",
                "{ from: 4001, to: 6000 }",
                "{ from: 6000, to: 7999 }",
                "{ greater: 8000 }",
            )
        )
        // Colours pair with the ranges by position, so the lowest bin takes market_map_range_7 and
        // the highest takes market_map_range_1; both arrays must keep seven entries in matching
        // order.
        treeMap.colorScale().colors(
            arrayOf(
                colorHex(R.color.market_map_range_7),
                colorHex(R.color.market_map_range_6),
                colorHex(R.color.market_map_range_5),
                colorHex(R.color.market_map_range_4),
                colorHex(R.color.market_map_range_3),
                colorHex(R.color.market_map_range_2),
                colorHex(R.color.market_map_range_1),
            )
        )
        treeMap.maxDepth(2.0)
        treeMap.selectionMode(SelectionMode.NONE)
        // {%priceChange} and {%name} read keys that MarketTile stores with setValue, so renaming a
        // key there breaks these formats.
        treeMap.labels().useHtml(true).fontFamily("IranSans").fontColor("#ffffff").fontSize(12.0).format("{%priceChange}<br>{%name}")
        treeMap.headers().fontFamily("IranSans").fontColor("#ffffff").format("{%name}").background().fill("#000000")
        // Only the title is set here; the tooltip body depends on the view and is set in
        // updateChart.
        treeMap.tooltip().useHtml(true).positionMode("point").titleFormat("<div ${tooltipStyle()}>{%name}</div>")
        findViewById<AnyChartView>(R.id.chartView).apply {
            addFont("IranSans", "\"file:///android_asset/fonts/FontRegular.ttf\"")
            setChart(treeMap)
        }
    }

    private fun setupToolbar() {
        setActionBarTitleRes(R.string.market_map)
        addLeftIcon(R.drawable.icon_tools_white) {
            showFilterSheet()
        }
        // The icon reflects the orientation at setup time; a click locks the activity to whatever
        // orientation it is in at that moment.
        addLeftIcon(if (isPortrait) R.drawable.icon_portrait else R.drawable.icon_landscape) {
            setState(LoadingState(this))
            requestedOrientation = if (isPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // After three seconds the chart state is shown, without waiting for any actual redraw.
            Handler().postDelayed({ setState(ChartState(this)) }, 3.secondsToMillis())
        }
        addLeftIcon(R.drawable.icon_info_white) {
            val dialog = DialogHelper.showLayoutDialog(this, R.layout.dialog_market_map_guide)
            dialog.findViewById<Button>(R.id.closeButton).setOnClickListener { dialog.dismiss() }
        }
    }

    // Loads instrument data for view type 0, sector data otherwise
    private fun reload() {
        // The loading state comes first so the dimmed chart and progress bar show while the
        // request runs.
        setState(LoadingState(this))
        if (viewType == 0) loadRemoteData() else loadCachedData()
    }

    /**
     * Only the instrument load records sectors through saveSectors, and it does so from the
     * unfiltered list before updateChart filters it.
     */
    private fun loadRemoteData() {
        repository.getInstrumentsMap(marketBase == 1)
            .runOn(lifecycleScope, null)
            .onSuccess { items ->
                saveSectors(items)
                updateChart(items)
            }
            .onResult { setState(ErrorState(this)) }
    }

    // Sector-level data, shown directly under the root
    private fun loadCachedData() {
        // Passes showSectorDetail = true, which also selects the price-change-only tooltip in
        // updateChart.
        repository.getSectorsMap(marketBase == 1)
            .runOn(lifecycleScope, null)
            .onSuccess { items -> updateChart(items, showSectorDetail = true) }
            .onResult { setState(ErrorState(this)) }
    }

    /**
     * Builds one Sector per distinct sectorId, keeping the sectorName of the first cell with that
     * id, and stores the list in SessionState.records.
     */
    private fun saveSectors(items: List<HeatMapCellDto>) {
        SessionState.records = items
            .distinctBy { it.sectorId }
            .map { Sector().apply { id = it.sectorId; name = it.sectorName } }
    }

    /**
     * Both tests must pass. For example, selectedSectorId = -1 and selectedMarkets = [0, 2] keep
     * every cell whose marketId is 2 or 5, while an empty selectedMarkets keeps nothing and ends
     * in the no-data state.
     */
    private fun filterItems(items: List<HeatMapCellDto>): List<HeatMapCellDto> {
        return items.filter {
            val matchesSector = selectedSectorId == -1 || it.sectorId == selectedSectorId
            val matchesMarket =
                selectedMarkets == ALL_INDICES || selectedMarkets.map { i -> MARKET_IDS[i] }.contains(it.marketId)
            matchesSector && matchesMarket
        }
    }

    /**
     * Drops the alpha byte and prints the RGB value as six lower-case hex digits, so 0xFF1E88E5
     * becomes "#1e88e5".
     */
    private fun colorHex(id: Int) = String.format("#%06x", ContextCompat.getColor(this, id) and 0x00ffffff)

    /**
     * Labels come from string resources, and AnyChart fills the {%...} tokens from each tile's
     * stored values. Numbers sit in ltr spans so they read left to right inside the rtl tooltip
     * style.
     */
    private fun buildDetailedTooltip(): String {
        val style = tooltipStyle()
        val priceLabel = getString(R.string.price)
        val volumeLabel = getString(R.string.trades_quantity)
        val countLabel = getString(R.string.trades_number)
        val valueLabel = getString(R.string.trades_value)

        return """<div $style>{%sectorName}<br>{%companyName}<br>$priceLabel: {%price} (<span dir="ltr">%{%priceChange}</span>)<br>$volumeLabel: <span dir="ltr">{%tradesQuantity}</span><br>$countLabel: <span dir="ltr">{%tradesNumber}</span><br>$valueLabel: <span dir="ltr">{%totalTradeValue}</span></div>"""
    }

    /**
     * Used for the sector view, where only the average price change is shown.
     */
    private fun buildSimpleTooltip(): String {
        val label = getString(R.string.average_price_change_percent)
        return """<div ${tooltipStyle()}>$label: <span dir="ltr">{%priceChange}</span></div>"""
    }

    // With showSectorDetail the items are placed directly under the root,
    // otherwise under one entry per sector.
    private fun buildChartItems(items: List<HeatMapCellDto>, showSectorDetail: Boolean): List<MarketTile> {
        // Rows are linked by id strings, and every id here is a display name. An instrument's
        // parent is its sectorName, so that name must match a wrapper's id exactly.
        val rootName = getString(R.string.market_map)

        val rootItem = MarketTile(name = rootName, parent = null, id = rootName)

        // One wrapper per distinct sectorName in the filtered list; the sector view gets none.
        val sectorWrappers = if (showSectorDetail) emptyList<MarketTile>() else
            items.map { it.sectorName }.distinct().map { sector ->
                MarketTile(name = sector, parent = rootName, id = sector)
            }

        // value feeds the colour bins from configureChart and the priceChange label, while size is
        // stored under the "size" key.
        val instruments = items.map {
            val parent = if (showSectorDetail) rootName else it.sectorName
            MarketTile(
                name = it.name,
                parent = parent,
                id = it.name,
                colorScale = (it.value * 1000 + 4000).toInt(),
                basePriceChange = it.size,
                companyName = it.companyName,
                sectorName = it.sectorName,
                lastTradePrice = it.lastTradePrice,
                priceChange = it.value,
                tradesQuantity = it.tradesQuantity,
                tradesNumber = it.tradesNumber,
                totalTradeValue = it.totalTradeValue,
            )
        }

        // Root first, then wrappers, then instruments, so each parent row comes before its
        // children in the table.
        return listOf(rootItem) + sectorWrappers + instruments
    }

    // Sends a tap (down and up) to the chart view
    private fun touchChart() {
        // Both events share the same downTime and an event time 100 ms ahead, and both land at the
        // view's top-left corner (0, 0).
        val down = SystemClock.uptimeMillis()
        findViewById<View>(R.id.chartView).dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        )
        findViewById<View>(R.id.chartView).dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0)
        )
    }

    private fun tooltipStyle() =
        "style=\"color: #ffffff; direction: rtl; font-family: IranSans; font-size: 14px;\""

    private val isPortrait get() = !ViewUtils.isLandscape(this)

    /**
     * The state classes do not override equals, so the guard below skips a render only when the
     * very same instance is passed again.
     */
    private fun setState(newState: PageState) {
        if (newState == state) return
        state = newState
        newState.render()
    }

    private fun showFilterSheet() {
        val contentView = inflateItem(R.layout.layout_market_map_bottom_sheet)
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(contentView)
        sheet.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        sheet.show()
        // This runs right after show, so opening the sheet while viewType is 1 already resets the
        // sector and market filters, though nothing reloads until another choice is made.
        updateFilterLabels(contentView)

        // Each selector changes one filter, refreshes the labels, reloads and closes the sheet
        // after a delay. The labels are refreshed before reload because updateFilterLabels may
        // reset filters that reload then reads.
        contentView.viewBaseSelector.setOnClickListener {
            DialogHelper.showSelectDialog(this, R.array.market_map_view_types, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(index: Int) {
                    contentView.viewBaseSelector.text = resources.getStringArray(R.array.market_map_view_types)[index]
                    viewType = index
                    updateFilterLabels(contentView)
                    reload()
                    sheet.dismissAfterDelay()
                }
            })
        }

        contentView.marketBaseSelector.setOnClickListener {
            DialogHelper.showSelectDialog(this, R.array.market_map_market_base_types, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(index: Int) {
                    marketBase = index
                    updateFilterLabels(contentView)
                    reload()
                    sheet.dismissAfterDelay()
                }
            })
        }

        // The sector comes back later through onActivityResult, which does its own reload.
        contentView.selectSectorTextView.setOnClickListener {
            sheet.dismiss()
            val intent = createIntent(SearchSectorsPage::class.java, bundleOf("action" to "return"))
            startActivityForResult(intent, 0)
        }

        contentView.marketSelector.setOnClickListener {
            PickerDialogs.showMultiSelect(this, R.array.instrument_market_types, selectedMarkets) { selected ->
                selectedMarkets = selected
                updateFilterLabels(contentView)
                reload()
                sheet.dismissAfterDelay()
            }
        }
    }

    /**
     * Besides setting text, this changes the filter fields: when viewType is 1 the sector and
     * market filters are forced to "all", and their controls are greyed out and disabled.
     */
    private fun updateFilterLabels(contentView: View) {
        val isStocks = viewType == 1

        if (isStocks) {
            sectorName = getString(R.string.all_sectors)
            selectedSectorId = -1
            selectedMarkets = ALL_INDICES
        }

        contentView.selectSectorTextView.isEnabled = !isStocks
        contentView.marketSelector.isEnabled = !isStocks

        val linkColor = getColorCompat(if (isStocks) R.color.grey else R.color.pageText)
        contentView.selectSectorTextView.setTextColor(linkColor)
        contentView.marketTextView.setTextColor(linkColor)
        contentView.marketSelector.setTextColor(linkColor)
        TextViewCompat.setCompoundDrawableTintList(contentView.selectSectorTextView, ColorStateList.valueOf(linkColor))
        TextViewCompat.setCompoundDrawableTintList(contentView.marketSelector, ColorStateList.valueOf(linkColor))

        contentView.viewBaseSelector.text = resources.getStringArray(R.array.market_map_view_types)[viewType]
        contentView.marketBaseSelector.text = resources.getStringArray(R.array.market_map_market_base_types)[marketBase]
        sectorName?.let { contentView.selectSectorTextView.text = it }
        // For example, all five indices show all_markets, [0, 1, 3] shows the n_markets_selected
        // text with 3, and [0, 1] joins the two market names with an Arabic comma.
        contentView.marketSelector.text = when {
            selectedMarkets == ALL_INDICES -> getString(R.string.all_markets)
            selectedMarkets.size > 2 -> getString(R.string.n_markets_selected, selectedMarkets.size)
            else -> selectedMarkets.joinToString("، ") {
                resources.getStringArray(R.array.instrument_market_types)[it]
            }
        }
    }

    /**
     * The chart data is replaced on every call, but only a changed data set starts the redraw
     * wait.
     */
    private fun updateChart(items: List<HeatMapCellDto>, showSectorDetail: Boolean = false) {
        val filtered = filterItems(items)

        // Returns before touching the chart, so the previous tiles stay in the hidden chart view.
        if (filtered.isEmpty()) {
            setState(NoDataState(this))
            return
        }

        treeMap.data(buildChartItems(filtered, showSectorDetail), TreeFillingMethod.AS_TABLE)

        // Same size and no element of filtered missing from currentItems (by HeatMapCellDto
        // equality) counts as unchanged, and the chart is shown at once.
        if (filtered.size == currentItems.size && filtered.minus(currentItems).isEmpty()) {
            setState(ChartState(this))
            return
        }

        currentItems = filtered
        touchChart()
        treeMap.tooltip().format(if (showSectorDetail) buildSimpleTooltip() else buildDetailedTooltip())

        try {
            // Snapshot of the chart as drawn now; each timer tick compares a fresh frame with it.
            val original = findViewById<AnyChartView>(R.id.chartView).drawToBitmap()
            // Shows the chart once its rendering differs from the captured bitmap
            refreshTimer = fixedRateTimer("chart", false, 1.secondsToMillis(), 1.secondsToMillis()) {
                // Timer ticks run on a background thread, so the bitmap work is moved to the UI
                // thread.
                runOnUiThread {
                try {
                    // The original is recycled once a change is seen, so any tick still queued
                    // returns here.
                    if (original.isRecycled) return@runOnUiThread
                    val current = findViewById<AnyChartView>(R.id.chartView).drawToBitmap()
                    val unchanged = current.sameAs(original)
                    current.recycle()
                    if (!unchanged) {
                        // The first differing frame ends the poll: both bitmaps are recycled and
                        // the timer cancels itself.
                        original.recycle()
                        cancel()
                        runOnUiThread {
                            // On API levels up to 23 (M) the chart state waits three more seconds;
                            // later levels show it at once.
                            val delay = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) 0L else 3.secondsToMillis()
                            postDelayed2(delay) { setState(ChartState(this@MarketMapPage)) }
                        }
                    }
                } catch (e: Exception) {
                }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Rows for the tree map table. The short constructor builds the root and sector wrappers with
     * only a name, and the long one also passes the colour value to TreeDataEntry and stores
     * display strings under the keys the label and tooltip formats read.
     */
    class MarketTile : TreeDataEntry {
        constructor(id: String, parent: String?, name: String) : super(
            id, parent
        ) {
            setValue("name", name)
        }

        constructor(
            id: String,
            parent: String?,
            name: String,
            colorScale: Int?,
            basePriceChange: Double?,
            companyName: String?,
            sectorName: String?,
            lastTradePrice: Long?,
            priceChange: Float?,
            tradesQuantity: Long?,
            tradesNumber: Long?,
            totalTradeValue: Long?,
        ) : super(id, parent, colorScale) {
            setValue("name", name)
            setValue("size", basePriceChange)
            setValue("companyName", companyName)
            setValue("sectorName", sectorName)
            // Numbers are stored as already-formatted strings with local digits, not as numeric
            // values.
            setValue("price", lastTradePrice.formatLong().toLocalDigits())
            // The value is rounded to two decimals away from zero, so 1.234 becomes 1.24 and
            // -1.231 becomes -1.24. A null priceChange throws here, so every instrument tile needs
            // one.
            setValue(
                "priceChange",
                priceChange?.let { BigDecimal(it.toString()).setScale(2, RoundingMode.UP) }?.toFloat()?.localizeNumber()!!
            )
            setValue("tradesQuantity", tradesQuantity.formatLong().toLocalDigits())
            setValue("tradesNumber", tradesNumber.formatLong().toLocalDigits())
            setValue("totalTradeValue", totalTradeValue.formatLong().toLocalDigits())
        }
    }
}
