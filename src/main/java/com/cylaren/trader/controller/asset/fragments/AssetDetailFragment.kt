/*
 * Shows one held instrument: a header of position figures, a horizontal candle bar with price
 * markers, and a zoomed, scrollable list of price candles. onRefresh drives setup: loadArguments
 * fills position (AssetDetails) and asset (Instrument) from the "isin" argument, then loadAsset
 * and refreshData fetch asynchronously and rebind views when their results arrive. Touching the
 * bar stores touchPrice and enters zoom mode, where setUpCandleRecycler builds one candle per
 * price, and each scroll rescales the candles and refreshes the price labels. A RefreshTimer
 * callback reloads the instrument and redraws only when its lastUpdate is newer than the timer's
 * lastTick, and back press leaves zoom before anything else.
 */
package com.cylaren.trader.controller.asset.fragments

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.isLaidOut
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import adapters.CandleAdapter
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.MicroTransactionsPage
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.buildShowcase
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.format
import com.cylaren.trader.controller.helper.extension.hideView
import com.cylaren.trader.controller.helper.extension.refreshLayout
import com.cylaren.trader.controller.helper.extension.setVisible
import com.cylaren.trader.controller.helper.extension.toEpoch
import com.cylaren.trader.controller.helper.extension.viewWidth
import com.cylaren.trader.controller.helper.view.CandleBarView
import com.cylaren.trader.controller.search.SearchPage
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlinx.android.synthetic.main.fragment_asset_detail.*
import lookup.InstrumentLookup
import model.AssetDetails
import model.Instrument
import org.json.JSONObject
import repository.AnalyticsEvent
import repository.AssetRepository
import settings.AssetSettings
import state.InstrumentState
import util.Analytics
import util.EventLogger
import util.Formatter
import util.RefreshTimer

class AssetDetailFragment : ListFragment() {

    /**
     * View returned for the eye toolbar item; showShowcase dereferences it with !!, so
     * setUpToolbarButtons must run before it, as onRefresh orders them.
     */
    private var eyeButton: View? = null
    /**
     * Last instrument registered with InstrumentState under "assetDetailFragment"; setCurrentAsset
     * swaps it and clearAssetReference removes it.
     */
    private var previousAsset: Instrument? = null
    private var refreshTimer: RefreshTimer? = null

    /**
     * 0 is logged as opened from "assets"; any other value is logged as "instrument_detail".
     */
    private var openType: Int = 0
    /**
     * position carries the holding figures (shares, multiplier, headlinePrice, costs) and asset
     * the market prices; loadArguments replaces both together.
     */
    private var position: AssetDetails = AssetDetails()
    private var asset: Instrument = Instrument()

    /**
     * Price under the finger at ACTION_DOWN, used to scroll the candle list to the item with the
     * same time value.
     */
    private var touchPrice: Long = 0

    /**
     * loadArguments must come first because loadAsset looks up asset.isin and the toolbar title
     * reads position.title.
     */
    override fun onRefresh() {
        loadArguments()
        loadAsset()
        setUpToolbarButtons()
        refreshData()
        setUpTradeButtons()
        bindCandleBar()

        startRefreshTimer()
        showShowcase()

    }

    /**
     * Cancels first so only one timer callback stays live. The callback re-reads the instrument by
     * isin, keeping the current one when the lookup gives null, and redraws only when lastUpdate
     * is newer than lastTick, then stamps lastTick with the current epoch so the same update is
     * not drawn twice.
     */
    private fun startRefreshTimer() {
        cancelRefreshTimer()
        refreshTimer = RefreshTimer({
            asset = InstrumentLookup.findByIsin(asset.isin) ?: asset
            if (asset.lastUpdate > refreshTimer!!.lastTick) {
                refreshTimer!!.lastTick = Date().toEpoch()
                bindCandleBar()
                updateIndicatorLayout()
                animateCandles()
            }
        })
    }

    private fun cancelRefreshTimer() {
        refreshTimer?.cancel()
    }

    /**
     * Entering zoom builds the candle list; leaving it only swaps the groups back. The delayed
     * ChangeBounds transition animates the resulting size and position changes across rootLayout.
     */
    private fun setZoomMode(zoom: Boolean) {
        hideView(outOfRangeLeftImageView)
        hideView(outOfRangeRightImageView)
        groupZoomOut.setVisible(!zoom)
        groupZoom.setVisible(zoom)
        if (zoom) {
            setUpCandleRecycler()
        }
        TransitionManager.beginDelayedTransition(
                rootLayout,
                ChangeBounds()
        )
    }

