/*
 * Shows the portfolio assets screen as a tabbed pager and drives loading its data through
 * AssetRepository, with the user's display and calculation settings from TradingSettings. A load
 * goes through loadAssets, which refuses while a 120 second back-off is running. When it succeeds,
 * updateContentState either shows an error layout with a live retry countdown or rebuilds the
 * pager and links it to the tabs. The companion's lastUpdateMillis and AssetRepository.lastUpdated
 * are the shared state that decide whether to reload and what to show. The action bar, the bottom
 * tools sheet and the detail-page overlay hang off the same fragment, and updateHelpButtons keeps
 * the tools and help icons matched to the selected tab.
 */
package app.portfolio.assets

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.context.ViewIds
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.media.DateUtils
import app.media.DialogHelper
import app.settings.TradingSettings
import showcase.Showcase
import util.ViewUtils
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.FundIncreasePage
import com.cylaren.trader.controller.asset.ManualTransactionsPage
import app.ui.AnalyticsLogger
import app.ui.ColumnFragment
import app.ui.RepeatingTask
import app.ui.ScreenshotProvider
import com.cylaren.trader.controller.asset.fragments.AssetsReportFragment
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.showShowcase
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.view.BlurringView
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.profit.MyProfitsPage
import com.cylaren.trader.controller.search.SearchPage
import com.cylaren.trader.controller.settings.ColumnSettingsPage
import com.cylaren.trader.controller.turnover.TurnOverPage
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import co.belnetro.helper.ui.fragment.BaseFragment

/**
 * Also serves as the activity's back-press hook, so a back press first closes an open detail page
 * before normal navigation happens.
 */
class AssetsFragment : ColumnFragment(), HomePage.ActivityOnBackPress {
    /**
     * Set by resetActionBar; createToolsShowcase and updateHelpButtons depend on it having run
     * first.
     */
    private var toolsButton: View? = null
    private var helpButton: View? = null
    /**
     * Held so that removeDetailFragment can take the same instance off again on back press.
     */
    private var detailFragment: OldAssetDetailFragment? = null
    /**
     * Timer that refreshes the retry countdown while the error layout is shown; only one is kept
     * alive at a time.
     */
    private var retryTask: RepeatingTask? = null
    /**
     * Set by any option in the tools sheet and read by its cancel listener to decide whether to
     * reload.
     */
    private var settingsChanged = false
    /**
     * Returns false when a detail page was just removed, so that press only closes the detail
     * page.
     */
    override fun allowBackNavigation(): Boolean {
        return !removeDetailFragment()
    }

    /**
     * Starts a repository fetch unless the failure back-off is still counting down, and shows the
     * progress bar until a callback hides it again.
     */
    fun loadAssets() {
        val remainingSeconds = secondsToNextUpdate
        if (remainingSeconds > 0) {
            return
        }
        val progressBar = view?.findViewById<ProgressBar>(ViewIds.progressBar)
        progressBar?.visibility = View.VISIBLE
        val hideZeroAssets = settings.isHideZeroAssets()
        val calcByLastPrice = settings.isCalcByLastPrice()
        val calcByTotalShares = settings.isCalcByTotalShares()
        // Reads whatever column layout fits the current orientation, so the fetch and
        // refreshData's comparison use the same value.
        val showGuaranteeValue = isGuaranteeValueColumnShown()
        val assetObservable = AssetRepository().fetchAsset(
            hideZeroAssets,
            calcByLastPrice,
            calcByTotalShares,
            showGuaranteeValue
        )
        assetObservable
            .runOn(lifecycleScope, requireActivity())
            .addHandler(ErrorLogger("assetsFragment"))
            .onSuccess {
                lastUpdateMillis = -1
                // The fetch can finish after the view is gone, so every view access below is
                // guarded.
                if (!isViewCreated()) {
                    return@onSuccess
                }
                updateContentState()
                val viewRoot = requireView()
                val progressBar = viewRoot.findViewById<ProgressBar>(ViewIds.progressBar)
                progressBar.visibility = View.GONE
            }.onResult {
                val currentTime = DateUtils.currentMillis()
                lastUpdateMillis = currentTime
                if (!isViewCreated()) {
                    return@onResult
                }
                val viewRoot = requireView()
                val progressBar = viewRoot.findViewById<ProgressBar>(ViewIds.progressBar)
                progressBar.visibility = View.GONE
            }
    }

