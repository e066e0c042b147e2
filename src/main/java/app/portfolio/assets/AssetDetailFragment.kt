/*
 * Shows one portfolio position with its instrument. It has summary figures, a horizontal price bar
 * with labelled markers, and a zoomed strip of candles, one per price, that scrolls sideways.
 * onRefresh drives setup: the ISIN argument resolves the position and the instrument from the
 * repositories, then an instrument fetch and a portfolio fetch each repaint their own part of the
 * screen on success. The fields position, asset and selectedTimestamp are shared by the layout,
 * candle and label code. onTimeUpdate re-reads the instrument and redraws only when it has changed
 * since the task's timestamp, while onResume and onPause pair a push subscription with its
 * removal.
 */
package app.portfolio.assets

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
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import app.data.instrument.InstrumentRepository
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.dto.AssetItem as Portfolio
import app.dto.StockInfo
import app.order2.PushManager
import app.settings.TradingSettings
import app.ui.AnalyticsLogger
import app.ui.ColumnFragment
import app.media.DialogHelper
import app.marketwatch.openOnlineOrder
import app.marketwatch.showOnlineOfflineOrder
import app.ui.RepeatingTask
import asset.candle.CandleAdapter
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.MicroTransactionsPage
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.nowMillis
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showCircleShowcase
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.visibleItemCountOf
import com.cylaren.trader.controller.search.SearchPage
import kotlinx.android.synthetic.main.fragment_asset_detail.*
import java.util.Date
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

