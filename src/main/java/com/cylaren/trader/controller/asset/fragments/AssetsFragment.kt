/*
 * Runs the assets screen: a tabbed ViewPager of asset pages, an action bar with search, tools and
 * help buttons, a settings bottom sheet, and an error layout with a countdown before a retry.
 * fetchAssets loads data using the three AssetSettings values and, on success, calls
 * updatePagerState to rebuild the pager. A failed load stamps the shared lastFetchTime, which
 * blocks further loads for 120 seconds and drives the countdown text. updatePagerState shows
 * either the error layout with a RetryTimer or a fresh AssetsPagerAdapter, depending on whether
 * AssetRepository reports an update time. When the bottom sheet is cancelled after a setting
 * changed, it reloads and resets the pager; opened asset details are removed by the back handler.
 */
package com.cylaren.trader.controller.asset.fragments

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.FundIncreasePage
import com.cylaren.trader.controller.asset.ManualTransactionsPage
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.newIntent
import com.cylaren.trader.controller.helper.extension.setVisible
import com.cylaren.trader.controller.helper.extension.showShowcase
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
import i.DateFormatter
import i.DialogHelper
import k.Fonts
import l2.AnalyticsEvent
import l2.AssetRepository
import m0.Analytics
import m0.EventLogger
import m0.RetryTimer
import m0.ScreenshotProvider
import org.json.JSONObject
import t3.AssetSettings
import kotlin.math.max

class AssetsFragment : ListFragment(), HomePage.HomeListener {

    /**
     * Non-null only while a detail page added by openAssetDetail is shown; removeDetailFragment
     * clears it, and handleBackPressed relies on that.
     */
    private var detailFragment: OldAssetDetailFragment? = null
    /**
     * Reset each time the bottom sheet opens and set by any of its three settings handlers;
     * onMenuCancelled reloads only when it is true.
     */
    private var settingsChanged = false
    /**
     * Both are replaced on every resetActionBar; updateToolButtons toggles them by tab, and
     * showToolsShowcase needs toolsButton to be set.
     */
    private var toolsButton: View? = null
    private var helpButton: View? = null

    // Skips reloading when the assets were updated less than 15 seconds ago
    fun refreshIfStale(force: Boolean = false) {
        if (DateFormatter.now() - AssetRepository.lastUpdate() < 15_000) return
        // fetchAssets applies its own block after a failure, so passing the age check here does
        // not guarantee a load.
        fetchAssets()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_assets
    }

    /**
     * Rebuilds the action bar from scratch: clears the left items, then adds search, tools and
     * help on the right, keeping the last two. updateToolButtons must run after those assignments
     * because it reads the new references.
     */
    override fun resetActionBar() {
        requireView().findViewById<View>(R.id.selectArrowImageView)
            .visibility = View.GONE
        (requireView().findViewById<View>(R.id.actionBarTitleTextView) as TextView).text =
            getString(R.string.assets)
        clearLeftActionBar()
        addRightActionBarItem(
            R.drawable.icon_search_white
        ) { v: View -> onSearchClick(v) }
        toolsButton = addRightActionBarItem(
            R.drawable.icon_tools_white
        ) { view: View -> onToolsClick(view) }
        helpButton = addRightActionBarItem(
            R.drawable.icon_help_white
        ) { view: View -> onHelpClick(view) }
        updateToolButtons()
    }

    /**
     * Dropping the adapter first means that, when data exists, updatePagerState installs a new
     * AssetsPagerAdapter and the pages are built again with the current settings. Nothing happens
     * when the view is gone.
     */
    fun clearPagerAdapter() {
        val viewPager = view?.findViewById<ViewPager>(R.id.viewPager)
        if (viewPager != null) {
            viewPager.adapter = null
            updatePagerState()
        }
    }

    /**
     * The pager is set up from the data already present before refreshIfStale may start a new
     * load. The connection layout's reload callback goes through the same staleness check and acts
     * only when it receives true.
     */
    override fun onRefresh() {
        resetActionBar()
        updatePagerState()
        refreshIfStale()
        (requireView().findViewById<View>(R.id.connectionLayout) as ConnectionLayout)
            .setOnReloadRequestListener { if (it) refreshIfStale() }
    }

    /**
     * Returns false when a detail fragment was open and has just been removed, and true when there
     * was none to remove.
     */
    override fun handleBackPressed(): Boolean {
        return !removeDetailFragment()
    }