    /**
     * Needs a live view; looks up the pager's current position and resolves it to the page
     * fragment through the child fragment manager.
     */
    fun getCurrentPage(): Fragment? {
        val viewRoot = requireView()
        val viewPager = viewRoot.findViewById<ViewPager>(ViewIds.viewPager)
        val currentItem = viewPager.currentItem
        // Tag under which the pager adapter stores the page at this position
        return childFragmentManager.findFragmentByTag("android:switcher:2131363599:$currentItem")
    }

    /**
     * Requires toolsButton to be set, so it must be called only after resetActionBar has added the
     * action bar items.
     */
    fun createToolsShowcase(): Showcase {
        val activity = requireActivity()
        val toolsBtn = toolsButton!!
        return activity.showShowcase(
            toolsBtn,
            R.string.showcase_asset_tools_description,
            "showcase_assets_list_tools_button"
        )
    }

    /**
     * Places the detail page over R.id.frameLayout in the parent fragment manager, passing the
     * chosen ISIN and the full list under the keys "isin" and "isin_list".
     */
    fun openDetailFragment(isin: String, isinList: List<String>) {
        detailFragment = OldAssetDetailFragment()
        val bundle = Bundle()
        bundle.putString("isin", isin)
        bundle.putStringArrayList("isin_list", ArrayList(isinList))
        detailFragment?.setArguments(bundle)
        val fragmentManager = parentFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val resId = R.id.frameLayout
        transaction.replace(resId, detailFragment!!)
        val ignored = transaction.commit()
    }

    /**
     * Milliseconds left in the 120 second window, floored at 0 and cut to whole seconds:
     * lastUpdateMillis 1,000,000 and now 1,050,500 give 69,500 ms, which is 69 seconds.
     */
    private val secondsToNextUpdate: Long
        get() = maxOf(0L, lastUpdateMillis + 120000 - DateUtils.currentMillis()) / 1000

    val settings: TradingSettings
        get() = TradingSettings

    /**
     * Swaps between the "wait N seconds" text and the retry button, depending on whether the
     * back-off is still running; it is called every 500 ms by retryTask.
     */
    private fun updateRetryState() {
        // The timer can tick after the fragment is detached, so this returns early rather than
        // touching resources.
        if (activity == null) {
            return
        }
        val secondsToNextUpdate = secondsToNextUpdate
        val visibleId = ViewIds.timeToNextUpdateTextView
        val invisibleId = ViewIds.retryButton

        // While counting down, the retry button is hidden so a tap cannot start a load that
        // loadAssets would refuse anyway.
        if (secondsToNextUpdate > 0) {
            val waitText = getString(R.string.wait_x_second, secondsToNextUpdate.toString())
            val viewRoot = requireView()
            val timeToNextUpdateTextView = viewRoot.findViewById<TextView>(visibleId)
            timeToNextUpdateTextView.text = waitText
            val viewRoot2 = requireView()
            val retryButtonTextView2 = viewRoot2.findViewById<TextView>(invisibleId)
            retryButtonTextView2.visibility = View.GONE
            val viewRoot3 = requireView()
            val timeToNextUpdateTextView3 = viewRoot3.findViewById<TextView>(visibleId)
            timeToNextUpdateTextView3.visibility = View.VISIBLE
        } else {
            val viewRoot = requireView()
            val timeToNextUpdateTextView = viewRoot.findViewById<TextView>(visibleId)
            timeToNextUpdateTextView.text = ""
            val viewRoot2 = requireView()
            val retryButtonTextView2 = viewRoot2.findViewById<TextView>(invisibleId)
            retryButtonTextView2.visibility = View.VISIBLE
            val viewRoot3 = requireView()
            val timeToNextUpdateTextView3 = viewRoot3.findViewById<TextView>(visibleId)
            timeToNextUpdateTextView3.visibility = View.GONE
        }
    }

