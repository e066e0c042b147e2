/*
 * Shows the user's portfolio holdings as a table in a ListView, with a summary "total" row always
 * appended last. Holdings from AssetRepository are collected into a fresh list, sorted by the
 * stored sort key and type, and wrapped in AssetRow. TradingSettings sets the table's columns:
 * getAssetsDivider gives how many column slots are visible in the current orientation, and
 * getAssetsOrder maps each slot to a column index that bindCell and bindHeaderTitle interpret.
 * onRefresh rebuilds the list, headers, sort label and buttons, and pull-to-refresh fetches fresh
 * data and rebuilds on success. When embedded in AssetsFragment, detail navigation, tab locking
 * and part of the tutorial go through the parent; otherwise activities are started directly.
 */
package app.portfolio.assets

import adapter.BaseListAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.AssetDetailPage
import com.cylaren.trader.controller.asset.AssetsPage
import com.cylaren.trader.controller.helper.extension.getFragmentColor
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.makeInvisible
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.setOnDismissAction
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showShowcase
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.daimajia.swipe.SwipeLayout
import util.ViewUtils
import app.context.ViewIds
import app.data.instrument.InstrumentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.settings3.AppSettings
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.settings.TradingSettings
import app.settings2.SettingsStore
import showcase.ShowcaseSequence
import app.order3.SortableItem
import app.ui.AnalyticsLogger
import app.ui.ColumnFragment
import app.media.DialogHelper
import app.marketwatch.openOnlineOrder
import app.marketwatch.showOnlineOfflineOrder
import app.ui.ScreenshotProvider
import app.ui.AnalyticsTracker
import app.media.ActivityProvider
import app.media.NumberFormatter
import app.dto.AssetItem
import app.dto.sortKeys as SORT_KEYS
import app.dto.sortTypes as SORT_TYPES
import kotlin.math.roundToLong

class AssetsListFragment : ColumnFragment(), ScreenshotProvider {
    /**
     * List scroll state taken from the saved bundle; refreshList applies it once and then clears
     * it, so later rebuilds do not jump back to it.
     */
    private var savedListState: Parcelable? = null
    /**
     * Defaults to true until readEmbeddedArg reads the "isEmbedded" argument. While true, several
     * methods cast parentFragment to AssetsFragment, so the fragment must then be hosted by one.
     */
    private var isEmbedded = true
    /**
     * Sorted holdings behind the current rows; also the source of the ISIN lists passed to the
     * detail and instrument screens. loadSortedAssets replaces it on every rebuild.
     */
    private var assets = ArrayList<AssetItem>()
    /**
     * Used only to post the delayed analytics completion from the info button; pending callbacks
     * are cleared in onPause and before each new post.
     */
    private var handler: Handler? = Handler()

    override fun getLayoutId(): Int {
        return R.layout.fragment_assets_list
    }

    /**
     * Builds a new AppSettings on every call; only the number-sign preference is read from it.
     */
    private fun appSettings(): AppSettings {
        return AppSettings()
    }

