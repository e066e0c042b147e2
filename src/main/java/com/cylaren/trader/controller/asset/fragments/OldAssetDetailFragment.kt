/*
 * Shows one portfolio asset's computed figures on a refreshable screen and links out to the
 * search, transactions, instrument and messages pages. Each onRefresh pass reads the asset from
 * AssetRepository's cache using the "isin" argument, fills the views, adds the toolbar items and
 * button listeners, and then anchors a showcase on the eye item. A swipe runs reload, which
 * fetches assets for the saved portfolio and period, and on success re-reads the cache and
 * redraws. Every view lookup goes through findCachedView, whose map is emptied in onDestroyView.
 */
package com.cylaren.trader.controller.asset.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import asset.AnalyticsEvent
import asset.AssetRepository
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.MicroTransactionsPage
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.createIntentWithBundle
import com.cylaren.trader.controller.helper.extension.setViewVisible
import com.cylaren.trader.controller.helper.extension.showShowcaseFor
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.message.MessagesPage
import com.cylaren.trader.controller.search.SearchPage
import instrument.InstrumentLookup
import model.AssetDetails
import org.json.JSONObject
import settings.AssetSettings
import ui.ViewIds
import util.Analytics
import util.EventLogger
import util.Formatter
import kotlin.math.roundToLong

class OldAssetDetailFragment : ListFragment() {
    /**
     * Comes from the "isin_list" argument; when it is non-empty it is forwarded to InstrumentPage
     * together with openType 2.
     */
    private var isinList: List<String> = emptyList()
    private var assetDetails = AssetDetails()
    /**
     * 0 is logged as coming from the assets tab and makes the instrument button open
     * InstrumentPage; any other value makes that button act as back.
     */
    private var openType = 0
    /**
     * Assigned in setupToolbar and dereferenced with !! in showEyeShowcase, so setupToolbar must
     * run first.
     */
    private var eyeButton: View? = null
    /**
     * Maps view id to view, filled lazily by findCachedView.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun getLayoutId(): Int {
        return R.layout.fragment_old_asset_detail
    }

    /**
     * The order matters: data is loaded before updateUi draws it, and the toolbar must exist
     * before the showcase targets eyeButton.
     */
    override fun onRefresh() {
        loadAssetDetails()
        updateUi()
        setupToolbar()
        setupButtons()
        showEyeShowcase()
    }

    private fun setupToolbar() {
        setActionBarTitle(assetDetails.title)
        addRightActionBarItem(
            rightImageRes = R.drawable.icon_search_white,
            onClickListener = ::onSearchButtonClick
        )
        eyeButton = addRightActionBarItem(
            rightImageRes = R.drawable.icon_eye_white,
            onClickListener = ::onInfoButtonClick
        )
    }

    private fun setupButtons() {
        (findCachedView(ViewIds.viewInstrumentButton) as Button).setOnClickListener(::onInstrumentButtonClick)
        (findCachedView(ViewIds.viewMessagesButton) as Button).setOnClickListener(::onMessagesButtonClick)
    }

    /**
     * Returns true only when every read succeeds. A missing arguments bundle, a missing "isin" or
     * a cache miss (thrown on purpose) yields false and keeps the previous assetDetails, which
     * starts as an empty AssetDetails, so updateUi still has something to draw. If the cache read
     * fails, openType and isinList are not refreshed either.
     */
    private fun loadAssetDetails() = try {
        assetDetails =
            AssetRepository.assetCache
                .getDetails(requireArguments().getString("isin")!!) ?: throw Exception()
        openType = requireArguments().getInt("openType", 0)
        isinList = requireArguments().getStringArrayList("isin_list") ?: emptyList<String>()
        true
    } catch (e: Exception) {
        false
    }

    private fun updateUi() {
        // Stops when the swipe layout cannot be found, because every later cast is non-nullable
        // and would throw.
        if ((findCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout?) == null) return
        (findCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).isRefreshing = false
        (findCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).setOnRefreshListener(::reload)
        // -1 marks that there is no update time; in that case the update row keeps whatever
        // visibility the layout gives it.
        if (AssetRepository.assetCache.lastUpdateTime() != -1L) {
            (findCachedView(ViewIds.updateLayout) as LinearLayout).visibility = View.VISIBLE
            (findCachedView(ViewIds.updateTimeTextView) as TextView).text =
                AssetRepository.assetCache.lastUpdateText()
        }
        (findCachedView(ViewIds.calculatedGainTextView) as TextView).apply {
            // roundToLong rounds to the nearest whole number with ties going up, so 1234.5 shows
            // as 1235; a NaN value throws IllegalArgumentException.
            Formatter.setGainText(this, assetDetails.calculatedGain.roundToLong(), false)
        }
        (findCachedView(ViewIds.calculatedHeadLinePriceTextView) as TextView).apply {
            Formatter.setNumberText(this, assetDetails.calculatedHeadLinePrice.roundToLong(), false)
        }
        (findCachedView(ViewIds.calculatedGainPercentTextView) as TextView).apply {
            Formatter.setPercentText(this, assetDetails.calculatedGainPercent)
            // The formatter writes only the number, so the sign is appended afterwards: "12.5"
            // becomes "12.5%".
            text = "${text}%"
        }
        (findCachedView(ViewIds.manualTransactionLayout) as LinearLayout).setViewVisible(
            assetDetails.hasManualTransactions
        )
        // Shares not covered by the on-time count are treated as manual: 500 total minus 300
        // on-time gives 200.
        val manualTransactionCount =
            assetDetails.numberOfShares - assetDetails.csdiOnTimeNumberOfShares
        (findCachedView(ViewIds.manualTransactionCountTextView) as TextView).apply {
            Formatter.setNumberText(this, manualTransactionCount, false)
        }
        (findCachedView(ViewIds.numberOfSharesTextView) as TextView).apply {
            Formatter.setNumberText(this, assetDetails.numberOfShares, false)
        }
        (findCachedView(ViewIds.csdiOnTimeNumberOfSharesTextView) as TextView).apply {
            Formatter.setNumberText(this, assetDetails.csdiOnTimeNumberOfShares, false)
        }
        (findCachedView(ViewIds.calculatedTodayCostTextView) as TextView).apply {
            Formatter.setNumberText(this, assetDetails.calculatedTodayCost.roundToLong(), false)
        }
        (findCachedView(ViewIds.calculatedAssetCostTextView) as TextView).apply {
            Formatter.setNumberText(this, assetDetails.calculatedAssetCost.roundToLong(), false)
        }
        (findCachedView(ViewIds.calculatedTodayPriceTextView) as TextView).apply {
            Formatter.setNumberText(this, assetDetails.calculatedTodayPrice.roundToLong(), false)
        }
        (findCachedView(ViewIds.calculatedAverageBuyPriceTextView) as TextView).apply {
            Formatter.setNumberText(this, assetDetails.calculatedAverageBuyPrice.roundToLong(), false)
        }
        (findCachedView(ViewIds.cashGainTextView) as TextView).apply {
            Formatter.setNumberText(this, assetDetails.cashGain.roundToLong(), false)
        }
    }