    /**
     * Chooses between the error state and the content state based on AssetRepository.lastUpdated,
     * where -1 marks that no data is present.
     */
    private fun updateContentState() {
        val viewPagerId = ViewIds.viewPager
        if (AssetRepository.lastUpdated == -1L) {
            val errorLayoutId = requireView().findViewById<LinearLayout>(ViewIds.errorLayout)
            errorLayoutId.visibility = View.VISIBLE
            updateRetryState()
            val runnable = Runnable { updateRetryState() }
            // Cancels any earlier timer before starting a new one, so repeated failures do not
            // stack countdown updaters.
            retryTask?.cancel()
            retryTask = RepeatingTask(runnable, 500)
            val retryId: Int = ViewIds.retryButton
            val viewRoot2 = requireView()
            val retryButtonTextView = viewRoot2.findViewById<TextView>(retryId)
            retryButtonTextView.setOnClickListener {
                refreshData()
            }
            return
        }
        // Content is present, so the countdown is stopped and the error layout hidden.
        retryTask?.cancel()
        val viewRoot2 = requireView()
        val errorLayoutId = viewRoot2.findViewById<LinearLayout>(ViewIds.errorLayout)
        errorLayoutId.visibility = View.GONE
        val viewRoot3 = requireView()
        val viewPager = viewRoot3.findViewById<ViewPager>(viewPagerId)
        // Captured before the adapter is replaced so the user stays on the same tab after the
        // rebuild.
        val currentItem = viewPager.currentItem
        val childFragmentManager = childFragmentManager
        val pagerAdapter = AssetsPagerAdapter(childFragmentManager)
        val viewRoot4 = requireView()
        val pager3 = viewRoot4.findViewById<ViewPager>(viewPagerId)

        pager3.adapter = pagerAdapter
        pager3.setCurrentItem(currentItem)

        val viewRoot6 = requireView()
        val pager4 = viewRoot6.findViewById<ViewPager>(viewPagerId)
        val viewRoot7 = requireView()
        val tabLayoutId = ViewIds.tabLayout
        val tabLayout2 = viewRoot7.findViewById<TabLayout>(tabLayoutId)
        pager4.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout2))
        val viewUtils: ViewUtils = ViewUtils
        viewUtils.linkTabsToPager(pager4, tabLayout2)
        // Help-button visibility depends on the selected tab, which is only reliable once the tab
        // layout has been laid out.
        viewUtils.whenLaidOut(tabLayout2) { updateHelpButtons() }
    }

    /**
     * Rebuilds the left action bar from scratch: search, tools and help. It stores the tools and
     * help views so their visibility can follow the tab selection.
     */
    override fun resetActionBar() {
        val viewRoot = requireView()
        val selectArrowImageView = viewRoot.findViewById<ImageView>(ViewIds.selectArrowImageView)
        selectArrowImageView.visibility = View.GONE
        val viewRoot2 = requireView()
        val actionBarTitleTextView =
            viewRoot2.findViewById<TextView>(app.context.ViewIds.actionBarTitleTextView)
        actionBarTitleTextView.text = getString(R.string.assets)
        clearLeftActionBar()
        addLeftActionBarItem(R.drawable.icon_search_white) {
            startActivity2(SearchPage::class.java)
        }
        toolsButton = addLeftActionBarItem(R.drawable.icon_tools_white) {
            AnalyticsLogger.logWithParam("settings_button_clicked", "source", "portfolio")
            showMoreSheet()
        }
        helpButton = addLeftActionBarItem(R.drawable.icon_help_white) {
            // The help action only does something when the visible page is the report page; on
            // other pages the tap is ignored.
            if (getCurrentPage() is AssetsReportFragment) {
                AnalyticsLogger.logWithParam("info_button_clicked", "source", "portfolio_status")
                (getCurrentPage() as AssetsReportFragment).showOverviewItems()
            }
        }
        updateHelpButtons()
    }

    fun refreshData(force: Boolean = false) {
        val currentMillis = DateUtils.currentMillis()
        // A refresh loads again only when the data is at least 15 seconds old, or when the
        // guarantee-value column state differs from what the repository last loaded with. Even then,
        // loadAssets can still refuse during the failure back-off.
        val isStale = currentMillis - AssetRepository.lastUpdated >= 15 * 1000
        // Compares against AssetRepository.initialized, so a column layout change since the last
        // load forces a reload even when the data is fresh.
        val isHiddenDiff = isGuaranteeValueColumnShown() != AssetRepository.initialized
        if (isStale || isHiddenDiff) {
            loadAssets()
        }
    }

    /**
     * Restores the action bar and content state from what the repository already holds, then asks
     * for fresh data and wires the connection layout's reload request to refreshData.
     */
    override fun onRefresh() {
        resetActionBar()
        updateContentState()
        refreshData()
        val viewRoot = requireView()
        val connectionLayout = viewRoot.findViewById<ConnectionLayout>(ViewIds.connectionLayout)
        connectionLayout.setOnReloadRequestListener { isRefreshing ->
            if (isRefreshing) {
                refreshData()
            }
        }
    }

    /**
     * Dropping the adapter first makes updateContentState attach a fresh adapter, so every page is
     * recreated with the new data. Does nothing if the view no longer exists.
     */
    fun resetPagerAdapter() {
        val resId = ViewIds.viewPager
        val pager = view?.findViewById<ViewPager>(resId)
        if (pager == null) {
            return
        }
        pager.adapter = null
        updateContentState()
    }

    /**
     * Returns true only when a detail page existed and a removal was committed.
     * commitAllowingStateLoss lets this run even after state has been saved.
     */
    private fun removeDetailFragment(): Boolean {
        if (detailFragment == null) return false
        fragmentManager ?: return false
        val transaction = fragmentManager!!.beginTransaction()
        transaction.remove(detailFragment!!)
        transaction.commitAllowingStateLoss()
        detailFragment = null
        return true
    }

    /**
     * Walks the first getAssetsDivider column ids of the current orientation's order and reports
     * whether id 16 is among them.
     */
    private fun isGuaranteeValueColumnShown(): Boolean {
        val isLandscape = ViewUtils.isLandscape(requireActivity())
        val maxCount = settings.getAssetsDivider(isLandscape)
        val allColumnIds = ArrayList<Int>()
        for (index in 0 until maxCount) {
            val id = settings.getAssetsOrder(index, isLandscape)
            allColumnIds.add(id)
        }
        if (allColumnIds.isEmpty()) {
            return false
        }
        return 16 in allColumnIds
    }

    /**
     * Builds the tools bottom sheet. Any option that changes a setting sets settingsChanged and
     * cancels the sheet, which triggers a reload. Navigation options only dismiss it.
     */
    private fun showMoreSheet() {
        settingsChanged = false
        val minSheetLayoutId = R.layout.layout_assets_bottom_sheet
        val moreMenu = inflateView(minSheetLayoutId)
        val sheetContext = requireContext()
        val moreDialog = BottomSheetDialog(sheetContext)
        moreDialog.setContentView(moreMenu)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the sheet spans the full width and is as
        // tall as its content.
        moreDialog.window?.setLayout(-1, -2)
        moreDialog.show()
        // Setting the peek height to the sheet's measured height shows the whole sheet at once
        // instead of a partial peek. If it is not measured yet, PeekHeightLayoutListener applies
        // it after layout.
        moreDialog.findViewById<ViewGroup>(R.id.design_bottom_sheet)?.let { sheet ->
            if (ViewCompat.isLaidOut(sheet) && !sheet.isLayoutRequested) {
                val initialLayoutParams = sheet.layoutParams
                BottomSheetBehavior.from(sheet).peekHeight = sheet.measuredHeight
                sheet.layoutParams = initialLayoutParams
            } else {
                val peekHeightLayoutListener = PeekHeightLayoutListener(sheet)
                sheet.addOnLayoutChangeListener(peekHeightLayoutListener)
            }
        }
        // Only cancel() reaches this listener; the navigation buttons call dismiss(), which does
        // not, so they never trigger a reload.
        moreDialog.setOnCancelListener {
            if (settingsChanged) {
                AssetRepository().fetchAsset(
                    settings.isHideZeroAssets(),
                    settings.isCalcByLastPrice(),
                    settings.isCalcByTotalShares(),
                    isGuaranteeValueColumnShown()
                )
                    .runOn(lifecycleScope, requireActivity())
                    .addHandler(ErrorLogger("assetsFragment"))
                    .onSuccess {
                        // Rebuilds the pages once the reload with the new settings has finished.
                        resetPagerAdapter()
                    }
            }
        }
        val screenshotButton = moreMenu.findViewById<TextView>(ViewIds.takeScreenshotButton)
        screenshotButton.setOnClickListener {
            // The screenshot is taken only when the current page can provide one; the sheet closes
            // either way.
            if (getCurrentPage() is ScreenshotProvider) {
                (getCurrentPage() as ScreenshotProvider).takeScreenshot()
            }
            moreDialog.dismiss()
        }
        val turnoverButton = moreMenu.findViewById<TextView>(ViewIds.portfolioTurnOverButton)
        turnoverButton.setOnClickListener {
            startActivity2(TurnOverPage::class.java)
            moreDialog.dismiss()
        }
        val increaseButton = moreMenu.findViewById<TextView>(ViewIds.myFundIncreaseButton)
        increaseButton.setOnClickListener {
            startActivity2(FundIncreasePage::class.java)
            moreDialog.dismiss()
        }
        val profitsButton = moreMenu.findViewById<TextView>(ViewIds.myProfitsButton)
        profitsButton.setOnClickListener {
            startActivity2(MyProfitsPage::class.java)
            moreDialog.dismiss()
        }
        val transactionsButton = moreMenu.findViewById<TextView>(ViewIds.manualTransactionsButton)
        transactionsButton.setOnClickListener {
            val bundle = Bundle()
            val flags = emptyList<Int>()
            val intent = requireContext().createIntent(ManualTransactionsPage::class.java, bundle)
            for (flag in flags) {
                intent.addFlags(flag)
            }
            startActivity(intent)
            moreDialog.dismiss()
        }
        val columnSettingsButton = moreMenu.findViewById<TextView>(ViewIds.columnSettingButton)
        columnSettingsButton.setOnClickListener {
            showColumnSettingsDialog()
            moreDialog.dismiss()
        }
        val assetSwitch = moreMenu.findViewById<SwitchCompat>(ViewIds.assetSwitch)
        // The switch shows the inverse of isHideZeroAssets, and the listener writes the inverse back.
        assetSwitch.isChecked = !settings.isHideZeroAssets()
        assetSwitch.setOnCheckedChangeListener { _, isChecked ->
            settings.setHideZeroAssets(!isChecked)
            settingsChanged = true
            // Waits 700 ms before cancelling, so the cancel listener then reloads with the new
            // hide-zero setting.
            assetSwitch.postDelayed({ moreDialog.cancel() }, 700)
        }
        val priceCalcButton = moreMenu.findViewById<TextView>(ViewIds.assetPriceCalcSelector)
        val priceTypes = resources.getStringArray(R.array.asset_price_calculation_types)
        // Index 0 of the price types corresponds to isCalcByLastPrice being true. The selection
        // handler below follows the same mapping.
        priceCalcButton.text = if (settings.isCalcByLastPrice()) priceTypes[0] else priceTypes[1]
        priceCalcButton.setOnClickListener {
            DialogHelper.showSelectDialog(
                requireContext(),
                R.array.asset_price_calculation_types,
                object : DialogHelper.OptionSelectListener {
                    override fun onItemSelected(index: Int) {
                        settings.setCalcByLastPrice(index == 0)
                        // The label is read back from settings rather than from the index, so it
                        // always matches what was stored.
                        priceCalcButton.text = if (settings.isCalcByLastPrice()) priceTypes[0] else priceTypes[1]
                        settingsChanged = true
                        moreDialog.cancel()
                    }
                }
            )
        }
        val calculationButton = moreMenu.findViewById<TextView>(ViewIds.assetNumberCalcSelector)
        val calculationTypes = resources.getStringArray(R.array.asset_number_calculation_types)
        // For the number types the mapping is reversed: index 1 corresponds to isCalcByTotalShares
        // being true.
        calculationButton.text = if (settings.isCalcByTotalShares()) calculationTypes[1] else calculationTypes[0]
        calculationButton.setOnClickListener {
            DialogHelper.showSelectDialog(
                requireContext(),
                R.array.asset_number_calculation_types,
                object : DialogHelper.OptionSelectListener {
                    override fun onItemSelected(index: Int) {
                        // Index 1 stores true, keeping the same reversed mapping as the label
                        // above.
                        settings.setCalcByTotalShares(index == 1)
                        calculationButton.text = if (settings.isCalcByTotalShares()) calculationTypes[1] else calculationTypes[0]
                        settingsChanged = true
                        moreDialog.cancel()
                    }
                }
            )
        }
        // Without an activity the blur is skipped, and no dismiss listener is set.
        val main = activity
        if (main == null) return
        val blurView = main.findViewById<BlurringView>(R.id.blurView)
        val pageLayout = main.findViewById<View>(R.id.pageLayout)
        // Blurs the page behind the sheet while it is open; the dismiss listener hides the blur
        // again when the sheet closes.
        blurView.setBlurredView(pageLayout)
        blurView.visibility = View.VISIBLE
        moreDialog.setOnDismissListener {
            blurView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Offers separate column-order editors for portrait and landscape. Each one opens
     * ColumnSettingsPage with its own preference name and the shared column array.
     */
    private fun showColumnSettingsDialog() {
        val settingsLayoutResId = R.layout.dialog_asset_page_more
        val settingsTable = inflateView(settingsLayoutResId)
        val viewDialog = DialogHelper.showViewDialog(requireContext(), settingsTable)
        val portraitSettingsButton = settingsTable.findViewById<LinearLayout>(ViewIds.columnPortraitSettingsButton)
        portraitSettingsButton.setOnClickListener {
            // hide() keeps the dialog object instead of dismissing it before the settings page
            // starts.
            viewDialog.hide()
            startActivityWithBundle(
                ColumnSettingsPage::class.java,
                BaseFragment.ArgsBuilder()
                    .putString("name", "assets_portrait_table_order_v3.3.0.10")
                    .putInt("array", R.array.assets_columns)
            )
        }
        val landscapeSettingsButton = settingsTable.findViewById<LinearLayout>(ViewIds.columnLandscapeSettingsButton)
        landscapeSettingsButton.setOnClickListener {
            viewDialog.hide()
            startActivityWithBundle(
                ColumnSettingsPage::class.java,
                BaseFragment.ArgsBuilder()
                    .putString("name", "assets_landscape_table_order_v3.3.0.10")
                    .putInt("array", R.array.assets_columns)
                    .putInt("min", 3)
                    .putInt("max", 7)
            )
        }
    }

    /**
     * Stops the countdown timer so it does not keep updating views while the fragment is paused.
     */
    override fun onPause() {
        retryTask?.cancel()
        super.onPause()
    }

    /**
     * The tools icon shows only on the first tab and the help icon only on the second; on any
     * other tab both are hidden. Null buttons are skipped.
     */
    private fun updateHelpButtons() {
        val tabViewId = ViewIds.tabLayout
        val viewRoot = requireView()
        val tabLayoutId = viewRoot.findViewById<TabLayout>(tabViewId)
        val selectedTab = tabLayoutId.selectedTabPosition
        val toolsButton = toolsButton
        if (toolsButton != null) {
            toolsButton.setVisibilityState(selectedTab == 0)
        }
        val helpButton = helpButton
        if (helpButton != null) {
            val isSelected = selectedTab == 1
            helpButton.setVisibilityState(isSelected)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_assets

    /**
     * Clears the view cache after the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Disables tab switching through ViewUtils.setTabsEnabled; enableTabSwipe undoes it.
     */
    fun disableTabSwipe() {
        ViewUtils.setTabsEnabled(requireView().findViewById<TabLayout>(ViewIds.tabLayout), false)
    }

    fun enableTabSwipe() {
        ViewUtils.setTabsEnabled(requireView().findViewById<TabLayout>(ViewIds.tabLayout), true)
    }

    override fun clearViewCache() {
        // Views are looked up directly, so nothing is cached here
    }

    companion object {
        /**
         * Shared by every instance of this fragment. It holds the time the back-off window
         * started, and -1 means no window is running.
         */
        var lastUpdateMillis: Long = -1
    }
}