    private fun clearAssetReference() {
        previousAsset?.let {
            InstrumentState.remove("assetDetailFragment", it)
            previousAsset = null
        }
    }

    /**
     * Runs only in zoom mode. Each visible child is scaled by its distance from the centre: with
     * width 1000, centerX is 500; a child at x 500 gets scale 2 and side margins 2^3*4 = 32 px,
     * and one at x 0 gets 2 - 1 = 1, raised to 1.5, giving margins of 13 px. The child with the
     * largest scale is treated as centred and its Long tag drives the price labels.
     */
    private fun updateCandleScale(view: RecyclerView) {
        if (groupZoomOut.isVisible) return
        val candleAdapter = view.adapter as CandleAdapter
        val layoutManager = view.layoutManager as LinearLayoutManager
        val min = layoutManager.findFirstVisibleItemPosition()
        val max = layoutManager.findLastVisibleItemPosition()
        // Either lookup yields -1 when no child is laid out, so there is nothing to scale.
        if (min == -1 || max == -1)
            return
        val centerX = view.width / 2
        var centerVisibleView: View? = null
        var currentMaxScale = 0f

        // The first child reaching a new maximum scale wins, so on ties the left-most child is
        // kept as the centred one.
        for (i in min..max) {
            fun scaleForView(candidateView: View?): Float {
                candidateView?.let {
                    val x = candidateView.x
                    val centerDiff = Math.abs(x - centerX) / centerX
                    val scale = (2 - centerDiff).coerceAtLeast(1.5f)
                    if (scale > currentMaxScale) {
                        centerVisibleView = candidateView
                        currentMaxScale = scale
                    }
                    val padding = scale.pow(3) * 4
                    val p: ViewGroup.MarginLayoutParams = candidateView.layoutParams as ViewGroup.MarginLayoutParams
                    p.setMargins(
                            padding.toInt(),
                            0,
                            padding.toInt(),
                            0
                    )
                    candidateView.layoutParams = p
                    candidateView.scaleX = scale
                    candidateView.scaleY = scale
                    return scale
                }
                return currentMaxScale
            }

            val candidateView = layoutManager.findViewByPosition(i)
            scaleForView(candidateView)
        }
        centerVisibleView?.let {
            val time = it.tag as Long? ?: return@let
            // While animateCandles marks the list "updating", labels are left alone until its fade
            // ends.
            if (view.tag != "updating") {
                updatePriceLabels(time)
            }
        }
        // Items ascend from lowerThreshold, so min holds the smallest visible price and max the
        // largest.
        val latestItem = candleAdapter.timeAt(min)
        val firstItem = candleAdapter.timeAt(max)
        updatePriceIndicators(latestItem, firstItem)
    }

    /**
     * A left marker fades in when its price lies below the smallest visible candle price, and a
     * right marker when its price lies above the largest, pointing toward the off-screen price.
     */
    private fun updatePriceIndicators(latest: Long, first: Long) {
        val asset = asset
        val headLinePrice = position.headlinePrice

        headlinePriceIndicatorLeft.fadeIndicator(headLinePrice < latest)
        headlinePriceIndicatorRight.fadeIndicator(headLinePrice > first)
        lastPriceIndicatorLeft.fadeIndicator(asset.lastPrice < latest)
        lastPriceIndicatorRight.fadeIndicator(asset.lastPrice > first)
    }

    /**
     * time is the candle's price value. Example with time 120, shares 10, multiplier 100.0 and
     * lastPrice 115: cost 1200, trade value 1000, gain 200, last-price difference 50, and the
     * ratio 1.2 is handed to Formatter.setPercent.
     */
    private fun updatePriceLabels(time: Long) {
        val shares = position.shares
        val multiplier = position.multiplier
        val price = time * shares
        val currentTradeValue = multiplier * shares
        mapOf<TextView, Long>(

                priceTextView.to(time),
                calculatedCostTextView.to(price),
                diffLastPriceTextView.to((time - asset.lastPrice) * shares),
                currentGainTextView.to(price - currentTradeValue.roundToLong()),
                calculatedHeadLinePriceTextView.to(position.headlinePrice.roundToLong()),
                lastPriceTextView.to(asset.lastPrice)

        ).forEach {
            it.key.setTextIfChanged(it.value.format())
        }
        lastPriceTextView.setTextColor(candleBarView.directionColor)
        Formatter.setPercent(profitTextView, price.toDouble() / currentTradeValue)
        profitTextView.append("%")
    }

