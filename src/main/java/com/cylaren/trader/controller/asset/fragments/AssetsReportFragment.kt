/*
 * Shows a portfolio report: summary figures (balance, total value, profit or loss, asset cost) and
 * a pie chart with a checkable legend. refreshUi fills the summary and reselects the stored tab.
 * Tab changes and option changes go through reloadChartLayout, which cancels the running chartJob
 * and starts one of three loaders chosen by tab position. Each loader builds ChartItem lists for
 * initChartLayout, which draws the pie and inflates the legend rows. Ticking legend boxes redraws
 * only the pie through drawJob, and this is refused while chartJob is still active. Views are
 * looked up through viewCache, which is emptied when the view is destroyed.
 */
package com.cylaren.trader.controller.asset.fragments

import android.annotation.SuppressLint
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.cardview.widget.CardView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.showShowcase
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.home.HomePage
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.google.android.material.tabs.TabLayout
import app.context.ViewIds
import util.ViewUtils
import app.settings3.AppSettings
import app.settings2.SettingsStore
import app.portfolio.assets.AssetsFragment
import com.cylaren.trader.controller.helper.extension.setOnDismissAction
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.settings.TradingSettings
import app.media.ActivityProvider
import app.media.DialogHelper
import showcase.ShowcaseSequence
import user.UserRepository
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssetsReportFragment : ListFragment() {

    /**
     * Filled lazily by findCachedView and emptied in onDestroyView, so views from a destroyed
     * hierarchy are not handed back after the fragment builds a new one.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * The legend-and-chart load in progress: reloadChartLayout cancels it, initChartLayout stops
     * if it is null or cancelled, and onCheckChanged rejects toggles while it is active.
     */
    private var chartJob: Job? = null
    /**
     * The pie-only redraw from checked legend rows; each startDrawChartJob cancels the previous
     * one.
     */
    private var drawJob: Job? = null
    /**
     * 0 makes every loader sum calculatedTodayCost; any other dialog position sums
     * calculatedAssetCost instead.
     */
    private var chartBasedOption: Int = 0
    /**
     * Tab index reselected by setupTabs; position 2 is the asset-class chart in
     * reloadChartLayout's mapping.
     */
    private var selectedTab: Int = 2
    /**
     * A new AppSettings instance is built on every read.
     */
    private val settings: AppSettings
        get() = AppSettings()

    override fun onRefresh() {
        refreshUi()
    }

    /**
     * Undoes showHomeChrome once the walkthrough is dismissed: the parent pager may swipe again
     * and the HomePage tabs are unlocked.
     */
    private fun hideHomeChrome(){
        (parentFragment as AssetsFragment?)?.enableTabSwipe()
        (activity as? HomePage)?.tabLocked = false
    }
    /**
     * Locks the parent pager and HomePage tabs so the walkthrough targets stay on screen.
     */
    private fun showHomeChrome(){
        (parentFragment as AssetsFragment?)?.disableTabSwipe()
        (activity as? HomePage)?.tabLocked = true
    }
    /**
     * Turns AsyncLayoutInflater's callback into a suspend call. The view comes back unattached,
     * which is why initChartLayout adds the rows itself afterwards.
     */
    private suspend fun inflateItemView(inflater: AsyncLayoutInflater, @LayoutRes layout: Int, layoutGroup: ViewGroup?): View = suspendCoroutine { cont ->
        inflater.inflate(layout, layoutGroup , { view, _, _ ->
            cont.resume(view)
        })
    }
    /**
     * Each asset is rounded before summing, so values 1.4 and 1.4 give a total of 1 + 1 = 2, not
     * round(2.8) = 3.
     */
    private fun updateSummary() {
        var totalValue = 0L
        var totalProfitOrLoss = 0.0
        for (asset in AssetRepository.assets) {
            totalValue += asset.calculatedTodayCost.roundToLong()
            // The gain is also rounded per asset, so the later roundToLong on the sum changes
            // nothing.
            totalProfitOrLoss += asset.calculatedGain.roundToLong().toDouble()
        }
        DialogHelper.setLongColored(
            findCachedView(ViewIds.totalProfitOrLossTextView) as TextView,
            totalProfitOrLoss.roundToLong(),
            false)
        // Both fields are reset to "--" first. The balance keeps "--" when there is no user or
        // account, but the net value is overwritten below in every case.
        val balance = UserRepository.currentUser?.account?.tradableAmount
        (findCachedView(ViewIds.accountBalanceTextView) as TextView).text = "--"
        (findCachedView(ViewIds.netAssetValuePerDayTextView) as TextView).text = "--"
        if (balance != null) {
            (findCachedView(ViewIds.accountBalanceTextView) as TextView).text =
                (if (balance < 0 && settings.isOrderConfirmationShown()) "-" else "") +
                        balance.formatLong()
            (findCachedView(ViewIds.accountBalanceTextView) as TextView).setTextColor(if (balance < 0)
                ActivityProvider.getColor2(R.color.negativeColor) else
                ActivityProvider.getColor2(R.color.pageText)
            )
        }
        DialogHelper.setLongText(
            findCachedView(ViewIds.netAssetValuePerDayTextView) as TextView,
            totalValue,
            false)
        // Without repository settings the asset cost field is left showing whatever it held
        // before.
        val cash = AssetRepository.settings
        cash ?: return
        (findCachedView(ViewIds.assetCostTextView) as TextView).text =
            cash.calculatedAssetCost.roundToLong().formatLong()
    }

    /**
     * Keeps only positive values, sets their shared total and colors, sorts them by percent
     * descending, and draws the pie. It then rebuilds both legend columns from rows inflated one
     * at a time. Colors are assigned before sorting, so a color follows an item's place in the
     * input, not its rank. The method returns quietly when no chartJob exists or the fragment has
     * lost its context.
     */
    @SuppressLint("SetTextI18n")
    private suspend fun initChartLayout(items: ArrayList<ChartItem>, leftRight: Boolean) {
        // ensureActive throws CancellationException if a newer reload has cancelled this job, and
        // that ends the whole load.
        val scope = chartJob ?: return
        scope.ensureActive()
        // Zero and negative values get no slice, no row and no share of the total. A negative cash
        // balance therefore disappears from the asset-class chart.
        val legendList = ArrayList(items.filter {
            it.value > 0
        })
        // Example: values 300, 100 and 0 keep 300 and 100, so the total is 400 and the shares are
        // 75.0% and 25.0%.
        val total = legendList.sumOf {
            it.value.toDouble()
        }.roundToLong()
        legendList.forEachIndexed { index, item ->
            item.total = total
            item.color = colorAt(index)
        }
        if(legendList.size > 1) {
            legendList.sortWith(ChartItemComparator())
        }
        drawPieChart(legendList, chartJob!!)
        chartJob?.ensureActive()
        // The holdings chart passes leftRight false, so its rows all go to the left column and the
        // right one is hidden.
        withContext(Dispatchers.Main) {
            (findCachedView(ViewIds.leftLayout) as LinearLayout).removeAllViews()
            (findCachedView(ViewIds.rightLayout) as LinearLayout).removeAllViews()
            (findCachedView(ViewIds.rightLayout) as LinearLayout).visibility =
                if (leftRight) View.VISIBLE else View.GONE
        }
        val checkLayouts = ArrayList<CheckBox>()
        val leftViews = ArrayList<View>()
        val rightViews = ArrayList<View>()
        lateinit var inflater: AsyncLayoutInflater
        // If the fragment is detached, requireContext throws and no legend is built.
        try {
            withContext(Dispatchers.Main) {
                inflater = AsyncLayoutInflater(requireContext())
            }
        } catch (e: Exception) {
            return
        }
        for ((index, item) in legendList.withIndex()) {
            chartJob?.ensureActive()
            // In two-column mode, even ranks go right and odd ranks go left. With shares of 50, 30
            // and 20, the 50 and 20 rows go right and the 30 row goes left.
            val isRight = (leftRight && (index % 2) == 0)
            val target = if (isRight) findCachedView<View>(ViewIds.rightLayout)
                             else findCachedView<View>(ViewIds.leftLayout)
            // The target column is passed only as the parent for layout parameters; the row is not
            // attached here.
            val holderView = inflateItemView(
                inflater, R.layout.layout_pie_chart_item, target as LinearLayout?
            )
            // A detached fragment stops the build here, and rows inflated so far are never added.
            try {
                holderView.findViewById<TextView>(ViewIds.nameTextView).typeface = ViewUtils.getTypeface(requireContext())
            } catch (e: Exception) {
                return
            }
            // percent is a Double, so the label reads like "Cash (75.0%)".
            holderView.findViewById<TextView>(ViewIds.nameTextView).text = "${item.name} (${item.percent}%)"
            // Rows under 4% get the same grey as the merged slice that drawPieChart makes for
            // them.
            holderView.findViewById<CardView>(ViewIds.dotView).setCardBackgroundColor(
                if (item.percent < 4) 0xFF373737.toInt() else item.color
            )
            // The box is checked before its listener is attached, so this initial check does not
            // trigger a redraw. jumpDrawablesToCurrentState skips the check animation.
            withContext(Dispatchers.Main) {
                holderView.findViewById<AppCompatCheckBox>(ViewIds.checkBox).isChecked = true
                holderView.findViewById<AppCompatCheckBox>(ViewIds.checkBox).jumpDrawablesToCurrentState()
            }
            val checkView = holderView.findViewById<AppCompatCheckBox>(ViewIds.checkBox)
            // checkLayouts is filled in legendList order, and onCheckChanged relies on that to
            // pair each box with its item by index.
            checkLayouts.add(checkView)
            checkView.setOnCheckedChangeListener { v, isChecked ->
                onCheckChanged(
                    legendList, checkLayouts, v, isChecked
                )
            }
            if (isRight) rightViews.add(holderView)
                else leftViews.add(holderView)
        }
        // Rows are added only after all are inflated, so the legend appears at once instead of row
        // by row.
        withContext(Dispatchers.Main) {
            findCachedView<View>(ViewIds.leftLayout).let { v ->
                leftViews.forEach {
                    (v as LinearLayout?)?.addView(it)
                }
            }
            findCachedView<View>(ViewIds.rightLayout).let { v ->
                rightViews.forEach {
                    (v as LinearLayout?)?.addView(it)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Builds three items: tradable cash (0 when there is no account), and stock and bond totals
     * split by isBondInstrument.
     */
    private suspend fun loadAssetClassChart() {
        val cash = UserRepository.currentUser?.account?.tradableAmount ?: 0L
        var stock = 0L
        var bond = 0L
        AssetRepository.assets.forEach {
            chartJob?.ensureActive()
            if (chartBasedOption == 0) {
                if (it.isBondInstrument()) {
                    bond += it.calculatedTodayCost.roundToLong()
                } else {
                    stock += it.calculatedTodayCost.roundToLong()
                }
            } else {
                if (it.isBondInstrument()) {
                    bond += it.calculatedAssetCost.roundToLong()
                } else {
                    stock += it.calculatedAssetCost.roundToLong()
                }
            }
        }
        initChartLayout(arrayListOf(
            ChartItem(cash, getString(R.string.cash)),
            ChartItem(stock, getString(R.string.stock)),
            ChartItem(bond, getString(R.string.bonds))
        ), true)
    }

    /**
     * One item per asset, labeled with its securityTitle.
     */
    private suspend fun loadPositionChart() {
        val items = ArrayList<ChartItem>()
        AssetRepository.assets.forEach {
            items.add(ChartItem(if (chartBasedOption == 0) {
                it.calculatedTodayCost
            } else {
                it.calculatedAssetCost
            }.roundToLong(), it.securityTitle))
        }
        initChartLayout(items, true)
    }

    /**
     * One item per position, labeled with the trimmed sectorTitle. Positions that share a sector
     * still get separate entries.
     */
    private suspend fun loadHoldingsChart() {
        val items = ArrayList<ChartItem>()
        AssetRepository.positions.forEach {
            items.add(ChartItem(if (chartBasedOption == 0) {
                it.calculatedTodayCost
            } else {
                it.calculatedAssetCost
            }.roundToLong(), it.sectorTitle.trim()))
        }
        initChartLayout(items, false)
    }

    /**
     * Does nothing without a view. Otherwise it stops the refresh spinner, wires pull-to-refresh,
     * shows the last update time, reselects the tab and recomputes the summary.
     */
    private fun refreshUi() {
        view ?: return
        /*===================================
        / Initializes Swipe Refresh
        /===================================*/
        (findCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).isRefreshing = false
        (findCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).setOnRefreshListener {
            // A pull fetches fresh data, and its success calls back into refreshUi.
            fetchAssetsReport()
        }
        /*===================================
        / Show last update
        /===================================*/
        if (AssetRepository.lastUpdated != -1L) {
            (findCachedView(ViewIds.updateLayout) as LinearLayout).visibility = View.VISIBLE
            (findCachedView(ViewIds.updateTimeTextView) as TextView).text = AssetRepository.formatLastUpdated()
        }
        setupTabs()
        updateSummary()
    }

    /**
     * Turns shares into pie entries. Items of 4% or more get their own colored slice, labeled only
     * from 5% up; smaller ones are summed into one grey slice. Example: shares 60, 30, 4.5, 3 and
     * 2.5 give slices "60.0%", "30.0%", an unlabeled 4.5, and a grey 5.5 labeled with the others
     * string.
     */
    private fun drawPieChart(legendList: ArrayList<ChartItem>, scope: Job) {
        scope.ensureActive()
        UserRepository.currentUser ?: return
        activity ?: return
        val slices = ArrayList<Int>()
        var highlightedPercent = 0.0
        val entries = ArrayList<PieEntry>()
        // slices under 4% are merged into one grey slice
        legendList.forEach {
            scope.ensureActive()
            // A share that rounds to 0.0, such as a value of 1 out of 100000, is dropped entirely
            // instead of joining the grey slice.
            if (it.percent > 0) {
                if (it.percent >= 4) {
                    // slices and entries are appended in step, so each color lines up with the
                    // entry at the same index.
                    slices.add(it.color)
                    entries.add(PieEntry(
                        (it.percent).toFloat(), if (it.percent < 5) "" else
                        it.percent.toString() + "%"
                    ))
                } else {
                    highlightedPercent += it.percent
                }
            }
        }
        if (highlightedPercent > 0) {
            slices.add(0xFF373737.toInt())
            entries.add(PieEntry(
                (highlightedPercent).toFloat(), if (highlightedPercent < 5) "" else
                getString(R.string.others)
            ))
        }
        scope.ensureActive()
        // No data-set label is shown, and values are not drawn on the slices.
        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawValues(false)
        dataSet.setColors(slices)
        // Failures while styling, such as requireContext throwing after detach, are ignored, and
        // the chart keeps whatever settings were applied up to that point.
        try {
            val chart = findCachedView(ViewIds.pieChart) as PieChart?
            chart?.data = PieData(dataSet)
            chart?.legend?.isEnabled = false
            chart?.description?.isEnabled = false
            chart?.setEntryLabelTextSize(9f)
            chart?.setCenterTextTypeface(ViewUtils.getTypeface(requireContext()))
            chart?.setEntryLabelTypeface(ViewUtils.getTypeface(requireContext()))
            chart?.setNoDataTextTypeface(ViewUtils.getTypeface(requireContext()))
            chart?.setHoleColor(ActivityProvider.getColor2(R.color.transparent))
            scope.ensureActive()
            chart?.postInvalidate()
        } catch (e: Exception){ }
    }

    /**
     * Registers the tab and option-button listeners, then reselects selectedTab so the same chart
     * comes back after a rebuild.
     */
    private fun setupTabs() {
        ViewUtils.onTabSelected(findCachedView(ViewIds.tabLayout) as TabLayout) {
            onTabLayoutChanged()
        }
        (findCachedView(ViewIds.selectOptionButton) as TextView).setOnClickListener {
            onSelectOptionClicked(it)
        }
        val tabLayout = findCachedView(ViewIds.tabLayout) as TabLayout
        tabLayout.getTabAt(selectedTab)?.select()
    }

    /**
     * The walkthrough runs once: only while the guide flag is unset and the fragment is resumed
     * and visible. It starts after a 500 ms delay, and showOverviewItems itself returns if the
     * activity is gone by then.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (SettingsStore.assetsReportGuideShown || !isResumed || !isVisibleToUser) return
        Handler().postDelayed({
            showOverviewItems()
        }, 500)
    }

    /**
     * Cancelling the old job first makes its ensureActive checks throw. Positions other than 0 to
     * 2 load nothing, and the progress bar then hides when the empty job completes.
     */
    private fun reloadChartLayout() {
        chartJob?.cancel(CancellationException("reload"))
        (findCachedView(ViewIds.progressBar) as ContentLoadingProgressBar).show()
        lifecycleScope.launch {
            coroutineScope {
                chartJob = launch {
                    try {
                        when ((findCachedView(ViewIds.tabLayout) as TabLayout)
                            .selectedTabPosition) {
                            0 -> loadHoldingsChart()
                            1 -> loadPositionChart()
                            2 -> loadAssetClassChart()
                        }
                    } catch (e: CancellationException) {
                        // a cancelled load ends quietly
                    }
                }
                chartJob?.invokeOnCompletion { e ->
                    if (e is CancellationException) return@invokeOnCompletion
                    activity?.runOnUiThread {
                        (findCachedView(ViewIds.progressBar) as ContentLoadingProgressBar?)?.hide()
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner and fetches assets using three trading settings. Errors go to an
     * ErrorLogger tagged for this screen, success rebuilds the screen, and the spinner stops when
     * the fetch finishes.
     */
    private fun fetchAssetsReport() {
        (findCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout?)?.isRefreshing = true
        AssetRepository().fetchAsset(
            TradingSettings.isHideZeroAssets(),
            TradingSettings.isCalcByLastPrice(),
            TradingSettings.isCalcByTotalShares()
        )
            .runOn(lifecycleScope, requireActivity())
            .addHandler(ErrorLogger("assetsReportFragment"))
            .onSuccess { refreshUi() }
            .onFinished { (findCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout?)?.isRefreshing = false }
    }

    /**
     * Locks the tabs and walks through four highlights: balance, day value, profit and asset cost.
     * Dismissing it unlocks the tabs and stores the flag that setUserVisibleHint checks.
     */
    fun showOverviewItems() {
        activity ?: return
        showHomeChrome()
        val sequence = ShowcaseSequence().addItem(
            requireActivity().showShowcase(findCachedView<View>(ViewIds.balanceLayout).let { v ->
                v as LinearLayout
            }, R.string.tradable_amount)
        ).addItem(
            requireActivity().showShowcase(findCachedView<View>(ViewIds.dayLayout).let { v ->
                v as LinearLayout
            }, R.string.showcase_assets_report_value)
        ).addItem(
            requireActivity().showShowcase(findCachedView<View>(ViewIds.profitLayout).let { v ->
                v as LinearLayout
            }, R.string.showcase_assets_report_profit)
        ).addItem(
            requireActivity().showShowcase(findCachedView<View>(ViewIds.assetCostLayout).let { v ->
                v as LinearLayout
            }, R.string.showcase_assets_report_cost)
        )
        sequence.setOnDismissAction {
            hideHomeChrome()
            SettingsStore.assetsReportGuideShown = true
        }
        sequence.start()
    }

    override fun getLayoutId(): Int = R.layout.fragment_general_assets

    /**
     * The chosen position becomes chartBasedOption, the button shows the same array entry, and
     * only the chart reloads; the summary is unaffected.
     */
    private fun onSelectOptionClicked(view: View) {
        DialogHelper.showListDialog(requireContext(),
            ActivityProvider.getStringArray2(R.array.chart_based_options), object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(position: Int) {
                setChartBasedOption(position)
                (findCachedView(ViewIds.selectOptionButton) as TextView).text = ActivityProvider
                    .getStringArray2(R.array.chart_based_options)[position]
                reloadChartLayout()
            }
        })
    }

    /**
     * value and name come from a loader; total must be set by initChartLayout before percent is
     * read.
     */
    class ChartItem(var value: Long, val name: String) {
        var total: Long = 0
        // share of the total in percent, rounded to two decimals
        val percent: Double
            get() {
                val fx = value.toDouble()
                val fy = total.toDouble()
                // Example: value 1 and total 3 give 10000 / 3 = 3333.33, which rounds to 3333, so
                // the share is 33.33.
                val result = ((fx * 10000.0) / fy).roundToInt()
                return result / 100.0
            }
        var color: Int = 0
    }

    companion object {
        /**
         * Long literals that colorAt narrows to Int colors.
         */
        private val pieColors = arrayListOf(4292030255L, 4294926162L, 4287496192L, 4290910299L,
            4293087619L, 4286054446L, 4286259106L, 4288433612L, 4281860203L, 4283510184L, 4286141394L, 4278190192L,
            4281352095L, 4284440516L, 4278194276L, 4279858898L, 4284388083L, 4278205583L, 4278356177L, 4283999728L,
            4278209676L, 4278228903L, 4283413439L, 4278212194L, 4278221163L, 4282620041L, 4278205747L, 4281896508L,
            4285185897L, 4278214671L, 4285046584L, 4288270438L, 4281888770L, 4289705003L, 4293191262L, 4286350592L,
            4294688813L, 4294963811L, 4291072000L, 4294942720L, 4294955337L, 4291195136L, 4294278144L, 4294946114L,
            4290465024L, 4293282329L, 4294933831L, 4289464320L, 4284301367L, 4287327073L, 4281473297L, 4282735204L,
            4285630354L, 4280037690L, 4284572001L, 4287532686L, 4281808695L)

        // steps through the palette three colors at a time
        fun colorAt(index: Int): Int {
            // The list has 57 entries, a multiple of 3, so only every third entry is used, and
            // index 19 wraps back to the color of index 0.
            return (pieColors[(index * 3) % pieColors.size]).toInt()
        }
    }

    /**
     * The parameters are named in reverse, so larger percents sort first: 75 comes before 25.
     */
    internal class ChartItemComparator : Comparator<ChartItem>{
        override fun compare(y: ChartItem, x: ChartItem): Int {
            return x.percent.compareTo(y.percent)
        }
    }

    /**
     * Only stores the option; callers must reload the chart themselves.
     */
    fun setChartBasedOption(i: Int) {
        chartBasedOption = i
    }

    private fun onTabLayoutChanged() {
        reloadChartLayout()
        // Records the new position so setupTabs can restore it after refreshUi.
        selectedTab = (findCachedView(ViewIds.tabLayout) as TabLayout).selectedTabPosition
    }

    private fun onCheckChanged(
        legendList: ArrayList<ChartItem>,
        checkLayouts: ArrayList<CheckBox>,
        v: CompoundButton,
        isChecked: Boolean
    ) {
        // During a load the toggle is undone at once, so the legend cannot change while it is
        // being rebuilt.
        if (chartJob?.isActive == true) {
            v.isChecked = !isChecked
            return
        }
        // Boxes and items are paired by index, which relies on both lists sharing legendList
        // order.
        val selectedEntries = ArrayList<ChartItem>()
        legendList.forEachIndexed { index, item ->
            if (checkLayouts[index].isChecked) {
                selectedEntries.add(item)
            }
        }
        startDrawChartJob(selectedEntries)
    }

    /**
     * Unlike a reload, the spinner is hidden on any completion, cancelled or not. Shares keep the
     * full total, so after unchecking the 25 of a 75/25 chart the remaining slice is still labeled
     * "75.0%".
     */
    private fun startDrawChartJob(selectedEntries: ArrayList<ChartItem>) {
        drawJob?.cancel()
        (findCachedView(ViewIds.progressBar) as ContentLoadingProgressBar).show()
        lifecycleScope.launch {
            coroutineScope {
                drawJob = launch {
                    drawPieChart(selectedEntries, drawJob!!)
                }
                drawJob?.invokeOnCompletion {
                    activity?.runOnUiThread {
                        (findCachedView(ViewIds.progressBar) as ContentLoadingProgressBar).hide()
                    }
                }
            }
        }
    }

    /**
     * Called from onDestroyView so no view from the old hierarchy is reused.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findCachedView(id: Int): T {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById(id) ?: return null as T
            viewCache[id] = cached
        }
        return cached as T
    }
}