    /**
     * updateUi runs first because it sets isRefreshing to false; the spinner is then turned on,
     * and it is turned off by the updateUi call inside onSuccess.
     */
    private fun reload() {
        updateUi()
        (findCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).isRefreshing = true
        AssetRepository()
            .fetchAssets(AssetSettings.portfolioId(), AssetSettings.periodStart(), AssetSettings.periodEnd())
            .bindTo(lifecycleScope, requireActivity())
            .withEvent(AnalyticsEvent("oldAssetDetailFragment"))
            .enqueue()
            .onSuccess {
                loadAssetDetails()
                updateUi()
            }
    }

    /**
     * The string key names this showcase for showShowcaseFor; the call needs eyeButton to be
     * non-null.
     */
    private fun showEyeShowcase() {
        showShowcaseFor(
            eyeButton!!,
            R.string.showcase_asset_detail_eye_description,
            "showcase_asset_detail_eye_button"
        )?.C()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // openType is read from the arguments here, so the "from" value does not depend on
        // onRefresh having run first.
        openType = arguments?.getInt("openType", openType) ?: openType
        EventLogger.track(
            "asset_detail",
            JSONObject(
                mapOf(
                    Pair(
                        "from",
                        if (openType == 0) "assets_tab" else "instrument_detail"
                    )
                )
            ),
            1
        )
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun onSearchButtonClick(view: View) {
        startActivity2(SearchPage::class.java)
    }

    private fun onInfoButtonClick(view: View) {
        Analytics.logEvent(
            "info_button_clicked",
            "source",
            "portfolio_detail"
        )
        // The name is null when InstrumentLookup has no entry for the ISIN.
        val args = bundleOf(
            Pair("securityId", assetDetails.securityId),
            Pair("name", InstrumentLookup.findByIsin(assetDetails.isin)?.name)
        )
        startActivity(
            requireContext().createIntentWithBundle(
                MicroTransactionsPage::class.java,
                args
            ).apply {
                emptyList<Int>().forEach { flags = flags.or(it) }
            }
        )
    }

    /**
     * With openType 0 and no list, InstrumentPage opens with openType 1. With openType 0 and a
     * list, it gets the list and openType 2. Any other openType goes back to the previous screen
     * instead.
     */
    private fun onInstrumentButtonClick(view: View) {
        if (openType == 0) {
            if (isinList.isEmpty()) {
                startActivityWithBundle(
                    InstrumentPage::class.java,
                    BaseFragment.ArgsBuilder()
                        .putString("isin", assetDetails.isin)
                        .putInt("openType", 1)
                )
            } else {
                val intent = Intent(currentActivity(), InstrumentPage::class.java)
                intent.putStringArrayListExtra("isin_list", ArrayList<String>(isinList))
                intent.putExtra("isin", assetDetails.isin)
                intent.putExtra("openType", 2)
                startActivity(intent)
            }
        } else currentActivity()?.onBackPressed()
    }

    private fun onMessagesButtonClick(view: View) {
        Analytics.logEvent(
            "messages_page_opened",
            "source",
            "portfolio_detail"
        )
        // searchText falls back to "" when the ISIN is unknown; keepSearch is always true from
        // here.
        startActivityWithBundle(
            MessagesPage::class.java,
            BaseFragment.ArgsBuilder()
                .putString("searchText", InstrumentLookup.findByIsin(assetDetails.isin)?.name ?: "")
                .putBoolean("keepSearch", true)
        )
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    // Views are looked up once and kept until the view is destroyed.
    override fun findCachedView(id: Int): View? {
        // A miss is cached only when the view exists and has that id; otherwise null is returned
        // and nothing is stored, so the next call tries again.
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so that no views from the destroyed layout are returned once a new
        // view is created.
        clearViewCache()
    }

    companion object
}