    private fun updateIndicatorTint() {
        val tint = ColorStateList.valueOf(candleBarView.directionColor)
        ViewCompat.setBackgroundTintList(lastPriceIndicatorLeft, tint)
        ViewCompat.setBackgroundTintList(lastPriceIndicatorRight, tint)
    }

    /**
     * Called on every scroll event, so unchanged text is not set again.
     */
    private fun TextView.setTextIfChanged(string: String) {
        if (text != string) {
            text = string
        }
    }

    /**
     * Animates alpha from its current value to 1 or 0 over 100 ms; isAutoCancel stops an earlier
     * running alpha animator on the same view, so rapid scroll calls do not fight each other.
     */
    @SuppressLint("NewApi")
    private fun View.fadeIndicator(show: Boolean) {
        val animator =
                if (show) {
                    ObjectAnimator.ofFloat(this, "alpha", alpha, 1f).setDuration(100)
                } else {
                    ObjectAnimator.ofFloat(this, "alpha", alpha, 0f).setDuration(100)
                }
        animator.apply {
            isAutoCancel = true
            start()
        }
    }

    /**
     * With left true the label starts at the indicator's end and grows rightward, otherwise it
     * ends at the indicator's start. The opposite side is cleared first so an earlier constraint
     * cannot keep pulling the label.
     */
    private fun ConstraintSet.connectLabel(id: Int, indicatorId: Int, left: Boolean) {
        if (left) {
            clear(id, ConstraintSet.END)
            connect(
                    id,
                    ConstraintSet.START,
                    indicatorId,
                    ConstraintSet.END
            )
        } else {
            clear(id, ConstraintSet.START)
            connect(
                    id,
                    ConstraintSet.END,
                    indicatorId,
                    ConstraintSet.START
            )
        }
    }

    /**
     * One item per whole price from lowerThreshold to upperThreshold inclusive, empty when lower
     * is above upper. Example: open 100, last 105, low 98, high 110, thresholds 95..115 give 21
     * items: 100–105 in the direction colour, 98–99 and 106–110 in the base colour, the rest
     * white.
     */
    private fun buildCandleItems() =
            asset.run {
                (lowerThreshold..upperThreshold).map { time ->
                    val color =
                            when {
                                min(openPrice, lastPrice)
                                        <= time
                                        && time
                                        <= max(openPrice, lastPrice) -> {
                                    candleBarView.directionColor
                                }
                                time
                                        <= highestPrice
                                        && lowestPrice
                                        <= time -> {
                                    candleBarView.baseColor
                                }
                                else -> {
                                    Color.WHITE
                                }
                            }
                    CandleAdapter.Item(time, color)
                }
            }


    private fun setUpToolbarButtons() {
        setActionBarTitle(position.title)
        addRightActionBarItem(
                R.drawable.icon_search_white,
                onClick = { v: View -> onSearchClicked(v) }
        )
        eyeButton =
                addRightActionBarItem(
                        R.drawable.icon_eye_white,
                        onClick = { v: View -> onInfoClicked(v) }
                )
    }

    /**
     * Buy passes form 1 and sell form 2 to openTrade.
     */
    private fun setUpTradeButtons() {
        buyOpenButton.setOnClickListener { v ->
            openTrade(asset, 1)
        }
        sellOpenButton.setOnClickListener { v ->
            openTrade(asset, 2)
        }
    }

    /**
     * Read before inflation so the log event can name where the screen was opened from; missing
     * arguments keep the current value.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        openType = arguments?.getInt("openType", openType) ?: openType
        EventLogger.log("assets_detail", JSONObject().apply {
            put("from", if (openType == 0) "assets" else "instrument_detail")
        }, 1)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getLayoutId() = R.layout.fragment_asset_detail

    /**
     * Returns false when the press was used to leave zoom mode, and true when the caller may
     * handle it.
     */
    fun handleBackPressed(): Boolean {
        if (groupZoom.visibility == View.VISIBLE) {
            setZoomMode(false)
            return false
        }
        return true
    }

    /**
     * The timer callback touches views, so it is stopped together with the view.
     */
    override fun onDestroyView() {
        cancelRefreshTimer()
        super.onDestroyView()
    }