class AssetDetailFragment : ColumnFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_asset_detail

    companion object

    /**
     * position holds the portfolio entry and asset holds the instrument; both are empty defaults
     * until loadArguments or a fetch replaces them.
     */
    private var position = Portfolio()
    private var asset = StockInfo()
    private var openType = 0
    /**
     * The instrument currently subscribed through PushManager; null means nothing is subscribed.
     */
    private var lastAsset: StockInfo? = null
    private var updateTask: RepeatingTask? = null
    /**
     * Holds a price, not a time: it is set from candleBarView.xToPrice on touch and matched
     * against candle item values to choose the starting scroll position.
     */
    private var selectedTimestamp: Long = 0
    /**
     * Set by setupToolbarButtons and read by showEyeShowcase, which dereferences it with !!.
     */
    private var eyeButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    // --- Initialization & Fetching ---

    override fun onRefresh() {
        // Order matters: asset and position must be loaded before the fetch uses asset.isin and
        // the toolbar uses the position name, and the toolbar must exist before showEyeShowcase
        // reads eyeButton.
        loadArguments()
        loadAssetDetail()
        setupToolbarButtons()
        refreshData()
        setupTradeButtons()
        updateCandleChart()
        initUpdateTask()
        showEyeShowcase()
    }

    private fun initUpdateTask() {
        // Cancelling first keeps repeated refreshes from leaving more than one task calling
        // onTimeUpdate.
        cancelUpdateTask()
        updateTask = RepeatingTask(this::onTimeUpdate)
    }

    /**
     * Returns false when no portfolio entry matches the ISIN, leaving the fields unchanged. A
     * missing "isin" argument or an unknown instrument throws inside the try, so it also returns
     * false, and position is only replaced after asset has been found.
     */
    private fun loadArguments(): Boolean {
        return try {
            val isin = requireArguments().getString("isin")!!
            val found = AssetRepository.findAsset(isin) ?: return false
            asset = InstrumentRepository.findByIsin(isin)!!
            position = found
            openType = requireArguments().getInt("openType", 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun loadAssetDetail() {
        // A non-null result becomes asset, is subscribed for push, and rebuilds the bar, the label
        // positions and the strip; a null result changes nothing.
        InstrumentRepository().getInstrument(asset.isin)
            .runOn(lifecycleScope, requireActivity())
            .addHandler(ErrorLogger("assetDetailFragment"))
            .onSuccess {
                it?.let {
                    asset = it
                    setCurrentAsset(asset)
                    updateCandleChart()
                    layoutPriceLabels()
                    setupCandleRecycler()
                }
            }
    }

    /**
     * Cached figures are painted first, then the spinner runs while the portfolio is fetched with
     * the three settings flags. On success the position is re-resolved from the repository and
     * repainted, and the safe call in onFinished skips the spinner when the view is no longer
     * available.
     */
    private fun refreshData() {
        updateSummary()
        swipeLayout.isRefreshing = true
        AssetRepository()
            .fetchAsset(
                TradingSettings.isHideZeroAssets(),
                TradingSettings.isCalcByLastPrice(),
                TradingSettings.isCalcByTotalShares()
            )
            .runOn(lifecycleScope, requireActivity())
            .addHandler(ErrorLogger("assetDetailFragment"))
            .onSuccess {
                loadArguments()
                updateSummary()
            }
            .onFinished { swipeLayout?.isRefreshing = false }
    }

    // --- Candle Chart Management ---

    @SuppressLint("ClickableViewAccessibility")
    private fun updateCandleChart() {
        // A touch converts its x to a price and switches to zoom mode, which builds the strip
        // scrolled to that price; other events return false and are not consumed.
        candleBarView.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    selectedTimestamp = candleBarView.xToPrice(event.x)
                    setZoomMode(true)
                    true
                }

                else -> false
            }
        }
        // The bar range is ordered so that priceValue1 <= priceValue2 in either direction; first
        // 1200 and last 1150 give 1150..1200 with directionPositive false.
        val firstPrice = min(asset.firstTradePrice, asset.lastTradePrice)
        val lastPrice = max(asset.firstTradePrice, asset.lastTradePrice)
        candleBarView.directionPositive = asset.lastTradePrice >= asset.firstTradePrice
        candleBarView.lowerThreshold = asset.lowerPriceThreshold
        candleBarView.upperThreshold = asset.upperPriceThreshold
        candleBarView.lowestPrice = asset.lowestTradePrice
        candleBarView.highestPrice = asset.highestTradePrice
        candleBarView.priceValue1 = firstPrice
        candleBarView.priceValue2 = lastPrice
    }

    private fun setupCandleRecycler() {
        // The strip is only built in zoom mode, because setZoomMode(true) hides groupZoomOut
        // before calling this.
        if (groupZoomOut.isVisible) return
        // Removing any fling handler leaves the strip scrolling freely.
        candleRecycler.onFlingListener = null
        candleRecycler.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // If the recycler has no valid layout yet, the scroll listener, scaling and centring wait
        // for the next layout pass, and the listener removes itself so this runs once. Otherwise
        // they run at once.
        if (!ViewCompat.isLaidOut(candleRecycler) || candleRecycler.isLayoutRequested) {
            candleRecycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    candleRecycler.addOnScrollListener(CandleScrollListener())
                    candleRecycler.scaleCandleItems()
                    // The centring task runs 50 ms later, so it can count the visible items after
                    // layout.
                    candleRecycler.postDelayed(CenterScrollTask(), 50)
                }
            })
        } else {
            candleRecycler.addOnScrollListener(CandleScrollListener())
            candleRecycler.scaleCandleItems()
            candleRecycler.postDelayed(CenterScrollTask(), 50)
        }

        // There is one item per integer price from the lower to the upper threshold inclusive, and
        // the strip scrolls to the item equal to the touched price.
        val items = buildCandleItems()
        candleRecycler.adapter = CandleAdapter(items)
        val selectedIndex = items.indexOfFirst { it.value == selectedTimestamp }
        candleRecycler.scrollToPosition(selectedIndex)
        updateIndicatorTint()
    }

    private fun setZoomMode(enabled: Boolean) {
        // The out-of-range arrows are hidden while the bar group and the zoom group swap
        // visibility, and the transition animates the swap.
        outOfRangeLeftImageView.hide()
        outOfRangeRightImageView.hide()
        groupZoomOut.setVisibilityState(!enabled)
        groupZoom.setVisibilityState(enabled)
        if (enabled) setupCandleRecycler()
        TransitionManager.beginDelayedTransition(rootLayout, AutoTransition())
    }

    private fun refreshCandleHighlight() {
        candleRecycler ?: return
        // Clearing the "updating" tag lets scaleCandleItems update the price labels again after a
        // fade-in.
        candleRecycler.tag = ""
        candleRecycler.scaleCandleItems()
    }

    inner class CandleScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Rescaling on every scroll keeps the item nearest the centre the largest.
            recyclerView.scaleCandleItems()
            super.onScrolled(recyclerView, dx, dy)
        }
    }

    inner class CenterScrollTask : Runnable {
        override fun run() {
            // Half the visible count goes to addPadding before the strip is shown; 9 visible items
            // give 4.
            val visibleCount = candleRecycler.visibleItemCountOf()
            (candleRecycler.adapter as CandleAdapter).addPadding(visibleCount / 2)
            candleRecycler.show()
        }
    }

    private fun buildCandleItems(): List<CandleAdapter.CandleItem> {
        // Each price gets the direction colour inside the first..last trade range, the base colour
        // inside the day's low..high, and white otherwise. With thresholds 1000..1010, low 1002,
        // high 1008, first 1005 and last 1003, the strip has 11 items: 1003..1005 in the direction
        // colour, 1002 and 1006..1008 in the base colour, and the rest white.
        return (asset.lowerPriceThreshold..asset.upperPriceThreshold).map { price ->
            val firstPrice = min(asset.firstTradePrice, asset.lastTradePrice)
            val lastPrice = max(asset.firstTradePrice, asset.lastTradePrice)
            val color =
                if (price in firstPrice..lastPrice) candleBarView.directionColor
                else if (price in asset.lowestTradePrice..asset.highestTradePrice) candleBarView.baseColor
                else Color.WHITE
            CandleAdapter.CandleItem(price, color)
        }
    }

    private fun updateIndicatorTint() {
        // Both last-price edge indicators follow the current direction colour.
        val color = ColorStateList.valueOf(candleBarView.directionColor)
        ViewCompat.setBackgroundTintList(lastPriceIndicatorLeft, color)
        ViewCompat.setBackgroundTintList(lastPriceIndicatorRight, color)
    }

    private fun updateSummary() {
        // This local shadows the asset field and refers to the portfolio position.
        val asset = position
        swipeLayout ?: return
        swipeLayout.isRefreshing = false
        swipeLayout.setOnRefreshListener { refreshData() }

        // The last-update row is shown only when lastUpdated is not -1; otherwise its visibility
        // is left as it is.
        if (AssetRepository.lastUpdated != -1L) {
            updateLayout.visibility = View.VISIBLE
            updateTimeTextView.text = AssetRepository.formatLastUpdated()
        }

        // Double values are rounded to whole numbers so that every figure is formatted with
        // formatLong.
        mapOf(
            calculatedHeadLinePriceTextView to asset.calculatedHeadLinePrice.roundToLong(),
            csdiOnTimeNumberOfSharesTextView to asset.csdiOnTimeNumberOfShares,
            calculatedTodayCostTextView to asset.calculatedTodayCost.roundToLong(),
            calculatedAssetCostTextView to asset.calculatedAssetCost.roundToLong(),
            cashGainTextView to asset.cashGain.roundToLong()
        ).forEach { (view, value) -> view.text = value.formatLong() }

        DialogHelper.setLongColored(calculatedGainTextView, asset.calculatedGain.roundToLong(), false)
        DialogHelper.setDoubleColored(calculatedGainPercentTextView, asset.calculatedGainPercent)
        // The percent sign is appended after the coloured number has been set.
        calculatedGainPercentTextView.append("%")
    }

    private fun setupToolbarButtons() {
        setActionBarTitle(position.getTrimmedCompanyName())
        addLeftActionBarItem(R.drawable.icon_search_white) { openSearch() }
        // The eye button's view is stored so the showcase can anchor on it.
        eyeButton = addLeftActionBarItem(R.drawable.icon_eye_white) { openMicroTransactions() }
    }

    private fun setupTradeButtons() {
        buyOpenButton.setOnClickListener { openBuyTrade() }
        sellOpenButton.setOnClickListener { openSellTrade() }
    }

    private fun layoutPriceLabels() {
        // Nothing is laid out in zoom mode or before the bar has a measured width, since every
        // position below is divided by that width.
        if (groupZoom.isVisible || candleBarView.width == 0) return

        val width = candleBarView.width
        val lastTradePosition = candleBarView.lastTradeBarPosition
        val headlinePosition =
            candleBarView.priceToX(asset.calculatedHeadLinePrice)
        val constraints = ConstraintSet()
        constraints.clone(rootLayout)

        // A label goes right of its indicator if the indicator x plus the label width stays within
        // the bar. With width 1000, x 900 and a label 120 wide, 1020 > 1000, so the label goes
        // left.
        val lastLabelFits =
            (lastTradePosition + lastTradeLabelTextView.width <= width)
        constraints.applyVisibilityConstraint(
            R.id.lastTradeLabelTextView,
            R.id.lastTradeIndicator,
            lastLabelFits
        )
        constraints.applyVisibilityConstraint(
            R.id.lastTradeFloatTextView,
            R.id.lastTradeIndicator,
            lastLabelFits
        )

        val headlineLabelFits =
            (headlinePosition + headlinePriceLabelTextView.width <= width)
        constraints.applyVisibilityConstraint(
            R.id.headlinePriceLabelTextView,
            R.id.headlineIndicator,
            headlineLabelFits
        )
        constraints.applyVisibilityConstraint(
            R.id.headLineFloatTextView,
            R.id.headlineIndicator,
            headlineLabelFits
        )

        // The constraint changes are applied before the guideline fractions are set.
        constraints.applyTo(rootLayout)

        // Guidelines take a fraction of the width; x 250 in a width of 1000 gives 0.25.
        lastTradeGuideline.setGuidelinePercent(lastTradePosition / width.toFloat())
        headlineGuideline.setGuidelinePercent(headlinePosition / width.toFloat())
        lastTradeIndicator.setBackgroundColor(candleBarView.directionColor)

        // A headline price outside the thresholds pins its guideline at 2.5% or 97.5%, overriding
        // the fraction set just above, and shows the matching out-of-range arrow below.
        if (asset.calculatedHeadLinePrice < asset.lowerPriceThreshold) {
            headlineGuideline.setGuidelinePercent(0.025f)
        } else if (asset.calculatedHeadLinePrice > asset.upperPriceThreshold) {
            headlineGuideline.setGuidelinePercent(0.975f)
        }

        // The arrows align with the bar's top and take its drawing height, and both threshold
        // indicators sit just below the drawn area.
        val thresholdHeight = candleBarView.drawingHeight.toInt()
        outOfRangeLeftImageView.y = candleBarView.y
        outOfRangeRightImageView.y = candleBarView.y
        outOfRangeLeftImageView.updateLayoutParams { height = thresholdHeight }
        outOfRangeRightImageView.updateLayoutParams { height = thresholdHeight }
        outOfRangeLeftImageView.setVisibilityState(asset.calculatedHeadLinePrice < asset.lowerPriceThreshold)
        outOfRangeRightImageView.setVisibilityState(asset.calculatedHeadLinePrice > asset.upperPriceThreshold)

        lowerThresholdGuideline
            .setGuidelinePercent(candleBarView.startPosition / width.toFloat())
        upperThresholdGuideline
            .setGuidelinePercent(candleBarView.endPosition / width.toFloat())

        lowerThresholdIndicator.y =
            candleBarView.y + thresholdHeight
        upperThresholdIndicator.y =
            candleBarView.y + thresholdHeight

        val labels = mapOf(
            lastTradeFloatTextView to asset.lastTradePrice,
            headLineFloatTextView to asset.calculatedHeadLinePrice,
            lowerThresholdTextView to asset.lowerPriceThreshold,
            upperThresholdTextView to asset.upperPriceThreshold
        )
        labels.forEach { (view, price) -> view.text = price.formatLong() }

        TransitionManager.beginDelayedTransition(rootLayout, AutoTransition())
    }

    // Places the label after the indicator when it fits, otherwise before it
    private fun ConstraintSet.applyVisibilityConstraint(
        textViewId: Int, indicatorId: Int, visible: Boolean
    ) {
        if (visible) {
            // Clearing the opposite side first keeps a label from being held by both sides after
            // earlier calls placed it the other way.
            clear(textViewId, ConstraintSet.END)
            connect(textViewId, ConstraintSet.START, indicatorId, ConstraintSet.END)
        } else {
            clear(textViewId, ConstraintSet.START)
            connect(textViewId, ConstraintSet.END, indicatorId, ConstraintSet.START)
        }
    }

    private fun showEyeShowcase() {
        val eyeButton = eyeButton!!
        showCircleShowcase(
            eyeButton,
            R.string.showcase_asset_detail_eye_description,
            "showcase_asset_detail_eye_button",
        )
    }

    // --- Actions ---

    private fun openBuyTrade() = openTradeScreen(asset, 1)

    /**
     * Order type 1 is passed for buy and 2 for sell.
     */
    private fun openSellTrade() = openTradeScreen(asset, 2)

    private fun openSearch() = startActivity2(SearchPage::class.java)

    private fun openMicroTransactions() {
        AnalyticsLogger.logWithParam("info_button_clicked", "source", "portfolio_detail")
        // The name is null when the repository has no instrument for the position's ISIN.
        val bundle = bundleOf(
            Pair("securityId", position.securityId),
            Pair("name", InstrumentRepository.findByIsin(position.instrumentIsin)?.name)
        )
        startActivity(requireContext().createIntent(MicroTransactionsPage::class.java, bundle))
    }

    private fun openTradeScreen(instrument: StockInfo, orderType: Int) {
        val helper = DialogHelper
        // The offline order flow opens when DialogHelper reports trading closed for
        // instrument.displayHeight; otherwise the online order opens.
        if (helper.isTradingClosed(instrument.displayHeight)) {
            helper.showOnlineOfflineOrder(requireActivity(), instrument, orderType, false)
        } else {
            helper.openOnlineOrder(requireActivity(), instrument, orderType, false)
        }
    }

    // --- Event Handlers ---

    private fun onTimeUpdate() {
        // The old instrument is kept if the repository has none. After a redraw the task is
        // stamped with the current time, so an instrument that has not changed is not redrawn
        // again.
        asset = InstrumentRepository.findByIsin(asset.isin) ?: asset
        if (asset.updateTime > updateTask!!.timestamp) {
            updateTask!!.timestamp = Date().nowMillis()
            updateCandleChart()
            layoutPriceLabels()
            animateCandleUpdate()
        }
    }

    private fun animateCandleUpdate() {
        // Runs only in zoom mode and once the strip has an adapter.
        if (groupZoomOut.isVisible) return
        if (candleRecycler == null || candleRecycler.adapter == null) return

        // The "updating" tag stops price label changes while the items are recoloured in place and
        // faded in over 500 ms; the end action clears the tag and rescales.
        candleRecycler.tag = "updating"
        candleRecycler.alpha = 0f
        buildCandleItems().forEach {
            (candleRecycler.adapter as CandleAdapter)
                .updateColor(it.value, it.color)
        }
        (candleRecycler.adapter as CandleAdapter).notifyDataSetChanged()
        candleRecycler.animate()
            .alpha(1f)
            .setDuration(500)
            .withEndAction { refreshCandleHighlight() }
        updateIndicatorTint()
    }

    /**
     * scale = max(2 - distance/center, 1.5). With width 1000 the centre is 500: x 500 gives 2.0,
     * and x 250 or x 0 give 1.5. The side margin is 4·scale³, which is 32 at 2.0 and 13 at 1.5.
     * Ties keep the earlier child's price.
     */
    private fun RecyclerView.scaleCandleItems() {
        if (groupZoomOut.isVisible) return
        val adapter = this.adapter as CandleAdapter
        val layoutManager = this.layoutManager as LinearLayoutManager
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()

        // Nothing is scaled while no item is visible.
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) return

        val center = width / 2
        var largestScale = 0f
        var nearestPrice: Long? = null

        for (i in firstVisible..lastVisible) {
            layoutManager.findViewByPosition(i)?.let { child ->
                val distance = abs(child.x - center.toFloat())
                val scale = maxOf(2f - (distance / center), 1.5f)

                if (scale > largestScale) {
                    largestScale = scale
                    nearestPrice = child.tag as Long?
                }

                val scaledPadding = (4 * scale.pow(3).toFloat()).toInt()
                val params = child.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(scaledPadding, 0, scaledPadding, 0)
                child.layoutParams = params
                child.scaleX = scale
                child.scaleY = scale
            }
        }

        nearestPrice?.let {
            // While "updating", the labels keep their values so a fade-in does not overwrite them.
            if (this.tag != "updating") updatePriceLabels(it)
        }

        // The edge indicators are judged by the prices at the first and last visible positions.
        updateIndicatorVisibility(
            adapter.resolveValueAt(firstVisible),
            adapter.resolveValueAt(lastVisible)
        )
    }

    private fun updatePriceLabels(price: Long) {
        // With 10 shares, an average of 101.5, a centred price of 105 and a last price of 100:
        // cost is 1050, the difference is 50, the gain is 1050 - 1015 = 35, and profit is about
        // 3.45%.
        val quantity = position.numberOfShares
        val averagePrice = position.calculatedAverageBuyPrice

        val updates = mapOf(
            priceTextView to price,
            calculatedCostTextView to quantity * price,
            diffLastPriceTextView to quantity * (price - asset.lastTradePrice),
            currentGainTextView to (quantity * price - (averagePrice * quantity).roundToLong()),
            calculatedHeadLinePriceTextView to position.calculatedHeadLinePrice.roundToLong(),
            lastPriceTextView to asset.lastTradePrice
        )

        // Unchanged text is not reassigned on each scroll frame.
        updates.forEach { (view, value) -> setTextIfChanged(view, value.formatLong()) }

        lastPriceTextView.setTextColor(candleBarView.directionColor)

        // Zero shares or a zero average buy price make the cost zero, and the percentage is then
        // shown as zero.
        val costValue = averagePrice * quantity
        DialogHelper.setDoubleColored(
            profitTextView,
            if (costValue == 0.0) 0.0 else ((quantity * price).toDouble() - costValue) / costValue * 100
        )
        profitTextView.append("%")
    }

    private fun setTextIfChanged(view: TextView, text: String) {
        if (view.text != text) view.text = text
    }

    private fun updateIndicatorVisibility(minVisible: Long, maxVisible: Long) {
        // A left indicator fades in when its price is below the smallest visible value, and a
        // right one when it is above the largest; with 1003..1007 visible and a last price of
        // 1010, only the right one shows.
        val headline = position.calculatedHeadLinePrice
        animateAlpha(headlinePriceIndicatorLeft, headline < minVisible)
        animateAlpha(headlinePriceIndicatorRight, headline > maxVisible)
        animateAlpha(lastPriceIndicatorLeft, asset.lastTradePrice < minVisible)
        animateAlpha(lastPriceIndicatorRight, asset.lastTradePrice > maxVisible)
    }

    @SuppressLint("NewApi")
    private fun animateAlpha(view: View, visible: Boolean) {
        val animation = if (visible)
            ObjectAnimator.ofFloat(view, "alpha", view.alpha, 1f).setDuration(100)
        else
            ObjectAnimator.ofFloat(view, "alpha", view.alpha, 0f).setDuration(100)
        animation.setAutoCancel(true)
        animation.start()
    }

    private fun setCurrentAsset(instrument: StockInfo, forceSubscribe: Boolean = false) {
        // Returns early for the same ISIN unless forced. A forced call with an unchanged ISIN
        // passes null as the new instrument and lastAsset as the old one.
        if (instrument.isin == lastAsset?.isin && !forceSubscribe) return
        PushManager.subscribe(
            "assetDetailFragment",
            if (instrument.isin != lastAsset?.isin) instrument else null,
            lastAsset
        )
        lastAsset = instrument
    }

    private fun clearCurrentAsset() {
        lastAsset?.let {
            // Clearing lastAsset makes the next setCurrentAsset subscribe again.
            PushManager.unsubscribeInstrument("assetDetailFragment", it)
            lastAsset = null
        }
    }

    /**
     * In zoom mode it leaves zoom and returns false; otherwise it returns true.
     */
    fun handleBackPressed(): Boolean {
        if (groupZoom.isVisible) {
            setZoomMode(false)
            return false
        }
        return true
    }

    override fun onResume() {
        // Forced so the subscription removed in onPause is restored.
        setCurrentAsset(asset, true)
        super.onResume()
    }

    override fun onPause() {
        // Pausing drops the push subscription and stops the periodic updates.
        clearCurrentAsset()
        cancelUpdateTask()
        super.onPause()
    }

    private fun cancelUpdateTask() {
        updateTask?.cancel()
    }
}