    /**
     * The nullable fragmentManager getter makes this return false without changes when the
     * fragment is detached. detailFragment is cleared only after the removal is committed.
     */
    fun removeDetailFragment(): Boolean {
        if (detailFragment != null) {
            val fragmentManager = fragmentManager
            if (fragmentManager != null) {
                val transaction = fragmentManager.beginTransaction()
                transaction.remove(detailFragment!!)
                transaction.commit()
                detailFragment = null
                return true
            }
        }
        return false
    }

    fun showAssetsMenu() {
        // Resetting here ensures that only changes made in this sheet trigger the reload on
        // cancel.
        settingsChanged = false
        val view = inflateView(R.layout.layout_assets_bottom_sheet)
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(view)

        val window = dialog.window
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        // The sheet's container is looked up after show(). When it is already measured, its full
        // height becomes the peek height, so the sheet opens showing all of its content. Otherwise
        // a BottomSheetLayoutListener is attached to the container instead.
        val bottomSheetInternal = dialog.findViewById<ViewGroup>(R.id.design_bottom_sheet)
        if (bottomSheetInternal != null) {
            val isLaidOut = ViewCompat.isLaidOut(bottomSheetInternal)
            if (isLaidOut && !bottomSheetInternal.isLayoutRequested) {
                val layoutParams = bottomSheetInternal.layoutParams
                    ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
                val behavior = BottomSheetBehavior.from(bottomSheetInternal)
                behavior.peekHeight = bottomSheetInternal.measuredHeight
                bottomSheetInternal.layoutParams = layoutParams
            } else {
                bottomSheetInternal.addOnLayoutChangeListener(BottomSheetLayoutListener(bottomSheetInternal))
            }
        }

        // Back, outside taps and the settings handlers all cancel the dialog, which reaches
        // onMenuCancelled. The navigation buttons use dismiss, which skips that listener but still
        // fires the dismiss listener that hides the blur.
        dialog.setOnCancelListener { di: DialogInterface -> onMenuCancelled(di) }
        view.findViewById<View>(R.id.takeScreenshotButton)
            .setOnClickListener { v: View -> onTakeScreenshotClick(dialog, v) }
        view.findViewById<View>(R.id.portfolioTurnOverButton)
            .setOnClickListener { v: View -> onTurnOverClick(dialog, v) }
        view.findViewById<View>(R.id.myFundIncreaseButton)
            .setOnClickListener { v: View -> onFundIncreaseClick(dialog, v) }
        view.findViewById<View>(R.id.myProfitsButton)
            .setOnClickListener { v: View -> onMyProfitsClick(dialog, v) }
        view.findViewById<View>(R.id.manualTransactionsButton)
            .setOnClickListener { v: View -> onManualTransactionsClick(dialog, v) }
        view.findViewById<View>(R.id.columnSettingButton)
            .setOnClickListener { v: View -> onColumnSettingClick(dialog, v) }
        val assetSwitch = view.findViewById<SwitchCompat>(R.id.assetSwitch)
        val switchState = assetSettings.switchState
        // The switch is shown inverted relative to the stored value: switchState false appears
        // checked, and onPriceSwitchChanged inverts it back.
        assetSwitch.isChecked = !switchState
        assetSwitch.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onPriceSwitchChanged(assetSwitch, dialog, buttonView, isChecked)
        }
        val priceCalcSelector = view.findViewById<TextView>(R.id.assetPriceCalcSelector)
        val priceCalcTypes = resources.getStringArray(R.array.asset_price_calculation_types)
        // priceCalcFlag true maps to label index 0; the number selector below uses the opposite
        // mapping, with true at index 1.
        priceCalcSelector.text =
            if (assetSettings.priceCalcFlag) priceCalcTypes[0] else priceCalcTypes[1]
        priceCalcSelector.setOnClickListener { v: View ->
            onPriceCalcClick(
                priceCalcSelector,
                priceCalcTypes,
                dialog,
                v
            )
        }
        val typeCalcSelector = view.findViewById<TextView>(R.id.assetNumberCalcSelector)
        val typeCalcTypes = resources.getStringArray(R.array.asset_number_calculation_types)
        typeCalcSelector.text =
            if (assetSettings.numberCalcFlag) typeCalcTypes[1] else typeCalcTypes[0]
        typeCalcSelector.setOnClickListener { v: View ->
            onNumberCalcClick(
                typeCalcSelector,
                typeCalcTypes,
                dialog,
                v
            )
        }
        // Blur is applied only while the fragment is attached to an activity. The dismiss
        // listener, which also runs after a cancel, makes the blur invisible again.
        val activity: Activity? = activity
        if (activity != null) {
            val blurringView =
                activity.findViewById<BlurringView>(R.id.blurView)
            val pageLayout = activity.findViewById<View>(R.id.pageLayout)
            blurringView.blurBehind(pageLayout)
            blurringView.visibility = View.VISIBLE
            dialog.setOnDismissListener { onDismiss: DialogInterface -> hideBlur(blurringView, onDismiss) }
        }
    }

    /**
     * Both buttons open ColumnSettingsPage, and they only hide this dialog rather than dismiss it.
     */
    fun showMoreDialog() {
        val view = inflateView(R.layout.dialog_asset_page_more)
        val columnsDialog = DialogHelper.createDialog(requireContext(), view)
        view.findViewById<View>(R.id.columnPortraitSettingsButton)
            .setOnClickListener { v: View -> onPortraitColumnsClick(columnsDialog, v) }
        view.findViewById<View>(R.id.columnLandscapeSettingsButton)
            .setOnClickListener { v: View -> onLandscapeColumnsClick(columnsDialog, v) }
    }

    /**
     * Tab 0 shows only tools, tab 1 only help, and any other tab shows neither. This runs from
     * resetActionBar and again through Fonts.onLayoutReady in updatePagerState.
     */
    fun updateToolButtons() {
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)
        val position = tabLayout.selectedTabPosition
        toolsButton?.setVisible(position == 0)
        helpButton?.setVisible(position == 1)
    }

    fun fetchAssets() {
        // While a failure block runs, this returns before showing progress. For example, 30.5 s
        // after a failure, 120,000 − 30,500 = 89,500 ms gives 89 seconds, so it returns.
        if (secondsUntilUpdate > 0) return
        val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
        if (progressBar != null) progressBar.visibility = View.VISIBLE
        // Current values of the three AssetSettings fields are read at call time, so changes made
        // in the bottom sheet apply to the next load.
        val repository = AssetRepository()
        val settings = assetSettings
        repository
            .load(
                settings.switchState, settings.priceCalcFlag,
                settings.numberCalcFlag
            )
            .cached()
            .collectIn(lifecycleScope, requireActivity())
            .withEvent(AnalyticsEvent("assetsFragment"))
            .onSuccess {
                // The failure stamp is cleared before the view check, so the next fetch is not
                // blocked even if the view is gone; UI updates are skipped when it no longer
                // exists.
                lastFetchTime = -1
                if (!isViewCreated) return@onSuccess
                updatePagerState()
                requireView().findViewById<View>(R.id.progressBar).visibility = View.GONE
            }
            .onFailure {
                // Recording the time here starts the 120-second block that secondsUntilUpdate
                // reports and updateRetryText counts down.
                lastFetchTime = DateFormatter.now()
                if (!isViewCreated) return@onFailure
                requireView().findViewById<View>(R.id.progressBar).visibility = View.GONE
            }
    }

    // Pages of a FragmentPagerAdapter are tagged "android:switcher:<pager id>:<position>"
    val currentPageFragment: Fragment?
        get() = childFragmentManager.findFragmentByTag(
            "android:switcher:" + R.id.viewPager +
                    ":" + requireView().findViewById<ViewPager>(R.id.viewPager).currentItem
        )

    /**
     * Requires resetActionBar to have run first, since toolsButton is forced non-null and throws
     * otherwise.
     */
    fun showToolsShowcase() = requireActivity().showShowcase(
        toolsButton!!,
        R.string.showcase_asset_tools_description,
        "showcase_assets_list_tools_button"
    )

    override fun onDestroy() {
        // Cancels any pending countdown timer before the fragment is destroyed.
        if (retryTimer != null) retryTimer!!.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        EventLogger.logScreen("assets_tab", JSONObject(), 1)
    }

    private fun onSearchClick(v: View) {
        startActivity2(SearchPage::class.java)
    }

    private fun onToolsClick(v: View) {
        Analytics.logEvent("settings_button_clicked", "source", "portfolio")
        showAssetsMenu()
    }

    private fun onHelpClick(v: View) {
        // Acts only when the current pager page is an AssetsReportFragment; on other pages the
        // help button does nothing.
        if (currentPageFragment is AssetsReportFragment) {
            Analytics.logEvent("info_button_clicked", "source", "portfolio_status")
            (currentPageFragment as AssetsReportFragment).showOverviewItems()
        }
    }

    private fun onTakeScreenshotClick(dialog: BottomSheetDialog, v: View) {
        // Captures only when the current page implements ScreenshotProvider; the sheet closes
        // either way.
        if (currentPageFragment is ScreenshotProvider) {
            (currentPageFragment as ScreenshotProvider).captureScreenshot()
        }
        dialog.dismiss()
    }

    private fun onTurnOverClick(dialog: BottomSheetDialog, v: View) {
        startActivity2(TurnOverPage::class.java)
        dialog.dismiss()
    }

    private fun onFundIncreaseClick(dialog: BottomSheetDialog, v: View) {
        startActivity2(FundIncreasePage::class.java)
        dialog.dismiss()
    }

    private fun onMyProfitsClick(dialog: BottomSheetDialog, v: View) {
        startActivity2(MyProfitsPage::class.java)
        dialog.dismiss()
    }

    private fun onManualTransactionsClick(dialog: BottomSheetDialog, v: View) {
        val bundle = Bundle()
        val flags = emptyList<Int>()
        // Builds the intent with an empty bundle through newIntent, unlike the other menu items,
        // which use startActivity2.
        val intent = requireContext().newIntent(ManualTransactionsPage::class.java, bundle)
        for (flag in flags) intent.addFlags(flag)
        startActivity(intent)
        dialog.dismiss()
    }

    private fun onColumnSettingClick(dialog: BottomSheetDialog, v: View) {
        showMoreDialog()
        dialog.dismiss()
    }

    /**
     * Stores the inverse of the checked state and marks a change. It then cancels the sheet 700 ms
     * later through postDelayed, so onMenuCancelled reloads with the new value.
     */
    private fun onPriceSwitchChanged(
        assetSwitch: SwitchCompat,
        dialog: BottomSheetDialog, buttonView: CompoundButton, isChecked: Boolean
    ) {
        assetSettings.switchState = !isChecked
        settingsChanged = true
        assetSwitch.postDelayed({ dialog.cancel() }, 700)
    }

    private fun onPriceCalcClick(
        priceCalcSelector: TextView,
        priceCalcTypes: Array<String>, dialog: BottomSheetDialog,
        v: View
    ) {
        // The list dialog reports the chosen index: 0 sets priceCalcFlag true, and any other index
        // sets it false. For example, choosing index 1 stores false and shows priceCalcTypes[1].
        // Cancelling the sheet afterwards triggers the reload.
        DialogHelper.showListDialog(requireContext(), R.array.asset_price_calculation_types) {
            assetSettings.priceCalcFlag = it == 0
            priceCalcSelector.text =
                if (assetSettings.priceCalcFlag) priceCalcTypes[0] else priceCalcTypes[1]
            settingsChanged = true
            dialog.cancel()
        }
    }

    private fun onNumberCalcClick(
        numberCalcSelector: TextView,
        numberCalcTypes: Array<String>, dialog: BottomSheetDialog,
        v: View
    ) {
        // Here index 1 sets numberCalcFlag true and any other index sets it false, the reverse of
        // the price selector. For example, index 0 stores false and shows numberCalcTypes[0].
        DialogHelper.showListDialog(requireContext(), R.array.asset_number_calculation_types) {
            assetSettings.numberCalcFlag = it == 1
            numberCalcSelector.text =
                if (assetSettings.numberCalcFlag) numberCalcTypes[1] else numberCalcTypes[0]
            settingsChanged = true
            dialog.cancel()
        }
    }

    /**
     * Runs only when the sheet is cancelled. After a change it reloads with the new settings and,
     * on success, resets the pager so the pages are rebuilt; this path neither shows the progress
     * bar nor touches lastFetchTime.
     */
    private fun onMenuCancelled(di: DialogInterface) {
        if (settingsChanged) {
            val repository = AssetRepository()
            val settings = assetSettings
            repository
                .load(
                    settings.switchState, settings.priceCalcFlag,
                    settings.numberCalcFlag
                )
                .cached()
                .collectIn(lifecycleScope, requireActivity())
                .withEvent(AnalyticsEvent("assetsFragment"))
                .onSuccess { clearPagerAdapter() }
        }
    }

    /**
     * Also runs after a cancel, since a cancelled dialog is dismissed too; the blur is made
     * INVISIBLE, not GONE.
     */
    private fun hideBlur(blurringView: BlurringView?, di: DialogInterface) {
        if (blurringView != null) {
            blurringView.visibility = View.INVISIBLE
        }
    }

    private fun onPortraitColumnsClick(columnsDialog: Dialog, v: View) {
        columnsDialog.hide()
        // ColumnSettingsPage receives a different name for each orientation; portrait passes no
        // min or max.
        val args = BaseFragment.ArgsBuilder()
            .putString("name", "assets_" + "portrait" + "_table_order" + "_v3.3.0.10")
            .putInt("array", R.array.assets_columns)
        startActivityWithBundle(ColumnSettingsPage::class.java, args)
    }

    private fun onLandscapeColumnsClick(columnsDialog: Dialog, v: View) {
        columnsDialog.hide()
        // Same as portrait, but with the landscape name and with 3 and 7 passed as min and max.
        val args = BaseFragment.ArgsBuilder()
            .putString("name", "assets_" + "landscape" + "_table_order" + "_v3.3.0.10")
            .putInt("array", R.array.assets_columns)
            .putInt("min", 3)
            .putInt("max", 7)
        startActivityWithBundle(ColumnSettingsPage::class.java, args)
    }

    /**
     * At most one timer is live: updatePagerState cancels the previous timer before creating
     * another, and clears it once data exists.
     */
    private var retryTimer: RetryTimer? = null


    /**
     * Each call recomputes secondsUntilUpdate. Above 0, it shows the wait text (for example with
     * 89) and hides the retry button. At 0 the retry button returns, so retry cannot be pressed
     * while fetchAssets would refuse. It returns early when the fragment is detached.
     */
    fun updateRetryText() {
        if (activity == null) return
        val remainingSeconds = secondsUntilUpdate
        if (remainingSeconds > 0) {
            val message = getString(R.string.wait_x_second, "$remainingSeconds")
            requireView().findViewById<TextView>(R.id.timeToNextUpdateTextView).text = message
            requireView().findViewById<View>(R.id.retryButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.timeToNextUpdateTextView).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.timeToNextUpdateTextView).text = ""
            requireView().findViewById<View>(R.id.retryButton).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.timeToNextUpdateTextView).visibility = View.GONE
        }
    }

    fun updatePagerState() {
        // A lastUpdate() of -1 selects the error branch. The countdown text is set once
        // immediately, a new RetryTimer built with updateRetryText and 500 replaces any old one,
        // and retry goes through refreshIfStale.
        if (AssetRepository.lastUpdate() == -1L) {
            requireView().findViewById<View>(R.id.errorLayout).visibility = View.VISIBLE
            updateRetryText()
            if (retryTimer != null) retryTimer!!.cancel()
            retryTimer = RetryTimer({ updateRetryText() }, 500)
            requireView().findViewById<View>(R.id.retryButton)
                .setOnClickListener { refreshIfStale() }
        } else {
            retryTimer?.cancel()
            retryTimer = null
            requireView().findViewById<View>(R.id.errorLayout).visibility = View.GONE
            // The current page index is read before the new adapter is set and restored
            // afterwards, so rebuilding keeps the user on the same tab.
            val position = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem
            val pagerAdapter = AssetsPagerAdapter(childFragmentManager)
            requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = position
            // Links pager swipes to the tab indicator. Fonts.bind then receives both views, and
            // updateToolButtons is handed to Fonts.onLayoutReady.
            requireView().findViewById<ViewPager>(R.id.viewPager)
                .addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(requireView().findViewById(R.id.tabLayout)))
            Fonts.bind(
                requireView().findViewById(R.id.viewPager),
                requireView().findViewById(R.id.tabLayout)
            )
            Fonts.onLayoutReady(requireView().findViewById(R.id.tabLayout)) { updateToolButtons() }
        }
    }

    /**
     * Paired with prepareTabLayout; both only forward the tab layout to Fonts.
     */
    fun releaseTabLayout() {
        Fonts.release(requireView().findViewById<View>(R.id.tabLayout) as TabLayout)
    }

    fun prepareTabLayout() {
        Fonts.prepare(requireView().findViewById<View>(R.id.tabLayout) as TabLayout)
    }


    /**
     * Replaces the parent's frameLayout content with a new detail fragment that holds the selected
     * isin and a copy of the list as the ArrayList putStringArrayList requires.
     * commitAllowingStateLoss lets this run even after state is saved, and the kept reference lets
     * back remove it.
     */
    fun openAssetDetail(isin: String, isinList: List<String>) {
        detailFragment = OldAssetDetailFragment()
        val args = Bundle()
        args.putString("isin", isin)
        args.putStringArrayList("isin_list", ArrayList(isinList))
        detailFragment!!.arguments = args
        parentFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, detailFragment!!)
            .commitAllowingStateLoss()
    }

    // Seconds left before a new load is allowed after a failed one
    val secondsUntilUpdate: Long
        get() = max(0L, lastFetchTime + 120_000 - DateFormatter.now()) / 1000

    /**
     * Returns the AssetSettings object itself, so every instance of this fragment reads and writes
     * the same settings.
     */
    val assetSettings: AssetSettings
        get() = AssetSettings

    /**
     * Held in the companion, so the failure block is shared by all instances and survives
     * recreating the fragment within the process.
     */
    companion object {
        // Time of the last failed load, -1 after a successful one
        private var lastFetchTime = -1L
    }
}