    /**
     * The InstrumentState registration lives until the fragment itself is destroyed, not just its
     * view.
     */
    override fun onDestroy() {
        clearAssetReference()
        cancelRefreshTimer()
        super.onDestroy()
    }

    /**
     * onResume true makes setCurrentAsset run even when the isin has not changed.
     */
    override fun onResume() {
        setCurrentAsset(asset, true)
        super.onResume()
    }

    /**
     * Skipped in zoom mode and before the bar has a width, since every guideline divides by it. A
     * guideline percent is pixel position over width, e.g. lastTrade 300 on a 1000 px bar gives
     * 0.3.
     */
    private fun updateIndicatorLayout() {
        val asset = asset
        if (groupZoom.isVisible) return
        val candleBar = candleBarView.takeIf { it.width != 0 } ?: return
        val maxWidth = candleBar.width
        val lastTrade = candleBar.lastTradeBarPosition
        val headLine = candleBar.positionOf(asset.headlinePrice)
        ConstraintSet().apply {
            clone(rootLayout)
            // Label goes right of its indicator only if it fits: at 900 px with a 150 px label,
            // 1050 exceeds 1000, so it is placed on the left.
            val leftLastTradeLabel =
                    lastTrade + lastTradeLabelTextView.width <= maxWidth
            connectLabel(R.id.lastTradeLabelTextView, R.id.lastTradeIndicator, leftLastTradeLabel)
            connectLabel(R.id.lastTradeFloatTextView, R.id.lastTradeIndicator, leftLastTradeLabel)
            val leftHeadLine =
                    headLine + headlinePriceLabelTextView.width <= maxWidth
            connectLabel(R.id.headlinePriceLabelTextView, R.id.headlineIndicator, leftHeadLine)
            connectLabel(R.id.headLineFloatTextView, R.id.headlineIndicator, leftHeadLine)
            applyTo(rootLayout)
            lastTradeGuideline.setGuidelinePercent(lastTrade / maxWidth.toFloat())
            headlineGuideline.setGuidelinePercent(headLine / maxWidth.toFloat())
            lastTradeIndicator.setBackgroundColor(candleBar.directionColor)
            // A headline price outside the thresholds is pinned near the bar's edge at 2.5% or
            // 97.5%, and the matching out-of-range arrow is shown.
            when {
                asset.headlinePrice < asset.lowerThreshold -> {
                    headlineGuideline.setGuidelinePercent(0.025f)
                }
                asset.headlinePrice > asset.upperThreshold -> {
                    headlineGuideline.setGuidelinePercent(0.975f)
                }
            }
            val drawingHeight = candleBar.drawingHeight.toInt()
            outOfRangeLeftImageView.y = candleBar.y
            outOfRangeRightImageView.y = candleBar.y
            outOfRangeLeftImageView.run {
                updateLayoutParams<ViewGroup.LayoutParams> {
                    height = drawingHeight
                }
            }
            outOfRangeRightImageView.run {
                updateLayoutParams<ViewGroup.LayoutParams> {
                    height = drawingHeight
                }
            }
            outOfRangeLeftImageView.setVisible(asset.headlinePrice < asset.lowerThreshold)
            outOfRangeRightImageView.setVisible(asset.headlinePrice > asset.upperThreshold)
            lowerThresholdGuideline.setGuidelinePercent(candleBar.startPosition / maxWidth.toFloat())
            upperThresholdGuideline.setGuidelinePercent(candleBar.endPosition / maxWidth.toFloat())
            // Both threshold markers sit just below the drawn height of the bar.
            lowerThresholdIndicator.y = candleBar.y + drawingHeight
            upperThresholdIndicator.y = candleBar.y + drawingHeight
            mapOf<TextView, Long>(
                    lastTradeFloatTextView.to(asset.lastPrice),
                    headLineFloatTextView.to(asset.headlinePrice),
                    lowerThresholdTextView.to(asset.lowerThreshold),
                    upperThresholdTextView.to(asset.upperThreshold)
            ).forEach {
                it.key.text = it.value.format()
            }
            TransitionManager.beginDelayedTransition(
                    rootLayout,
                    ChangeBounds()
            )
        }
    }