    /**
     * Alias for the TradingSettings object, which supplies the column count and column order per
     * orientation.
     */
    private val userActivityRepo: TradingSettings
        get() = TradingSettings

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Reads the same "list" key that onSaveInstanceState writes; null when there is no saved
        // state.
        savedListState = savedInstanceState?.getParcelable("list")
    }

    override fun onPause() {
        // Drops any pending analytics completion so it cannot fire after the fragment has paused.
        handler?.removeCallbacksAndMessages(null)
        super.onPause()
    }


    /**
     * Undoes onShown once the tutorial is dismissed: re-enables tab swiping on an AssetsFragment
     * parent and unlocks HomePage tabs. Unlike onShown, it checks the parent's type instead of
     * casting it.
     */
    private fun onHidden() {
        if (isEmbedded) {
            val parent = parentFragment
            if (parent is AssetsFragment) {
                parent.enableTabSwipe()
            }
        }

        val activity = this.activity
        if (activity is HomePage) {
            activity.tabLocked = false
        }

    }

    /**
     * Locks tab swiping while the showcase tutorial runs. When embedded, the direct cast requires
     * the parent to be an AssetsFragment.
     */
    fun onShown() {
        if (isEmbedded) {
            val parent = parentFragment as AssetsFragment
            parent.disableTabSwipe()
        }

        val activity = this.activity
        if (activity is HomePage) {
            activity.tabLocked = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Takes the live scroll state when the view exists; without a view, the state restored
        // earlier is saved again so it is not lost.
        val listView = view?.findViewById<ListView>(ViewIds.listView)
        if (listView != null) {
            savedListState = listView.onSaveInstanceState()
        }
        outState.putParcelable("list", savedListState)
    }

    /**
     * Greys out both text lines of one column cell; used for holdings whose instrument state is
     * restricted.
     */
    fun dimDisabledText(view: View) {
                view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).setTextColor(ActivityProvider.getColor2(R.color.disabledText))
        view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).setTextColor(ActivityProvider.getColor2(R.color.disabledText))
    }

    /**
     * Inflates a new row view for every call, so nothing carries over between rows. It sets the
     * name, info and tap handlers, binds the visible columns, styles the total row, attaches
     * buy/sell actions and, for the first row, schedules the tutorial.
     */
    private fun buildAssetRow(asset: AssetRow, position: Int, isTotal: Boolean): View {
        val view = inflateView(R.layout.layout_table_asset_item)

        // selectable is set from isInstrumentStateRestricted(), so restricted rows get the
        // secondary background and dimmed name and cells.
        if (asset.selectable) {
            view.setBackgroundColor(ActivityProvider.getColor2(R.color.secondaryPageBackground))
        }

        view.findViewById<LightTextViewAutoFit>(ViewIds.nameTextView).text = asset.title

        if (asset.selectable) {
            view.findViewById<LightTextViewAutoFit>(ViewIds.nameTextView).setTextColor(ActivityProvider.getColor2(R.color.disabledText))
        }

        view.findViewById<ImageView>(ViewIds.infoImageView).setOnClickListener {
            AnalyticsLogger.logWithParam("info_button_clicked", "source", "portfolio")

            // Restarts a 10-second timer on each tap, so repeated taps push back the analytics
            // completion instead of stacking completions.
            handler?.removeCallbacksAndMessages(null)
            handler?.postDelayed({ AnalyticsTracker.completeEvent("portfolio") }, 10.secondsToMillis())

            val isin = asset.isin

            // Both branches send the tapped ISIN together with the ISINs of all holdings in sorted
            // order, so the detail screen can move between them.
            if (isEmbedded) {
                val fragment = parentFragment as AssetsFragment

                val isins = ArrayList<String>(assets.size)

                for (item in assets) {
                    isins.add(item.instrumentIsin)
                }

                // A null ISIN is passed to the parent as an empty string.
                fragment.openDetailFragment(isin.orEmpty(), isins)
            } else {
                // The intent keys are "isin" and "isin_list"; here the ISIN is put as it is, even
                // when null.
                val intent = Intent(activity, AssetDetailPage::class.java)
                intent.putExtra("isin", isin)

                val list = arrayListOf<String>()

                for (item in assets) {
                    list.add(item.instrumentIsin)
                }

                intent.putStringArrayListExtra("isin_list", ArrayList(list))

                startActivity(intent)
            }
        }

        val isLandscape = ViewUtils.isLandscape(requireActivity())

        // Number of visible column slots. Each slot i uses columnIds[i] and the column index from
        // getAssetsOrder(i), so the divider must not exceed the size of columnIds.
        val assetsDivider = userActivityRepo.getAssetsDivider(isLandscape)

        for (i in 0 until assetsDivider) {
            val id = ColumnFragment.columnIds[i]
            val isDisabled = asset.selectable

            if (isDisabled) {
                dimDisabledText(view.findViewById(id))
            }

            val itemView = view.findViewById<View>(id)
            // The column index read here selects the branch in bindCell's when.
            bindCell(itemView, userActivityRepo.getAssetsOrder(i, isLandscape), asset)
        }

        // Only row 0 schedules the tutorial, 500 ms after the row is built, so it runs once per
        // list build rather than once per row.
        if (position == 0) {
            view.postDelayed(
                {
                    // Position 0 is also the total row only when there are no holdings (items has
                    // one entry). In that case the info-icon step is skipped, because the total
                    // row hides that icon.
                    val showTutorial = !(position == 0 && isTotal)

                    // Wait for the next layout pass when the row is not laid out yet.
                    if (!ViewCompat.isLaidOut(view) || view.isLayoutRequested) {
                        // One-shot listener: it removes itself on the first layout so the tutorial
                        // is shown once, with the row's real position available for the showcase.
                        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                v.removeOnLayoutChangeListener(this)
                                showTutorial(view, showTutorial)
                            }
                        })

                    } else {
                        showTutorial(view, showTutorial)
                    }
                }, 500L
            )
        }

        // The total row hides its info icon (makeInvisible), gets its own background and has
        // swiping turned off; it gets no row-tap handler.
        if (isTotal) {
            val infoImage = view.findViewById<ImageView>(ViewIds.infoImageView)
            infoImage.makeInvisible()

            view.setBackgroundColor(getFragmentColor(R.color.assetTotalRowBackground))
            view.findViewById<SwipeLayout>(ViewIds.swipeLayout).isSwipeEnabled = false
        } else {
            // Tapping a holding opens InstrumentPage with the sorted ISIN list, the tapped ISIN
            // and an openType of 2.
            view.findViewById<SwipeLayout>(ViewIds.swipeLayout).surfaceView.setOnClickListener {
                AnalyticsLogger.logSimple("portfolio_row_clicked")

                val intent = Intent(context, InstrumentPage::class.java)

                val isins = ArrayList<String>(assets.size)

                for (asset in assets) {
                    isins.add(asset.instrumentIsin)
                }

                intent.putStringArrayListExtra("isin_list", ArrayList(isins))
                intent.putExtra(
                    "isin",
                    asset.isin
                )
                intent.putExtra(
                    "openType",
                    2
                )
                startActivity(intent)
            }
        }

        // When no instrument matches the ISIN (including the total row's default ISIN), no buy or
        // sell listeners are attached.
        val instrument = InstrumentRepository.findByIsin(asset.isin.orEmpty())

        if (instrument != null) {

            // 1 = buy order
            view.findViewById<TextView>(ViewIds.buyButton).setOnClickListener {
                val helper = DialogHelper

                // isTradingClosed decides between the online/offline order dialog and opening an
                // online order directly; the same choice is repeated for sell with side 2.
                if (helper.isTradingClosed(instrument.displayHeight)) {
                    helper.showOnlineOfflineOrder(
                        requireActivity(),
                        instrument,
                        1,
                        isLandscape
                    )
                } else {
                    helper.openOnlineOrder(requireActivity(), instrument, 1, isLandscape)
                }
            }

            // 2 = sell order
            view.findViewById<TextView>(ViewIds.sellButton).setOnClickListener {
                val helper = DialogHelper

                if (helper.isTradingClosed(instrument.displayHeight)) {
                    helper.showOnlineOfflineOrder(
                        requireActivity(),
                        instrument,
                        2,
                        isLandscape
                    )
                } else {
                    helper.openOnlineOrder(requireActivity(), instrument, 2, isLandscape)
                }
            }
        }

        return view
    }

    /**
     * The superclass call needs the host activity and the fragment's view, so the adapter can only
     * be built while both exist; refreshList checks the view first. activity!! throws if the
     * fragment is detached.
     */
    inner class AssetsAdapter constructor(items: List<AssetRow>) :
        BaseListAdapter<AssetRow>(
            activity!!,
            ArrayList(items),
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
        ) {
        override fun createItemView(item: AssetRow?, position: Int): View {
            // Reads items[position] and ignores the item argument; takeScreenshot passes the same
            // position, so both give the same row.
            val asset = items[position]
            // refreshList always appends the total row last, so the last position is treated as
            // the total. For three holdings plus the total, only position 3 gets total styling.
            val isTotalAsset = position == items.size - 1
            val fragment = this@AssetsListFragment
            return fragment.buildAssetRow(asset, position, isTotalAsset)
        }
    }

    /**
     * Snapshot of an AssetItem's values used for one table row. The no-argument constructor builds
     * from a default AssetItem and serves as the base of the total row, whose values are then
     * overwritten.
     */
    class AssetRow {
        constructor() : this(AssetItem())

        constructor(asset: AssetItem) {
            isin = asset.instrumentIsin
            numberOfShares = asset.numberOfShares
            csdiOnTimeNumberOfShares = asset.csdiOnTimeNumberOfShares
            hasManualTransaction = asset.hasManualTransaction
            gain = asset.gain
            cashGain = asset.cashGain
            guaranteeValue = asset.guaranteeValue
            calculatedGain = asset.calculatedGain
            calculatedAssetCost = asset.calculatedAssetCost
            calculatedTodayCost = asset.calculatedTodayCost
            calculatedTodayPrice = asset.calculatedTodayPrice
            calculatedGainPercent = asset.calculatedGainPercent
            calculatedHeadLinePrice = asset.calculatedHeadLinePrice
            calculatedAverageBuyPrice = asset.calculatedAverageBuyPrice
            calculatedPercentageByCost = asset.calculatedPercentageByCost
            calculatedPercentageByTodayPrice = asset.calculatedPercentageByTodayPrice
            trimmedCompanyName = asset.getTrimmedCompanyName()
            securityId = asset.securityId
            title = asset.securityTitle
            subtitle = asset.instrumentStateTitle
            // selectable holds whether the instrument state is restricted; buildAssetRow uses it
            // only for dimming.
            selectable = asset.isInstrumentStateRestricted()
        }

        val isin: String?
        var numberOfShares: Long?
        var csdiOnTimeNumberOfShares: Long?
        val hasManualTransaction: Boolean
        var gain: Double?
        var cashGain: Double
        var guaranteeValue: Double
        var calculatedGain: Double
        var calculatedAssetCost: Double
        var calculatedTodayCost: Double
        var calculatedTodayPrice: Double?
        var calculatedGainPercent: Double
        var calculatedHeadLinePrice: Double?
        var calculatedAverageBuyPrice: Double?
        var calculatedPercentageByCost: Double?
        var calculatedPercentageByTodayPrice: Double?
        val trimmedCompanyName: String?
        val securityId: Long
        var title: String
        val subtitle: String?
        val selectable: Boolean
        /**
         * False for holdings and true only for the total row; bindCell sets the typeface from
         * ViewUtils only when it is true.
         */
        var visible = false
    }

    /**
     * Copies portfolio-wide totals from AssetRepository.settings when present. When it is null,
     * the row keeps the default AssetItem values and only the title and flags below are set.
     */
    private fun createTotalAsset(): AssetRow {
        val item = AssetRow()

        val assetSummary = AssetRepository.settings

        if (assetSummary != null) {
            item.calculatedAssetCost = assetSummary.calculatedAssetCost
            item.calculatedTodayCost = assetSummary.calculatedTodayCost
            item.calculatedGain = assetSummary.calculatedGain
            item.calculatedGainPercent = assetSummary.calculatedGainPercent
            item.cashGain = assetSummary.cashGain
            item.guaranteeValue = assetSummary.guaranteeValue
            item.numberOfShares = assetSummary.numberOfShares
            item.csdiOnTimeNumberOfShares = assetSummary.csdiOnTimeNumberOfShares
            item.gain = assetSummary.gain
            item.calculatedAverageBuyPrice = assetSummary.calculatedAverageBuyPrice
            item.calculatedPercentageByCost = assetSummary.calculatedPercentageByCost
            item.calculatedPercentageByTodayPrice = assetSummary.calculatedPercentageByTodayPrice
        }

        item.title = getString(R.string.total)
        // Per-unit prices have no meaning for a total. With them null, column 6 keeps its "--"
        // placeholder and column 3 shows only the share count.
        item.calculatedTodayPrice = null
        item.calculatedHeadLinePrice = null
        item.visible = true

        return item
    }

    /**
     * readEmbeddedArg must run first, because refreshList (through the adapter rows) and
     * bindButtons branch on isEmbedded.
     */
    override fun onRefresh() {
        readEmbeddedArg()
        refreshList()
        bindTableHeaders(view)
        updateSortLabel()
        bindButtons()
    }

    private fun refreshList() {
        // Safe to call after the view is gone, for example from a fetch that finishes late; it
        // then does nothing.
        if (view == null) return

        val swipeLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
        // Stops any spinner and routes pull-to-refresh to loadAssets, which calls back into this
        // method on success.
        swipeLayout.isRefreshing = false

        swipeLayout.setOnRefreshListener { loadAssets() }

        // The update time is shown only when lastUpdated is not -1; otherwise the update layout
        // keeps the visibility set in the layout.
        if (AssetRepository.lastUpdated != -1L) {
            requireView().findViewById<LinearLayout>(ViewIds.updateLayout).visibility = View.VISIBLE

            val updateTimeTextView = requireView().findViewById<TextView>(ViewIds.updateTimeTextView)
            updateTimeTextView.text = AssetRepository.formatLastUpdated()
        }

        loadSortedAssets()

        val wrappedAssets = ArrayList<AssetRow>(assets.size)

        for (asset in assets) {
            wrappedAssets.add(AssetRow(asset))
        }

        // The total row must stay last, because AssetsAdapter identifies it by position.
        val items: List<AssetRow> = wrappedAssets + createTotalAsset()

        val listView = requireView().findViewById<ListView>(ViewIds.listView)
        listView.adapter = AssetsAdapter(items)

        // Restores the scroll position once after rotation or process restore, then clears it so
        // later refreshes keep the current position.
        if (savedListState != null) {
            listView.onRestoreInstanceState(savedListState)
            savedListState = null
        }
    }

    /**
     * Resets a cell before binding: shows it, turns off flashing and sets both lines to "--", so
     * any value a binder skips because it is null shows as "--". Indices 0 to 17 each choose a
     * binder; any other index leaves the placeholders.
     */
    fun bindCell(view: View, columnIndex: Int, asset: AssetRow) {
        view.show()
        view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).flashingEnabled = false
        view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).flashingEnabled = false

        view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).text = "--"
        view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).text = "--"

        if (asset.visible) {
            view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).typeface = ViewUtils.getTypeface(view.context)
            view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).typeface = ViewUtils.getTypeface(view.context)
        }

        when (columnIndex) {
            0 -> bindValue(view, asset.numberOfShares)
            // Values are rounded half up by roundToLong, so 1234.5 shows as 1235; roundToLong
            // throws for NaN.
            1 -> bindLong(view, asset.calculatedGain.roundToLong(), false)
            2 -> bindPercentOnly(view, asset.calculatedGainPercent)
            3 -> bindTwoValues(view, asset.numberOfShares, asset.calculatedHeadLinePrice?.roundToLong())
            4 -> bindValue(view, asset.csdiOnTimeNumberOfShares)
            5 -> bindValue(view, asset.calculatedAverageBuyPrice?.roundToLong())
            6 -> bindValue(view, asset.calculatedTodayPrice?.roundToLong())
            7 -> bindValue(view, asset.cashGain.roundToLong())
            8 -> bindValue(view, asset.calculatedAssetCost.roundToLong())
            9 -> bindValue(view, asset.calculatedTodayCost.roundToLong())
            10 -> bindLong(view, asset.gain?.roundToLong())
            11 -> bindText(view, asset.subtitle)
            12 -> bindValueWithPercent(view, asset.calculatedAssetCost.roundToLong(), asset.calculatedPercentageByCost)
            13 -> bindValueWithPercent(view, asset.calculatedTodayCost.roundToLong(), asset.calculatedPercentageByTodayPrice)
            // Example: calculatedGain 1234.6 and percent 5.2 show a coloured 1235 on the big line
            // and a coloured 5.2 followed by "%" on the small line, depending on DialogHelper's
            // formatting.
            14 -> bindLongPercent(view, asset.calculatedGain.roundToLong(), asset.calculatedGainPercent, false)
            15 -> bindAmountWithChange(view, asset.cashGain.roundToLong(), asset.gain?.roundToLong())
            16 -> bindValue(view, asset.guaranteeValue.roundToLong())
            17 -> bindIcon(view, asset.hasManualTransaction)
            else -> {}
        }
    }

    /**
     * For null, only the small line is hidden and the big line keeps bindCell's "--". Otherwise
     * bindText writes the formatted number to the big line and hides the small one.
     */
    fun bindValue(view: View, value: Long?) {
        if (value == null) {
            view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).hide()
        } else {
            bindText(view, NumberFormatter.formatLong(value))
        }
    }

    /**
     * Each value is written independently; a null one keeps its "--" placeholder.
     */
    fun bindTwoValues(view: View, firstValue: Long?, secondValue: Long?) {
        if (firstValue != null) {
            view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).text = NumberFormatter.formatLong(firstValue)
        }

        if (secondValue != null) {
            view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).text = NumberFormatter.formatLong(secondValue)
        }
    }

    /**
     * Single-line cell: the text goes on the big line and the small line is removed from layout.
     */
    fun bindText(view: View, text: String?) {
        view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).text = text
        view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).setVisibility(View.GONE)
    }

    /**
     * The big line's sign display follows the app setting; the change goes on the small line,
     * coloured by DialogHelper.
     */
    fun bindAmountWithChange(view: View, value: Long?, change: Long?) {
        if (value != null) {
            view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).text =
                value.formatLong(appSettings().isNumberSignShown())
        }

        if (change != null) {
            DialogHelper.setLongColored(view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView), change)
        }
    }

    /**
     * Amount on the big line and its percentage share on the small line, with "%" appended only
     * when the share is present.
     */
    fun bindValueWithPercent(
        view: View,
        firstValue: Long?,
        secondValue: Double?
    ) {
        if (firstValue != null) {
            view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).text = NumberFormatter.formatLong(firstValue)
        }

        if (secondValue != null) {
            val helper = DialogHelper
            view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).text =
                NumberFormatter.formatDouble(secondValue)
            view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).append("%")
        }
    }

    /**
     * The percent is written and coloured on the big line, and the small line is hidden whether or
     * not a value was given.
     */
    fun bindPercent(view: View, percent: Double?) {
        if (percent != null) {
            DialogHelper.setDoubleColored(view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView), percent)
        }

        view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).setVisibility(View.GONE)
    }

    /**
     * Coloured amount on the big line and coloured percent on the small line; a null value keeps
     * its "--".
     */
    fun bindLongDouble(view: View, value: Long?, percent: Double?, isSmallPercent: Boolean) {
        if (value != null) {
            DialogHelper.setLongColored(view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView), value, isSmallPercent)
        }

        if (percent != null) {
            DialogHelper.setDoubleColored(
                view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView),
                percent
            )
        }
    }

    /**
     * isSmallPercent defaults to true and is passed on to DialogHelper.setLongColored; column 1
     * passes false.
     */
    fun bindLong(view: View, value: Long?, isSmallPercent: Boolean = true) {
        if (value != null) {
            DialogHelper.setLongColored(view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView), value, isSmallPercent)
        }

        view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).setVisibility(View.GONE)
    }

    /**
     * Appends "%" after bindPercent has written the big line.
     */
    fun bindPercentOnly(view: View, gainPercent: Double?) {
        bindPercent(view, gainPercent)
        view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).append("%")
    }

    /**
     * "%" is appended to the small line only when a percent was written there, so a missing
     * percent stays "--".
     */
    fun bindLongPercent(view: View, value: Long?, percent: Double?, isSmallPercent: Boolean) {
        bindLongDouble(view, value, percent, isSmallPercent)

        if (percent != null) {
            view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView).append("%")
        }
    }

    /**
     * With a manual transaction, both text lines are hidden and the green icon is shown; without
     * one, the big line shows "--" and the icon is not touched.
     */
    fun bindIcon(view: View, hasManualTransaction: Boolean) {
        val smallTv = view.findViewById<LightTextViewAutoFit>(ViewIds.smallTextView)
        smallTv.hide()

        if (hasManualTransaction) {
            val bigTv = view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView)
            bigTv.hide()

            val iv = view.findViewById<ImageView>(ViewIds.imageView)
            iv.show()
            view.findViewById<ImageView>(ViewIds.imageView)
                .setImageResource(R.drawable.icon_manual_transaction_green)
        } else {
            view.findViewById<LightTextViewAutoFit>(ViewIds.bigTextView).text = "--"
        }
    }

    /**
     * Embedded, the screen shows a "more info" button that opens AssetsPage; stand-alone, it shows
     * a back button that goes back in the host activity.
     */
    private fun bindButtons() {
        if (isEmbedded) {
            requireView().findViewById<TextView>(ViewIds.moreInfoButton).visibility = View.VISIBLE

            requireView().findViewById<TextView>(ViewIds.moreInfoButton).setOnClickListener {
                AnalyticsLogger.logWithParam(
                    "landscape_button_clicked",
                    "source",
                    "portfolio"
                )

                startActivity2(AssetsPage::class.java)
            }
        } else {
            requireView().findViewById<TextView>(ViewIds.backButton).visibility = View.VISIBLE

            requireView().findViewById<TextView>(ViewIds.backButton).setOnClickListener {
                if (activity != null) {
                    activity!!.onBackPressed()
                }
            }
        }
    }

    /**
     * The label joins the names of the stored sort key and sort type from the string arrays, so
     * both stored indices must be in range for them.
     */
    private fun updateSortLabel() {
        requireView().findViewById<TextView>(ViewIds.orderTextView).setText(
            resources.getStringArray(R.array.assets_sort_keys)[
            SettingsStore.assetsSortKey] + " - " +
                    resources.getStringArray(R.array.assets_sort_types)[
            SettingsStore.assetsSortType]
        )

        val currentActivity = this.activity
        if (currentActivity != null) {
            // Two dialogs run one after the other, key first and then type. Nothing is saved until
            // a type is chosen, so dismissing the second dialog leaves the sort unchanged.
            requireView().findViewById<LinearLayout>(ViewIds.orderLayout).setOnClickListener {
                DialogHelper.showSelectDialog(
                    currentActivity,
                    R.array.assets_sort_keys,
                    object : DialogHelper.OptionSelectListener {
                        override fun onItemSelected(option: Int) {
                            DialogHelper.showSelectDialog(
                                currentActivity, R.array.assets_sort_types,
                                object : DialogHelper.OptionSelectListener {
                                    override fun onItemSelected(newOption: Int) {
                                        SettingsStore.assetsSortKey = option
                                        SettingsStore.assetsSortType = newOption
                                        // onRefresh re-sorts through loadSortedAssets and updates
                                        // this label.
                                        onRefresh()
                                    }
                                }
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Hides every column header, then shows and titles only the first N slots in their configured
     * order. Works on any view with the header ids, including the header inflated for screenshots.
     */
    private fun bindTableHeaders(targetView: View?) {
        if (targetView == null) return

        targetView.findViewById<View>(R.id.infoFrameLayout).setVisibility(View.VISIBLE)

        for (id in ColumnFragment.columnIds) {
            targetView.findViewById<View>(id).setVisibility(View.GONE)
        }

        val isLandscape = ViewUtils.isLandscape(requireActivity())
        val count = userActivityRepo.getAssetsDivider(isLandscape)

        for (i in 0 until count) {
            val id = ColumnFragment.columnIds[i]
            val cell = targetView.findViewById<View>(id)
            bindHeaderTitle(cell, userActivityRepo.getAssetsOrder(i, isLandscape))
        }
    }

    fun bindHeaderTitle(view: View, index: Int) {
        view.setVisibility(View.VISIBLE)
        // The column index selects the title from assets_columns_small, so the array must have an
        // entry for each index that getAssetsOrder returns.
        view.findViewById<TextView>(ViewIds.titleTextView).text =
            resources.getStringArray(R.array.assets_columns_small)[index]
    }

    /**
     * Shows the spinner and fetches with the current hide-zero and calculation settings, and with
     * whether the guarantee column is visible. On success the list is rebuilt, errors are logged
     * under the "assetsListFragment" tag, and the spinner stops when the fetch finishes either
     * way.
     */
    private fun loadAssets() {
        val layout = view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
        layout?.isRefreshing = true

        AssetRepository().fetchAsset(
            TradingSettings.isHideZeroAssets(),
            TradingSettings.isCalcByLastPrice(),
            TradingSettings.isCalcByTotalShares(),
            hasPortfolioColumn()
        )
            .runOn(lifecycleScope, requireActivity())
            .addHandler(ErrorLogger("assetsListFragment"))
            .onSuccess {
                refreshList()
            }
            .onFinished { layout?.isRefreshing = false }
    }

    /**
     * Collects the column index of each visible slot and reports whether any of them is 16.
     */
    private fun hasPortfolioColumn(): Boolean {
        val isLandscape = ViewUtils.isLandscape(requireActivity())
        val assets = mutableListOf<Int>()

        for (i in 0 until userActivityRepo.getAssetsDivider(isLandscape)) {
            assets.add(userActivityRepo.getAssetsOrder(i, isLandscape))
        }

        // column 16 shows the guarantee value
        return if (assets.isNotEmpty()) {
            assets.any { it == 16 }
        } else {
            false
        }
    }

    private fun showTutorial(view: View, showTutorial: Boolean) {
        // Leaves at once if the fragment is detached, because the showcase needs
        // requireActivity().
        if (activity == null) {
            return
        }

        // Tabs stay locked from here until the sequence's dismiss action calls onHidden.
        onShown()

        val showcaseSequence = ShowcaseSequence()

        // Up to three steps, in this order: the row's info icon (only when there are holdings),
        // the more-info button, then the parent's tools showcase when embedded.
        if (showTutorial) {
            showcaseSequence.addItem(
                requireActivity().showShowcase(
                    view.findViewById(R.id.infoImageView),
                    R.string.showcase_asset_info_description,
                    "showcase_assets_list_item_more_info"
                )
            )
        }

        showcaseSequence.addItem(
            requireActivity().showShowcase(
                requireView().findViewById<TextView>(ViewIds.moreInfoButton),
                R.string.showcase_more_info_description, "showcase_assets_list_more_info"
            )
        )

        if (isEmbedded) {
            val fragment = parentFragment as AssetsFragment

            showcaseSequence.addItem(fragment.createToolsShowcase())
        }

        showcaseSequence.setOnDismissAction {
            onHidden()

            // The swipe demonstration runs only while assetListGuide is above zero, and each
            // completed demonstration lowers it by one in the postSwipe callback. A guide value of
            // 2, for example, allows two more demonstrations.
            if (SettingsStore.assetListGuide > 0) {
                if (showTutorial) {
                    DialogHelper.postSwipe(
                        view.findViewById<SwipeLayout>(ViewIds.swipeLayout),
                        true
                    ) { SettingsStore.assetListGuide-- }
                }
            }
        }
        showcaseSequence.start()
    }

    /**
     * Collects the repository's holdings into a new list and sorts it with the stored key and
     * type. Those indices must be valid for both SORT_KEYS and SORT_TYPES.
     */
    fun loadSortedAssets() {
        assets = ArrayList()

        for (item in AssetRepository.assets) {
            assets.add(item)
        }

        val key = SORT_KEYS[SettingsStore.assetsSortKey]
        val type = SORT_TYPES[SettingsStore.assetsSortType]
        SortableItem.sort(assets, key, type)
    }

    fun readEmbeddedArg() {
        try {
            // When arguments are null, the !! throws and the empty catch leaves isEmbedded as it
            // was, which is true by default.
            isEmbedded = arguments?.getBoolean("isEmbedded", true)!!
        } catch (_: Exception) {
        }
    }

    @SuppressLint("InlinedApi")
    override fun captureScreenshot(context: Context, slug: String?, content: suspend (LinearLayout) -> Unit) {
        // Uses the ScreenshotProvider interface's own implementation rather than ColumnFragment's.
        super<ScreenshotProvider>.captureScreenshot(context, slug, content)
    }

    /**
     * Rebuilds the header and the currently visible rows into the screenshot layout. The adapter
     * cast requires that refreshList has already set an AssetsAdapter.
     */
    override fun takeScreenshot() {
        val context = requireContext()
        val slug = getString(R.string.slug_portfolio)

        captureScreenshot(context, slug) {
            val listView = requireView().findViewById<ListView>(ViewIds.listView)
            val adapter = listView.adapter as AssetsAdapter
            val headerView = ViewUtils.inflate(requireContext(), R.layout.layout_table_title)
            bindTableHeaders(headerView)
            it.addView(headerView)

            // getVisibleRange takes the first visible position and the adapter's count, which
            // includes the total row, so the total can appear in the capture.
            val pageRange = getVisibleRange(listView.firstVisiblePosition, adapter.count)

            for (i in pageRange) {
                val item = adapter.getItem(i)

                if (item != null) {
                    // Row views are built on the main thread, because the content block is a
                    // suspend function that may run elsewhere.
                    withContext(Dispatchers.Main) {
                        it.addView(adapter.createItemView(item, i))
                    }
                }
            }
        }
    }
}