    /**
     * Only ACTION_DOWN is consumed; it maps the touch x to a price and opens zoom mode. Open and
     * last are passed as an ordered pair, min in priceValue1 and max in priceValue2.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindCandleBar() {
        val asset = asset
        candleBarView.setOnTouchListener { view: View, event: MotionEvent ->
            val action = event.action
            if (action == MotionEvent.ACTION_DOWN) {
                touchPrice = candleBarView.priceAt(event.x)
                setZoomMode(true)
                true
            } else {
                false
            }
        }
        val min = min(asset.openPrice, asset.lastPrice)
        val max = max(asset.openPrice, asset.lastPrice)
        candleBarView.run {
            directionPositive = asset.lastPrice >= (asset.openPrice)
            lowerThreshold = asset.lowerThreshold
            upperThreshold = asset.upperThreshold
            lowestPrice = asset.lowestPrice
            highestPrice = asset.highestPrice
            priceValue1 = min
            priceValue2 = max
        }
    }

    /**
     * Returns unless zoom mode is shown. Scaling needs measured child positions, so when the list
     * is not yet laid out the scroll listener, first scaling and centring wait for a one-shot
     * layout listener that removes itself.
     */
    private fun setUpCandleRecycler() {
        if (groupZoomOut.isVisible) return
        candleRecycler.setOnFlingListener(null)
        candleRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        if (candleRecycler.isLaidOut && !candleRecycler.isLayoutRequested) {
            candleRecycler.addOnScrollListener(ScrollListener())
            updateCandleScale(candleRecycler)
            // Centring runs 50 ms later, after the first scaling pass.
            candleRecycler.postDelayed(CenterCandleRunnable(), 50)
        } else {
            // Wait for the recycler to be laid out
            candleRecycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    candleRecycler.addOnScrollListener(ScrollListener())
                    updateCandleScale(candleRecycler)
                    candleRecycler.postDelayed(CenterCandleRunnable(), 50)
                }
            })
        }
        // The adapter is rebuilt on each entry to zoom, from the current asset's prices.
        val items = buildCandleItems()
        candleRecycler.adapter = CandleAdapter(items)
        // Scroll to the touched price
        candleRecycler.scrollToPosition(
                items.indexOfFirst { it.time == touchPrice }
        )
        updateIndicatorTint()
    }


    /**
     * Yields true only when both the repository details and the instrument lookup exist for the
     * isin. A missing argument, a null lookup hitting !! or any other exception yields false and
     * leaves position and asset as they were.
     */
    private fun loadArguments() =
            try {
                val key = requireArguments().getString("isin")!!
                AssetRepository.getDetails(key)?.let {
                    val found = InstrumentLookup.findByIsin(key)!!
                    position = it
                    asset = found
                    openType = requireArguments().getInt("openType", 0)
                    true
                } ?: false
            } catch (e: Exception) {
                false
            }

    /**
     * Asynchronous; a null instrument is ignored, otherwise the new instrument is registered and
     * the bar, indicators and list are rebound.
     */
    private fun loadAsset() {
        InstrumentLookup()
                .load(asset.isin)
                .bindTo(lifecycleScope, requireActivity())
                .withEvent(AnalyticsEvent("assetDetailFragment"))
                .prepare()
                .build { instrument: Instrument? ->
                    instrument?.run {
                        asset = instrument
                        setCurrentAsset(asset)
                        bindCandleBar()
                        updateIndicatorLayout()
                        setUpCandleRecycler()
                    }
                }

    }

    /**
     * Reads from position; the local name asset refers to it. Returns early when swipeLayout is
     * null, as with the synthetic view gone.
     */
    private fun updateHeader() {
        val asset = position
        if (swipeLayout == null) return
        swipeLayout.isRefreshing = false
        swipeLayout.setOnRefreshListener { refreshData() }

        val currentCache = AssetRepository
        // -1 marks that no fetch time is known, so the last-update row is shown only after a value
        // has been recorded.
        if (currentCache.lastUpdateTime != -1L) {
            updateLayout.visibility = View.VISIBLE
            updateTimeTextView.text = currentCache.lastUpdateLabel()
        }

        mapOf<TextView, Long>(
                calculatedHeadLinePriceTextView.to(asset.headlinePrice.roundToLong()),
                csdiOnTimeNumberOfSharesTextView.to(asset.onTimeShares),
                calculatedTodayCostTextView.to(asset.todayCost.roundToLong()),
                calculatedAssetCostTextView.to(asset.assetCost.roundToLong()),
                cashGainTextView.to(asset.cashGain.roundToLong())
        ).forEach {
            it.key.text = it.value.format()
        }
        Formatter.setAmount(calculatedGainTextView, asset.gain.roundToLong(), false)
        Formatter.setPercent(calculatedGainPercentTextView, position.gainPercent)
        calculatedGainPercentTextView.append("%")
    }

    private fun onSearchClicked(view: View) {
        startActivity2(SearchPage::class.java)
    }

    /**
     * Opens MicroTransactionsPage with the position's securityId and, when the lookup finds it,
     * the instrument name.
     */
    private fun onInfoClicked(view: View) {
        Analytics.send("info_button_clicked", "source", "portfolio_detail")
        val bundle = bundleOf(
                "securityId"
                        to position.securityId,
                "name"
                        to InstrumentLookup.findByIsin(position.isin)?.name
        )
        val intent = requireContext().createIntent(
                MicroTransactionsPage::class.java,
                bundle
        )
        emptyList<Int>().forEach { intent.addFlags(it) }
        startActivity(intent)
    }

    /**
     * Tradable market types open the trade dialog, others the plain trade flow, each with the
     * chosen form.
     */
    private fun openTrade(asset: Instrument, form: Int) {
        if (Formatter.isTradable(asset.marketType)) {
            Formatter.openTradeDialog(
                    requireActivity(),
                    asset,
                    openForm = form,
                    openFormSet = false
            )
        } else {
            Formatter.openTrade(
                    requireActivity(),
                    asset,
                    openForm = form,
                    openFormSet = false
            )
        }
    }

    /**
     * Skips when the isin matches the previous one, unless called from onResume. The new
     * instrument is passed only when its isin differs; otherwise null goes with the previous one.
     * The argument becomes previousAsset in every case that passes the check.
     */
    private fun setCurrentAsset(
            position: Instrument, onResume: Boolean = false
    ) {
        if (position.isin == previousAsset?.isin && !onResume) {
            return
        }
        InstrumentState
                .replace("assetDetailFragment",
                        if (position.isin != previousAsset?.isin) position else null,
                        previousAsset
                )
        previousAsset = position
    }

    /**
     * Shows the refresh spinner right away; when the fetch completes, position and asset are
     * reloaded and updateHeader stops the spinner.
     */
    private fun refreshData() {
        updateHeader()
        swipeLayout.isRefreshing = true
        AssetRepository()
                .fetch(AssetSettings.endpoint, AssetSettings.cacheTimeout, AssetSettings.retryCount)
                .bindTo(lifecycleScope, requireActivity())
                .withEvent(AnalyticsEvent("assetDetailFragment"))
                .prepare()
                .build { asset ->
                    loadArguments()
                    updateHeader()
                }

    }

    /**
     * Does nothing outside zoom mode or without an adapter. Items are recoloured in place, then
     * the list fades from 0 to 1 over 500 ms while tagged "updating"; the end action checks the
     * view again, clears the tag and rescales.
     */
    private fun animateCandles() {
        if (groupZoomOut.isVisible) return
        candleRecycler ?: return
        candleRecycler.adapter ?: return

        candleRecycler.tag = "updating"
        candleRecycler.alpha = 0f
        buildCandleItems().forEach { item ->
            val candleAdapter = candleRecycler.adapter as CandleAdapter
            candleAdapter.updateItem(item.time, item.color)
        }
        (candleRecycler.adapter as CandleAdapter).notifyDataSetChanged()
        candleRecycler.animate().alpha(1f).setDuration(500).withEndAction {
            candleRecycler ?: return@withEndAction
            candleRecycler.tag = ""
            updateCandleScale(candleRecycler)
        }
        updateIndicatorTint()
    }

    /**
     * Centres the candle adapter on half the list's width, then relays the list out.
     */
    inner class CenterCandleRunnable : Runnable {
        override fun run() {
            val x = viewWidth(candleRecycler) / 2
            (candleRecycler.adapter as CandleAdapter).centerOn(x)
            candleRecycler.refreshLayout()
        }
    }

    /**
     * Every scroll step rescales candles and refreshes labels and off-screen markers.
     */
    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            updateCandleScale(recyclerView)
            super.onScrolled(recyclerView, dx, dy)
        }
    }

    /**
     * buildShowcase may return null, and the showcase is shown only when one was built.
     */
    private fun showShowcase() {
        val v = eyeButton!!
        val b = buildShowcase(
                v,
                R.string.showcase_asset_detail_eye_description,
                "showcase_asset_detail_eye_button"
        )
        b?.show()
    }

    companion object

}
