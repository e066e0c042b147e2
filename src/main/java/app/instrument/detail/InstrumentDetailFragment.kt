/*
 * Shows one traded instrument as a vertical list of cards: name, prices, order-book depth, trade
 * summary, candle, buyer/seller split, owned asset, price chart and a row of link icons. The order
 * of the cards comes from numeric item types saved in trading settings. onRefresh copies the
 * instrument and its trade summary from the hosting InstrumentPage, builds an
 * InstrumentItemAdapter over the stored type list and starts a repeating task; the adapter sends
 * each type through bindItem to one bind method that fills a new or reused card. The repeating
 * task reloads the instrument and notifies the adapter only when an update time has moved past its
 * own timestamp, so cards are refilled in place. Chart prices are cached per duration, and the
 * chosen tab, chart timestamps and candle guide state live in fields so that rebinding keeps them.
 */
package app.instrument.detail

import chart2.MarketDepthViewModel
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.core.view.doOnLayout
import androidx.core.view.doOnPreDraw
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionManager
import co.belnetro.helper.ui.view.LightTextView
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.AssetDetailPage
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.formatFloat
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.formatSigned
import com.cylaren.trader.controller.helper.extension.getFragmentColor
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.toggleVisibility
import com.cylaren.trader.controller.helper.view.CandleView
import com.cylaren.trader.controller.helper.view.CustomHorizontalScrollView
import com.cylaren.trader.controller.history.TradeHistoryPage
import com.cylaren.trader.controller.instrument.InstrumentGroupPage
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.instrument.LineChartPage
import com.cylaren.trader.controller.marketdepth.view.MarketDepthPage
import com.cylaren.trader.controller.message.MessagesPage
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.dto.AssetItem
import app.dto.InstrumentNoteQuery
import app.dto.PriceItem
import app.dto.StockInfo
import app.dto.TradeVolumeDto
import util.ViewUtils
import app.media.ActivityProvider
import app.media.Browser
import app.media.DateUtils
import app.media.DialogHelper
import app.media.NumberFormatter
import co.belnetro.helper.ui.fragment.BaseFragment
import app.order3.Order
import app.ui.tooltip.PriceTooltipHelper
import app.settings3.AppSettings
import app.data.instrument.InstrumentChartRepository
import app.data.instrument.InstrumentRepository
import app.data.instrument.InstrumentNoteRepository
import app.settings.TradingSettings
import app.ui.AnalyticsLogger
import app.ui.ColumnFragment
import app.ui.RepeatingTask
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class InstrumentDetailFragment : ColumnFragment() {

    /**
     * Set from the hosting InstrumentPage in setupFromActivity and replaced by refreshInstrument.
     * Every bind method reads it, so onRefresh must run before the list is bound.
     */
    private lateinit var instrument: StockInfo
    /**
     * Trade summary with individual and corporate counts and quantities. It may be null: the power
     * and segmentation cards then fall back to instrument.tradeSummary, while the trades detail
     * card shows its error text.
     */
    private var powerData: TradeVolumeDto? = null
    /**
     * Holds the running task. Its timestamp marks the last refresh of the list and is compared
     * with update times in refreshInstrument.
     */
    private var refreshTimer: RepeatingTask? = null
    /**
     * Last candle guide state set by setCandleGuide, reapplied whenever the candle card is bound.
     */
    private var guideEnabled = false
    /**
     * One price list per chart duration, indexed by duration minus one, so durations 1 to 4 use
     * slots 0 to 3. A filled slot is drawn without a new request.
     */
    private val chartCache = arrayListOf(ArrayList<PriceItem>(), ArrayList(), ArrayList(), ArrayList())
    /**
     * Tab position last chosen in the chart card, restored when a new chart card is inflated.
     */
    private var selectedTabPosition = 1
    /**
     * Timestamps kept parallel to the chart entries. An entry's x is an index into this list,
     * which the axis formatter and the selection listener use to find the time of a point.
     */
    private val chartTimestamps = ArrayList<Long>()

    /**
     * Click and refresh handlers that receive the fragment as an argument instead of using this.
     */
    companion object {

        // Opens the asset page for the owned position's isin with openType 1, after logging the
        // click.
        private fun showAssetDetail(fragment: InstrumentDetailFragment, asset: AssetItem, view: View) {
            AnalyticsLogger.logWithParam("info_button_clicked", "source", "instrument_detail")
            fragment.startActivityWithBundle(
                AssetDetailPage::class.java,
                BaseFragment.ArgsBuilder().putString("isin", asset.instrumentIsin).putInt("openType", 1)
            )
        }

        // Passes the instrument's previous day price as the price extra for the depth page.
        private fun openMarketDepth(fragment: InstrumentDetailFragment, view: View) {
            val intent = Intent(fragment.requireActivity(), MarketDepthPage::class.java)
                .putExtra("isin", fragment.instrument.isin)
                .putExtra("price", fragment.instrument.previousDayPrice)
            fragment.startActivity(intent)
        }

        private fun openLineChartLandscape(fragment: InstrumentDetailFragment, view: View) {
            val bundle = bundleOf("isin" to fragment.instrument.isin)
            val intent = fragment.requireContext().createIntent(LineChartPage::class.java, bundle)
            fragment.startActivity(intent)
        }

        private fun openTradeHistory(fragment: InstrumentDetailFragment, view: View) {
            fragment.startActivityWithBundle(
                TradeHistoryPage::class.java,
                BaseFragment.ArgsBuilder().putString("isin", fragment.instrument.isin)
            )
        }

        private fun openMessages(fragment: InstrumentDetailFragment, view: View) {
            AnalyticsLogger.logWithParam("messages_page_opened", "source", "instrument_detail")
            fragment.startActivityWithBundle(
                MessagesPage::class.java,
                BaseFragment.ArgsBuilder().putString("searchText", fragment.instrument.name).putBoolean("keepSearch", true)
            )
        }

        // Does nothing when the fragment has no context.
        private fun openTseLink(fragment: InstrumentDetailFragment, view: View) {
            fragment.context?.let { Browser.openUrl(it, fragment.instrument.tseUrl) }
        }

        // Looks the instrument up again to get its sector; if the repository has no match, the
        // click does nothing. The group page is started for a result with request code 3 on the
        // activity, so the result returns to the activity.
        private fun openInstrumentGroup(fragment: InstrumentDetailFragment, view: View) {
            val instrument = InstrumentRepository.findByIsin(fragment.instrument.isin) ?: return
            fragment.activity?.let { activity ->
                activity.startActivityForResult(
                    activity.createIntent(InstrumentGroupPage::class.java,
                        bundleOf(
                            "isin" to instrument.isin,
                            "sectorId" to instrument.sectorId,
                            "sectorTitle" to instrument.sectorTitle
                        )),
                    3
                )
            }
        }

        // Saves the dialog text as the instrument's note. Only a successful true result retints
        // the icon and closes the dialog; otherwise the dialog stays open with the typed text.
        private fun saveNote(dialog: Dialog, fragment: InstrumentDetailFragment, root: View, view: View) {
            val note = dialog.findViewById<EditText>(R.id.noteEditText).text.toString()
            InstrumentNoteRepository()
                .setInstrumentNote(InstrumentNoteQuery(note, fragment.instrument.isin))
                .addHandler(ErrorLogger("instrumentInfoFragment"))
                .enableErrorToast()
                .runOn(fragment.viewLifecycleOwner.lifecycleScope, fragment.requireActivity())
                .onSuccess { success ->
                    if (success) {
                        fragment.updateNotesIcon(root, note)
                        dialog.dismiss()
                    }
                }
        }

        // Run by the repeating task. Reloads the instrument by isin, keeping the old object if the
        // lookup fails, and takes the latest trade summary from the activity.
        private fun refreshInstrument(fragment: InstrumentDetailFragment) {
            fragment.instrument = InstrumentRepository.findByIsin(fragment.instrument.isin) ?: fragment.instrument
            fragment.powerData = (fragment.activity as InstrumentPage).instrumentInfo
            // A refresh is needed while a countdown is pending (nextUpdate is not -1), so the
            // asset card's seconds keep changing. It is also needed when the instrument, the asset
            // repository or the trade summary reports an update time newer than the last refresh.
            // A null summary compares the timestamp with itself, which is false. This relies on
            // refreshTimer being set.
            val shouldRefresh = Order.nextUpdate != -1L ||
                fragment.instrument.updateTime > fragment.refreshTimer!!.timestamp ||
                AssetRepository.lastUpdated > fragment.refreshTimer!!.timestamp ||
                (fragment.powerData?.updateTime ?: fragment.refreshTimer!!.timestamp) > fragment.refreshTimer!!.timestamp
            if (shouldRefresh) {
                // Moving the timestamp to now keeps the same update times from triggering another
                // refresh on the next run.
                fragment.refreshTimer!!.timestamp = DateUtils.currentMillis()
                // Notifying the whole adapter rebinds every visible card with its existing view,
                // so the bind methods update their texts in place.
                fragment.view?.findViewById<DragListView>(R.id.dragListView)?.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Maps a stored item type to its bind method. A null convertView inflates a new card, while a
     * non-null one is filled in place. Unknown types return null, which the adapter treats as
     * nothing to show.
     */
    private fun bindItem(itemType: Int, convertView: View? = null): View? {
        return when (itemType) {
            0 -> bindNameItem(convertView)
            1 -> bindPriceItem(convertView)
            2 -> bindOrderItem(convertView)
            3 -> bindSegmentItem(convertView)
            4 -> bindAssetItem(convertView)
            5 -> bindBidAskItem(convertView)
            6 -> bindPowerItem(convertView)
            7 -> bindCandleItem(convertView)
            8 -> bindSegmentationItem(convertView)
            9 -> bindChartItem(convertView)
            10 -> bindLinkBoxItem(convertView)
            11 -> bindTradesDetailItem(convertView)
            else -> null
        }
    }

    private fun bindNameItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_name_item)
        view.findViewById<TextView>(R.id.nameTextView).text = instrument.companyName
        return view
    }

    /**
     * The bid and ask shown at the top come from the first depth row, so bidAskList must hold at
     * least one entry here.
     */
    private fun bindPriceItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_price_item)
        val showSign = appSettings().isNumberSignShown()

        setPriceText(view.findViewById(R.id.buyTextView), instrument.bidAskList.get(0).bidPrice)
        setPriceText(view.findViewById(R.id.sellTextView), instrument.bidAskList.get(0).askPrice)
        setPriceText(view.findViewById(R.id.lastPriceTextView), instrument.lastTradePrice)
        // Builds text such as "(2.5% 120)", with signs when enabled in settings. The percent is
        // also passed as the value that decides the text colour.
        DialogHelper.setTextColoredByValue(view.findViewById(R.id.lastPricePercentTextView),
                "(${formatNumber(instrument.lastTradePercentChange, showSign)}% ${instrument.lastTradeChange.formatSigned(showSign)})",
                instrument.lastTradePercentChange)

        setPriceText(view.findViewById(R.id.upperPriceThresholdTextView), instrument.upperPriceThreshold)
        setPriceText(view.findViewById(R.id.lowerPriceThresholdTextView), instrument.lowerPriceThreshold)

        setPriceText(view.findViewById(R.id.finalPriceTextView), instrument.finalPrice)
        DialogHelper.setTextColoredByValue(view.findViewById(R.id.finalPricePercentTextView),
                "(${formatNumber(instrument.finalPricePercentChange, showSign)}% ${instrument.finalPriceChange.formatSigned(showSign)})",
                instrument.finalPricePercentChange)

        // During a trading session the last price row is set bold; otherwise the final price row
        // is set bold.
        if (InstrumentPage.isTradingSession) {
            view.findViewById<LightTextView>(R.id.lastPriceTextView).typeface = ViewUtils.getBoldTypeface(requireContext())
            view.findViewById<TextView>(R.id.lastPriceTitleTextView).typeface = ViewUtils.getBoldTypeface(requireContext())
        } else {
            view.findViewById<LightTextView>(R.id.finalPriceTextView).typeface = ViewUtils.getBoldTypeface(requireContext())
            view.findViewById<TextView>(R.id.finalPriceTitleTextView).typeface = ViewUtils.getBoldTypeface(requireContext())
        }

        return view
    }

    private fun bindOrderItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_order_item)
        DialogHelper.setLongText(view.findViewById(R.id.tradeNumberTextView), instrument.tradeNumber)
        DialogHelper.setLongText(view.findViewById(R.id.baseQuantityTextView), instrument.baseQuantity)
        DialogHelper.setLongText(view.findViewById(R.id.tradesValueTextView), instrument.totalTradeValue)
        DialogHelper.setTextSafely(view.findViewById(R.id.instrumentStateTextView), instrument.stateTitle)
        DialogHelper.setLongText(view.findViewById(R.id.tradesQuantityTextView), instrument.tradesQuantity)

        // When formatDateTime yields empty text for the raw value, the raw string is shown
        // unchanged.
        if (DateUtils.formatDateTime(instrument.lastTradeDateTime).isEmpty()) {
            DialogHelper.setTextSafely(view.findViewById(R.id.lastTradeTimeTextView), instrument.lastTradeDateTime)
        } else {
            DialogHelper.setTextSafely(view.findViewById(R.id.lastTradeTimeTextView),
                DateUtils.formatDateTime(instrument.lastTradeDateTime))
        }

        DialogHelper.setTextSafely(view.findViewById(R.id.marketTypeTextView), instrument.getExchangeName(requireContext()))
        return view
    }

    private fun bindSegmentItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_segment_item)
        setPriceText(view.findViewById(R.id.firstPriceTextView), instrument.firstTradePrice)
        setPriceText(view.findViewById(R.id.yesterdayPriceTextView), instrument.previousDayPrice)
        return view
    }

    private fun bindBidAskItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_bid_ask_item)
        // The depth page button is visible only once depth data has been loaded.
        view.findViewById<TextView>(R.id.marketDepthButton).setVisibilityState(MarketDepthViewModel.isDataLoaded)
        view.findViewById<TextView>(R.id.marketDepthButton).setOnClickListener { openMarketDepth(this, it) }

        val mainLayout = view.findViewById<LinearLayout>(R.id.mainLayout)
        // Removes or adds row views until there is exactly one row per depth level, reusing the
        // rows that already exist.
        while (mainLayout.childCount > instrument.bidAskList.size) {
            mainLayout.removeViewAt(mainLayout.childCount - 1)
        }
        while (mainLayout.childCount < instrument.bidAskList.size) {
            mainLayout.addView(inflateView(R.layout.layout_bid_ask_item))
        }

        var index = 0
        for (quote in instrument.bidAskList) {
            val itemView = mainLayout.getChildAt(index)
            // Shades every other row so that the last row stays plain. With 5 levels, indices 1
            // and 3 match 5 % 2 = 1; with 4 levels, indices 0 and 2 are shaded.
            if (index % 2 == instrument.bidAskList.size % 2) {
                itemView.setBackgroundColor(ActivityProvider.getColor2(R.color.secondaryTableRow))
            }

            DialogHelper.setLongText(itemView.findViewById<LightTextView>(R.id.askNumberTextView), quote.askNumber)
            setVolumeText(itemView.findViewById<LightTextView>(R.id.askQuantityTextView), quote.askQuantity)
            setPriceText(itemView.findViewById<LightTextView>(R.id.askPriceTextView), quote.askPrice)
            // Ask levels priced inside the range from lowerPriceThreshold to upperPriceThreshold,
            // both bounds included, use the normal text colour. Levels outside it use the outbound
            // colour.
            if (quote.askPrice >= instrument.lowerPriceThreshold && quote.askPrice <= instrument.upperPriceThreshold) {
                itemView.findViewById<LightTextView>(R.id.askNumberTextView).setTextColor(ActivityProvider.getColor2(R.color.pageText))
                itemView.findViewById<LightTextView>(R.id.askQuantityTextView).setTextColor(ActivityProvider.getColor2(R.color.pageText))
                itemView.findViewById<LightTextView>(R.id.askPriceTextView).setTextColor(ActivityProvider.getColor2(R.color.pageText))
            } else {
                itemView.findViewById<LightTextView>(R.id.askNumberTextView).setTextColor(ActivityProvider.getColor2(R.color.tableOutboundText))
                itemView.findViewById<LightTextView>(R.id.askQuantityTextView).setTextColor(ActivityProvider.getColor2(R.color.tableOutboundText))
                itemView.findViewById<LightTextView>(R.id.askPriceTextView).setTextColor(ActivityProvider.getColor2(R.color.tableOutboundText))
            }

            setPriceText(itemView.findViewById<LightTextView>(R.id.bidPriceTextView), quote.bidPrice)
            setVolumeText(itemView.findViewById<LightTextView>(R.id.bidQuantityTextView), quote.bidQuantity)
            setPriceText(itemView.findViewById<LightTextView>(R.id.bidNumberTextView), quote.bidNumber)
            // Same range rule for the bid side of the row.
            if (quote.bidPrice >= instrument.lowerPriceThreshold && quote.bidPrice <= instrument.upperPriceThreshold) {
                itemView.findViewById<LightTextView>(R.id.bidNumberTextView).setTextColor(ActivityProvider.getColor2(R.color.pageText))
                itemView.findViewById<LightTextView>(R.id.bidQuantityTextView).setTextColor(ActivityProvider.getColor2(R.color.pageText))
                itemView.findViewById<LightTextView>(R.id.bidPriceTextView).setTextColor(ActivityProvider.getColor2(R.color.pageText))
            } else {
                itemView.findViewById<LightTextView>(R.id.bidNumberTextView).setTextColor(ActivityProvider.getColor2(R.color.tableOutboundText))
                itemView.findViewById<LightTextView>(R.id.bidQuantityTextView).setTextColor(ActivityProvider.getColor2(R.color.tableOutboundText))
                itemView.findViewById<LightTextView>(R.id.bidPriceTextView).setTextColor(ActivityProvider.getColor2(R.color.tableOutboundText))
            }

            // The row index and instrument are handed to the tooltip helper after the texts are
            // set.
            PriceTooltipHelper.bindRow(itemView, index, instrument)
            index++
        }
        return view
    }

    @SuppressLint("SetTextI18n")
    private fun bindPowerItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_power_item)
        // Falls back to the instrument's own summary when the activity gave none. From here on,
        // powerData is treated as non-null.
        if (powerData == null) {
            powerData = instrument.tradeSummary
        }

        // A zero in any of the four individual figures would make an average zero or divide by
        // zero, so the card shows its no-data text instead.
        if (powerData!!.individualBuyQuantity == 0L || powerData!!.individualBuyCount == 0L || powerData!!.individualSellQuantity == 0L || powerData!!.individualSellCount == 0L) {
            view.findViewById<TextView>(R.id.noDataTextView).show()
            view.findViewById<Group>(R.id.powerBarGroup).hide()
            return view
        }
        view.findViewById<TextView>(R.id.noDataTextView).hide()
        view.findViewById<Group>(R.id.powerBarGroup).show()

        // Average quantity per individual buyer and per individual seller
        val buyerPower = powerData!!.individualBuyQuantity.toFloat() / powerData!!.individualBuyCount.toFloat()
        val sellerPower = powerData!!.individualSellQuantity.toFloat() / powerData!!.individualSellCount.toFloat()
        // Scales both averages against 1.1111112 times the larger one, so the larger bar takes 0.9
        // of the free width. Example: 1000 shares by 10 buyers gives 100, and 600 by 12 sellers
        // gives 50. The ratios are then 0.9 and 0.45, and powerRatio is 2.0, shown as positive
        // because it exceeds 1.
        val weight = max(buyerPower, sellerPower) * 1.1111112f
        val buyerBarRatio = buyerPower / weight
        val sellerBarRatio = sellerPower / weight
        val powerRatio = buyerPower / sellerPower
        // Each bar keeps at least 42dp and gets its ratio of the width left after that minimum.
        val minBarWidth = 42.dpToPx()

        try {
            // The bar widths need the card's measured width, so they are set just before drawing,
            // and a layout is requested to apply them.
            view.doOnPreDraw {
                val barSpace = view.width - minBarWidth
                view.findViewById<View>(R.id.buyerPowerBar).layoutParams.width = minBarWidth + (barSpace * buyerBarRatio).toInt()
                view.findViewById<View>(R.id.sellerPowerBar).layoutParams.width = minBarWidth + (barSpace * sellerBarRatio).toInt()
                view.requestLayout()
            }
        } catch (ignored: Exception) {}

        view.findViewById<TextView>(R.id.buyerPowerTextView).text = buyerPower.formatFloat()
        view.findViewById<TextView>(R.id.sellerPowerTextView).text = sellerPower.formatFloat()
        // Two decimals through String.format, which uses the default locale.
        view.findViewById<TextView>(R.id.powerRatioTextView).text = String.format("%.2f", powerRatio)
        // A ratio of exactly 1 counts as negative, since only values above 1.0 choose the positive
        // drawable and colour.
        view.findViewById<TextView>(R.id.powerRatioTextView).setBackgroundResource(
            if (powerRatio > 1.0f) R.drawable.shape_circle_positive_stroke else R.drawable.shape_circle_negative_stroke)
        view.findViewById<View>(R.id.powerGuideIndicator).setBackgroundColor(
            if (powerRatio > 1.0f) getFragmentColor(R.color.positiveColor) else getFragmentColor(R.color.negativeColor))

        return view
    }

    private fun bindLinkBoxItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_link_box_item)

        // While the list is in drag mode, the icon strip ignores touches so that it does not
        // compete with dragging.
        view.findViewById<CustomHorizontalScrollView>(R.id.horizontalScrollView).disableTouch =
            requireView().findViewById<DragListView>(R.id.dragListView).isDragEnabled()

        val horizontalScrollView = view.findViewById<CustomHorizontalScrollView>(R.id.horizontalScrollView)
        // After layout, the strip scrolls by its own width to its far end.
        horizontalScrollView.doOnLayout { it.scrollTo(it.width, 0) }

        view.findViewById<ImageView>(R.id.codalLinkImageView).setOnClickListener { openCodalLink(this, it) }
        view.findViewById<ImageView>(R.id.tradeHistoryImageView).setOnClickListener { openTradeHistory(this, it) }
        view.findViewById<ImageView>(R.id.notesImageView).setOnClickListener { openNotes(this, view, it) }
        view.findViewById<ImageView>(R.id.messagesImageView).setOnClickListener { openMessages(this, it) }
        view.findViewById<ImageView>(R.id.tseImageView).setOnClickListener { openTseLink(this, it) }
        view.findViewById<ImageView>(R.id.groupImageView).setOnClickListener { openInstrumentGroup(this, it) }

        // Tints the notes icon from the current note on every bind.
        updateNotesIcon(view, instrument.note)
        return view
    }

    /**
     * Opens the instrument's codal URL in the browser; requireContext throws if the fragment is
     * detached.
     */
    private fun openCodalLink(fragment: InstrumentDetailFragment, v: View) {
        Browser.openUrl(fragment.requireContext(), fragment.instrument.codalUrl)
    }

    private fun openNotes(fragment: InstrumentDetailFragment, root: View, v: View) {
        fragment.showNoteDialog(root)
    }

    private fun bindTradesDetailItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_trades_detail)
        // Unlike the power and segmentation cards, this card has no fallback to
        // instrument.tradeSummary, so a null summary shows the error text.
        val data = powerData

        if (data == null) {
            view.findViewById<LinearLayout>(R.id.dataView).visibility = View.GONE
            view.findViewById<TextView>(R.id.errorTextView).visibility = View.VISIBLE
            return view
        }
        view.findViewById<LinearLayout>(R.id.dataView).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.errorTextView).visibility = View.GONE

        // Each quantity shows its share of that side's total together with the other group. For
        // example, 300 individual and 100 corporate buys show 75% and 25%.
        DialogHelper.setTextSafely(view.findViewById(R.id.individualBuyQuantityTextView),
            "${NumberFormatter.formatLong(data.individualBuyQuantity)} (${calculatePercent(data.individualBuyQuantity, data.corporationBuyQuantity)}%)")
        DialogHelper.setTextSafely(view.findViewById(R.id.individualSellQuantityTextView),
            "${NumberFormatter.formatLong(data.individualSellQuantity)} (${calculatePercent(data.individualSellQuantity, data.corporationSellQuantity)}%)")
        DialogHelper.setTextSafely(view.findViewById(R.id.corporationBuyQuantityTextView),
            "${NumberFormatter.formatLong(data.corporationBuyQuantity)} (${calculatePercent(data.corporationBuyQuantity, data.individualBuyQuantity)}%)")
        DialogHelper.setTextSafely(view.findViewById(R.id.corporationSellQuantityTextView),
            "${NumberFormatter.formatLong(data.corporationSellQuantity)} (${calculatePercent(data.corporationSellQuantity, data.individualSellQuantity)}%)")

        // Totals add the individual and corporate counts for each side.
        DialogHelper.setLongText(view.findViewById(R.id.totalBuyCountTextView), data.individualBuyCount + data.corporationBuyCount)
        DialogHelper.setLongText(view.findViewById(R.id.totalSellCountTextView), data.individualSellCount + data.corporationSellCount)
        DialogHelper.setLongText(view.findViewById(R.id.individualBuyCountTextView), data.individualBuyCount)
        DialogHelper.setLongText(view.findViewById(R.id.individualSellCountTextView), data.individualSellCount)
        DialogHelper.setLongText(view.findViewById(R.id.corporationBuyCountTextView), data.corporationBuyCount)
        DialogHelper.setLongText(view.findViewById(R.id.corporationSellCountTextView), data.corporationSellCount)

        return view
    }

    private fun bindCandleItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_candle_item)

        // Every price label gets its value through setLongText. The middle label is the mean of
        // the two thresholds, truncated by Long division: 1000 and 1101 give 1050.
        mapOf(
            view.findViewById<TextView>(R.id.lowerPriceThresholdTextView) to instrument.lowerPriceThreshold,
            view.findViewById<TextView>(R.id.upperPriceThresholdTextView) to instrument.upperPriceThreshold,
            view.findViewById<TextView>(R.id.mediumTradePriceTextView) to ((instrument.lowerPriceThreshold + instrument.upperPriceThreshold) / 2),
            view.findViewById<LightTextView>(R.id.minPriceTextView) to instrument.lowestTradePrice,
            view.findViewById<LightTextView>(R.id.maxPriceTextView) to instrument.highestTradePrice,
            view.findViewById<LightTextView>(R.id.firstPriceTextView) to instrument.firstTradePrice,
            view.findViewById<LightTextView>(R.id.lastPriceTextView) to instrument.lastTradePrice
        ).forEach { (textView, price) ->
            DialogHelper.setLongText(textView, price)
        }

        // The candle body spans the first and last trade prices in ascending order.
        // directionPositive is true when the price did not fall, so equal prices count as
        // positive.
        val minPrice = min(instrument.firstTradePrice, instrument.lastTradePrice)
        val maxPrice = max(instrument.firstTradePrice, instrument.lastTradePrice)

        view.findViewById<CandleView>(R.id.candleView).directionPositive = instrument.lastTradePrice >= instrument.firstTradePrice
        view.findViewById<CandleView>(R.id.candleView).lowerThreshold = instrument.lowerPriceThreshold
        view.findViewById<CandleView>(R.id.candleView).upperThreshold = instrument.upperPriceThreshold
        view.findViewById<CandleView>(R.id.candleView).lowestPrice = instrument.lowestTradePrice
        view.findViewById<CandleView>(R.id.candleView).highestPrice = instrument.highestTradePrice
        view.findViewById<CandleView>(R.id.candleView).priceValue1 = minPrice
        view.findViewById<CandleView>(R.id.candleView).priceValue2 = maxPrice

        // Reapplies the stored guide state without a transition, since this runs during binding.
        setCandleGuide(view, guideEnabled, false)
        return view
    }

    @SuppressLint("SetTextI18n")
    private fun bindSegmentationItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_segmentation_item)
        // Same fallback as the power card; the percentages and bars below read powerData as
        // non-null.
        if (powerData == null) {
            powerData = instrument.tradeSummary
        }

        // Each pair compares individual and corporate quantities on the same side, so the two
        // percentages of a side add up to about 100.
        val individualSellPercent = calculatePercent(powerData!!.individualSellQuantity, powerData!!.corporationSellQuantity)
        val corporationSellPercent = calculatePercent(powerData!!.corporationSellQuantity, powerData!!.individualSellQuantity)
        val individualBuyPercent = calculatePercent(powerData!!.individualBuyQuantity, powerData!!.corporationBuyQuantity)
        val corporationBuyPercent = calculatePercent(powerData!!.corporationBuyQuantity, powerData!!.individualBuyQuantity)

        view.findViewById<TextView>(R.id.corporationBuyCountTextView).text = getString(R.string.count_is, powerData?.corporationBuyCount.formatLong())
        view.findViewById<TextView>(R.id.corporationSellCountTextView).text = getString(R.string.count_is, powerData?.corporationSellCount.formatLong())
        view.findViewById<TextView>(R.id.individualBuyCountTextView).text = getString(R.string.count_is, powerData?.individualBuyCount.formatLong())
        view.findViewById<TextView>(R.id.individualSellCountTextView).text = getString(R.string.count_is, powerData?.individualSellCount.formatLong())

        view.findViewById<TextView>(R.id.corporationSellQuantityTextView).text = "${formatNumber(powerData!!.corporationSellQuantity)} (${formatNumber(corporationSellPercent)}%)"
        view.findViewById<TextView>(R.id.individualSellQuantityTextView).text = "${formatNumber(powerData!!.individualSellQuantity)} (${formatNumber(individualSellPercent)}%)"
        view.findViewById<TextView>(R.id.corporationBuyQuantityTextView).text = "${formatNumber(powerData!!.corporationBuyQuantity)} (${formatNumber(corporationBuyPercent)}%)"
        view.findViewById<TextView>(R.id.individualBuyQuantityTextView).text = "${formatNumber(powerData!!.individualBuyQuantity)} (${formatNumber(individualBuyPercent)}%)"

        // Sell bar: the corporate share first in the negative colour, then the individual share in
        // the secondary red.
        fillQuantityBar(view.findViewById(R.id.sellQuantityLayout), R.color.negativeColor, powerData!!.corporationSellQuantity,
            R.color.lineChartSecondaryRed, powerData!!.individualSellQuantity)

        // Buy bar: the corporate share in green, then the individual share in the secondary green.
        fillQuantityBar(view.findViewById(R.id.buyQuantityLayout), R.color.lineChartGreen, powerData!!.corporationBuyQuantity,
            R.color.lineChartSecondaryGreen, powerData!!.individualBuyQuantity)

        return view
    }

    @SuppressLint("SetTextI18n")
    private fun bindAssetItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_asset_item)
        // Only an owned, tradable position for this isin fills the card. Otherwise the whole
        // background is hidden, and its texts and handlers keep whatever they held before.
        val asset = AssetRepository.findTradableAsset(instrument.isin)

        view.findViewById<LinearLayout>(R.id.backgroundLayout).visibility = if (asset == null) View.GONE else View.VISIBLE

        if (asset != null) {
            view.findViewById<ImageView>(R.id.moreButton).setOnClickListener { showAssetDetail(this, asset, it) }
            view.findViewById<TextView>(R.id.updateTimeTextView).text = "${getString(R.string.last_update)} ${AssetRepository.formatLastUpdated()}"

            val showSign = appSettings().isNumberSignShown()
            DialogHelper.setTextColoredByValue(view.findViewById(R.id.calculatedGainPercentTextView), "(${formatNumber(asset.gain, showSign)}%)", asset.gain)
            setVolumeText(view.findViewById(R.id.csdiOnTimeNumberOfSharesTextView), asset.csdiOnTimeNumberOfShares)
            // calculatedGain is converted to Long before formatting. The formatted text is then
            // read back and wrapped in parentheses.
            DialogHelper.setLongColored(view.findViewById(R.id.calculatedGainTextView), asset.calculatedGain.toLong(), false)
            view.findViewById<TextView>(R.id.calculatedGainTextView).text = "(${view.findViewById<TextView>(R.id.calculatedGainTextView).text})"
            DialogHelper.setLongText(view.findViewById(R.id.calculatedHeadLinePriceTextView), asset.calculatedHeadLinePrice.toLong(), false)

            // The countdown row starts hidden and is shown only when an update is scheduled
            // (nextUpdate is not -1) and at least one whole second remains. For example, 12,500
            // ahead gives 12 and shows 12", while 800 ahead gives 0 and the row stays hidden.
            view.findViewById<LinearLayout>(R.id.timeToUpdateView).visibility = View.GONE
            val secondsLeft = max(0L, Order.nextUpdate - DateUtils.currentMillis()) / 1000
            if (Order.nextUpdate != -1L && secondsLeft != 0L) {
                view.findViewById<LinearLayout>(R.id.timeToUpdateView).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.timeToNextUpdateTextView).text = "$secondsLeft\""
            }
        }

        return view
    }

    /**
     * Stores the note on the shared instrument object, so later binds and the note dialog see it.
     * It then tints the icon: an empty note gets the action colour, any other note the note
     * colour. The icon lookup is null-safe, so a root without the icon only updates the note.
     */
    private fun updateNotesIcon(root: View, note: String) {
        instrument.note = note
        val colorId = if (instrument.note.isEmpty()) R.color.actionIcon else R.color.notePresent
        root.findViewById<ImageView>(R.id.notesImageView)?.let {
            ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(ActivityProvider.getColor2(colorId)))
        }
    }

    /**
     * Opens the note editor filled with the current note and the cursor at its end. The root
     * passed on is the link box card, so a successful save can retint its icon.
     */
    private fun showNoteDialog(root: View) {
        val dialog = DialogHelper.showLayoutDialog(requireContext(), R.layout.dialog_note_input)
        // -1 and -2 are the MATCH_PARENT width and WRAP_CONTENT height.
        dialog.window?.setLayout(-1, -2)
        dialog.findViewById<EditText>(R.id.noteEditText).setText(instrument.note)
        dialog.findViewById<EditText>(R.id.noteEditText).setSelection(dialog.findViewById<EditText>(R.id.noteEditText).length())
        dialog.findViewById<TextView>(R.id.cancelButton).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.saveButton).setOnClickListener { v -> saveNote(dialog, this, root, v) }
    }

    /**
     * Both casts require the host activity to be an InstrumentPage.
     */
    private fun setupFromActivity() {
        instrument = (activity as InstrumentPage).instrument
        powerData = (activity as InstrumentPage).instrumentInfo
    }

    private fun getDepthStore(): TradingSettings = TradingSettings

    private fun appSettings(): AppSettings = AppSettings()

    /**
     * Reads getInstrumentSortDivider() entries from the indexed key. Each value is an item type
     * for bindItem, and their order is the card order.
     */
    private fun buildItemIdList(): ArrayList<Int> = ArrayList<Int>().apply {
        for (index in 0 until getDepthStore().getInstrumentSortDivider()) {
            add(getDepthStore().getIndexedInt("instrument_list_sort_v3.3.2", index))
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_table

    /**
     * Cancels any running task first so that only one task refreshes the list. The new task calls
     * refreshInstrument and is given 500 as its interval argument.
     */
    fun startRefreshTimer() {
        stopRefreshTimer()
        refreshTimer = RepeatingTask({ refreshInstrument(this) }, 500)
    }

    fun stopRefreshTimer() {
        // Cancels the task but keeps the object, so refreshTimer stays non-null and keeps its
        // timestamp.
        with(refreshTimer) { if (this != null) this.cancel() }
    }

    /**
     * The task stops with the page and is started again through onRefresh, which calls
     * setupDragList.
     */
    override fun onPause() {
        stopRefreshTimer()
        super.onPause()
    }

    /**
     * Adapter over item types. Each holder's LinearLayout contains one card, and the holder view's
     * id records the position that card was last built for.
     */
    private inner class InstrumentItemAdapter(list: ArrayList<Int>) : DragItemAdapter<Int, InstrumentItemAdapter.ItemViewHolder>() {

        init {
            setItemList(list)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): InstrumentItemAdapter.ItemViewHolder {
            // Each holder starts as an empty item container; its card is added in
            // onBindViewHolder.
            val view = ViewUtils.inflate(activity!!, R.layout.layout_instrument_item)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: InstrumentItemAdapter.ItemViewHolder, position: Int) {
            // A holder shown at a new position gets a newly inflated card that replaces its
            // children. A holder rebound at the same position reuses its card: the container is
            // passed as convertView, and lookups search inside it.
            if (position != holder.itemView.id) {
                holder.itemView.id = position

                // For an unknown type the method returns here, leaving the container unchanged and
                // skipping the base call.
                val itemView = bindItem(itemList[position]) ?: return
                (holder.itemView as LinearLayout).removeAllViews()
                (holder.itemView as LinearLayout).addView(itemView)
            } else {
                bindItem(itemList[position], holder.itemView)
            }

            // Every card except type 0 gets a stroke around its backgroundLayout, using a
            // different drawable while drag is enabled.
            if (itemList[position] > 0) {
                holder.itemView.findViewById<View>(R.id.backgroundLayout).setBackgroundResource(
                    if (requireView().findViewById<DragListView>(R.id.dragListView).isDragEnabled())
                        R.drawable.shape_round_negative_stroke else R.drawable.shape_round_stroke)
            }

            // Tapping the type 6 card toggles its guide; tapping the type 7 card toggles the
            // candle guide.
            if (itemList[position] == 6) {
                holder.itemView.setOnClickListener { onGuideClick(this@InstrumentDetailFragment, it) }
            }

            if (itemList[position] == 7) {
                holder.itemView.setOnClickListener { onCandleClick(this@InstrumentDetailFragment, it) }
            }

            // The base binding is called last, after the content is in place.
            super.onBindViewHolder(holder, position)
        }

        /**
         * The item type is the stable id, so each type should appear at most once in the stored
         * list.
         */
        override fun getUniqueItemId(position: Int): Long = itemList[position].toLong()

        inner class ItemViewHolder : DragItemAdapter.ViewHolder {
            // R.id.layout is the drag handle, and the true argument lets a long press start a
            // drag.
            constructor(view: View) : super(view, R.id.layout, true)
        }
    }

    /**
     * Returns the share of value in value plus base, rounded to two decimals. For example, 1 and 2
     * give 1 / 3 * 10000 = 3333.33, rounded to 3333, then divided to 33.33. A zero total returns 0
     * so the division never runs.
     */
    private fun calculatePercent(value: Long, base: Long): Double {
        val total = value + base
        if (total == 0L) {
            return 0.0
        }
        val result = (value.toDouble() / total.toDouble() * 10000.0).roundToInt().toDouble() / 100.0
        if (result.toFloat() == 0.0f) {
            return result.roundToInt().toDouble()
        }
        return result
    }

    /**
     * Creates a coloured block with wrap-content width, match-parent height and the given layout
     * weight, so blocks share the row in proportion to their weights.
     */
    private fun createBarView(colorId: Int, weight: Float): View {
        val layout = FrameLayout(requireContext())
        layout.setBackgroundColor(ActivityProvider.getColor2(colorId))
        layout.layoutParams = LinearLayout.LayoutParams(-2, -1, weight)
        return layout
    }

    /**
     * Replaces the row's blocks with two weighted blocks, each weighted by its percent of the
     * total. For example, 300 and 100 give weights 75 and 25.
     */
    private fun fillQuantityBar(layout: LinearLayout, firstColorId: Int, firstValue: Long, secondColorId: Int, secondValue: Long) {
        layout.removeAllViews()
        val total = (firstValue + secondValue).toDouble()
        layout.addView(createBarView(firstColorId, (firstValue.toDouble() * 100.0 / total).toFloat()))
        layout.addView(createBarView(secondColorId, (secondValue.toDouble() * 100.0 / total).toFloat()))
    }

    private fun bindChartItem(convertView: View?): View {
        val view = convertView ?: inflateView(R.layout.layout_instrument_table_item)

        view.findViewById<Button>(R.id.openInLandscapeButton)
            .setOnClickListener { openLineChartLandscape(this, it) }

        val lineChart = view.findViewById<LineChart>(R.id.lineChart)
        lineChart.setScaleEnabled(false)
        lineChart.setNoDataText(getString(R.string.no_chart_data_available))
        lineChart.setNoDataTextColor(ActivityProvider.getColor2(R.color.pageText))
        lineChart.setNoDataTextTypeface(ViewUtils.getTypeface(requireContext()))
        // Numbers the requests made from this card, so an older request finishing late does not
        // hide the progress bar or enable the tabs while a newer request runs.
        var chartLoadCounter = 0
        // Tab positions map to durations in reverse: position 0 is duration 4, position 3 is
        // duration 1, and the default position 1 is duration 3. A cached duration is drawn at
        // once; otherwise the tabs are disabled and the progress bar is shown while the chart is
        // requested.
        val loadChart = {
            selectedTabPosition = view.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
            val adjustedTabPosition = 4 - view.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
            if (chartCache[adjustedTabPosition - 1].isNotEmpty()) {
                loadChartData(view, adjustedTabPosition)
            } else {
                ViewUtils.setTabsEnabled(view.findViewById<TabLayout>(R.id.tabLayout), false)
                view.findViewById<ProgressBar>(R.id.progressLayout).visibility = View.VISIBLE
                val currentRequest = ++chartLoadCounter

                InstrumentChartRepository().getInstrumentChart(instrument.isin, adjustedTabPosition)
                    .addHandler(ErrorLogger("instrumentInfoFragment"))
                    .enableErrorToast()
                    .runOn(viewLifecycleOwner.lifecycleScope, requireActivity())
                    .onSuccess { chartItems ->
                        chartCache[adjustedTabPosition - 1].clear()
                        // A successful reply replaces the slot's contents and draws the chart. An
                        // empty reply leaves the slot empty, so the next selection requests it
                        // again.
                        chartCache[adjustedTabPosition - 1].addAll(chartItems)
                        loadChartData(view, adjustedTabPosition)
                    }
                    .onFinished {
                        // Only the latest request may restore the tabs
                        if (chartLoadCounter == currentRequest) {
                            view.findViewById<ProgressBar>(R.id.progressLayout).visibility = View.GONE
                            ViewUtils.setTabsEnabled(view.findViewById<TabLayout>(R.id.tabLayout), true)
                        }
                    }
            }
        }

        // Clearing first matters when the card is rebound; otherwise each bind would add another
        // listener, and one tab change would start several loads.
        view.findViewById<TabLayout>(R.id.tabLayout).clearOnTabSelectedListeners()
        view.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                loadChart()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // A fresh view selects the remembered tab. The selection fires the listener, and that
        // triggers the first load; a tab that is already selected is loaded directly.
        if (convertView == null) {
            if (view.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == selectedTabPosition) {
                loadChart()
            } else {
                view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(selectedTabPosition)?.select()
            }
        }

        // While dragging is enabled, the chart ignores touches and the tabs are disabled. This
        // runs on every bind so both follow the current drag state.
        lineChart.setTouchEnabled(!requireView().findViewById<DragListView>(R.id.dragListView).isDragEnabled())
        ViewUtils.setTabsEnabled(view.findViewById<TabLayout>(R.id.tabLayout), !requireView().findViewById<DragListView>(R.id.dragListView).isDragEnabled())

        return view
    }

    /**
     * Styles the axes and draws the entries as a filled line, without circles or value labels.
     */
    private fun setupChart(lineChart: LineChart, selectedTab: Int, noItemView: TextView, entries: ArrayList<Entry>) {
        lineChart.setScaleEnabled(false)
        lineChart.setBorderWidth(0.0f)
        val xAxis = lineChart.xAxis
        xAxis.textSize = 8.0f
        xAxis.gridColor = -7829368
        xAxis.textColor = ActivityProvider.getColor2(R.color.pageText)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Uses at most five x labels, fewer for short series, spaced evenly because the force flag
        // is set.
        xAxis.setLabelCount(if (chartTimestamps.size < 5) chartTimestamps.size else 5, true)
        xAxis.typeface = ViewUtils.getTypeface(requireContext())
        // Turns an x index back into a time through chartTimestamps. Duration 1 uses the alternate
        // date format and the other durations the normal one. An index outside the list gives an
        // empty label.
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                var formatted = ""
                try {
                    val timestamp = chartTimestamps[value.toInt()]
                    if (selectedTab != 1) {
                        formatted = PriceItem.formatDate(timestamp)
                    } else {
                        formatted = PriceItem.formatDateAlternate(timestamp)
                    }
                } catch (ignored: Exception) {
                }
                return formatted
            }
        }

        val yAxis = lineChart.axisLeft
        yAxis.gridColor = -7829368
        yAxis.zeroLineColor = -7829368
        yAxis.textColor = ActivityProvider.getColor2(R.color.pageText)
        yAxis.setLabelCount(3, true)
        yAxis.setDrawZeroLine(true)
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
        yAxis.typeface = ViewUtils.getTypeface(requireContext())
        yAxis.textSize = 8.0f

        lineChart.axisRight.setEnabled(false)
        lineChart.description.setEnabled(false)

        val dataSet = LineDataSet(entries, "")
        dataSet.lineWidth = 2.0f
        dataSet.circleRadius = 2.0f
        dataSet.setDrawFilled(true)
        dataSet.setDrawValues(false)
        dataSet.setDrawCircles(false)
        dataSet.color = ActivityProvider.getColor2(R.color.chartLine)
        dataSet.fillColor = ActivityProvider.getColor2(R.color.chartFill)

        lineChart.setData(LineData(dataSet))
        lineChart.setDrawMarkers(false)
        lineChart.getLegend().setEnabled(false)
        lineChart.getLegend().setTypeface(ViewUtils.getTypeface(requireContext()))
        lineChart.invalidate()
        // descriptionTextView is cleared here; the selection listener fills it with the time and
        // price of a touched point.
        noItemView.text = ""

        lineChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                val timestamp: Long = chartTimestamps[e!!.x.toInt()]
                val timeString = if (selectedTab != 1) {
                    PriceItem.formatDate(timestamp)
                } else {
                    PriceItem.formatDateAlternate(timestamp)
                }

                // The price is truncated to Int before formatting.
                val fullText = "${getString(R.string.dar)} $timeString ${getString(R.string.price)} ${NumberFormatter.formatInt(e.y.toInt())} ${getString(R.string.rial)}"
                noItemView.text = fullText
            }

            override fun onNothingSelected() {}
        })
    }

    /**
     * Rebuilds the entries and chartTimestamps from the cached slot for the duration. Each item's
     * position becomes its x, item.y its price and item.x its timestamp. An empty slot clears the
     * chart and the description, and any exception ends the method silently.
     */
    private fun loadChartData(view: View, duration: Int) {
        try {
            val priceList = chartCache[duration - 1]
            val chartEntries = ArrayList<Entry>()
            chartTimestamps.clear()

            priceList.forEachIndexed { index, priceItem ->
                chartEntries.add(Entry(index.toFloat(), priceItem.y.toFloat()))
                chartTimestamps.add(priceItem.x)
            }

            if (chartEntries.isNotEmpty()) {
                setupChart(view.findViewById<LineChart>(R.id.lineChart), duration, view.findViewById(R.id.descriptionTextView), chartEntries)
            } else {
                view.findViewById<TextView>(R.id.descriptionTextView).text = ""
                view.findViewById<LineChart>(R.id.lineChart).clear()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Animates the list change, then shows or hides the guide group inside the tapped card.
     */
    private fun onGuideClick(fragment: InstrumentDetailFragment, v: View) {
        TransitionManager.beginDelayedTransition(fragment.requireView().findViewById<DragListView>(R.id.dragListView))
        v.findViewById<Group>(R.id.guideGroup)?.toggleVisibility()
    }

    /**
     * Flips the candle view's own guide flag; taps on views without a candle do nothing.
     */
    private fun onCandleClick(fragment: InstrumentDetailFragment, v: View?) {
        if (v != null && v.findViewById<CandleView>(R.id.candleView) != null) {
            fragment.setCandleGuide(v, !v.findViewById<CandleView>(R.id.candleView).guideEnabled)
        }
    }

    /**
     * setupFromActivity must run first, because the adapter built in setupDragList binds cards
     * that read instrument and powerData.
     */
    override fun onRefresh() {
        setupFromActivity()
        setupDragList()
    }

    /**
     * Shows or hides the guide text. When enabled, the candle container expands to WRAP_CONTENT
     * (-2); when disabled, it returns to the fixed candleContainerHeight. Reassigning layoutParams
     * applies the new height, and notify set to false skips the animation.
     */
    private fun setCandleGuide(root: View, enabled: Boolean, notify: Boolean = true) {
        if (notify) {
            TransitionManager.beginDelayedTransition(requireView().findViewById<DragListView>(R.id.dragListView))
        }
        root.findViewById<LinearLayout>(R.id.guideTextLayout).setVisibilityState(enabled)
        root.findViewById<CandleView>(R.id.candleView).guideEnabled = enabled

        val containerHeight = if (enabled) -2 else resources.getDimensionPixelSize(R.dimen.candleContainerHeight)
        val containerParams = root.findViewById<RelativeLayout>(R.id.candleContainer).layoutParams
        containerParams.height = containerHeight
        root.findViewById<RelativeLayout>(R.id.candleContainer).layoutParams = containerParams

        guideEnabled = enabled
    }

    /**
     * Prices are formatted with the false flag of setLongText, while setVolumeText below uses its
     * default.
     */
    private fun setPriceText(textView: TextView, price: Long) {
        DialogHelper.setLongText(textView, price, false)
    }

    private fun setVolumeText(textView: TextView, volume: Long) {
        DialogHelper.setLongText(textView, volume)
    }

    /**
     * Builds a new adapter from the stored order on each call, with dragging off and vertical
     * scrolling on. It then starts the refresh task so the rebuilt list stays current.
     */
    private fun setupDragList() {
        val adapter = InstrumentItemAdapter(buildItemIdList())
        val dragListView = requireView().findViewById<DragListView>(R.id.dragListView)
        dragListView.setLayoutManager(LinearLayoutManager(activity))
        dragListView.setAdapter(adapter, false)
        dragListView.setDragEnabled(false)
        dragListView.setScrollingEnabled(true)
        dragListView.setCanDragHorizontally(false)
        dragListView.setDragListCallback(object : DragListView.DragListCallbackAdapter() {})
        startRefreshTimer()
    }
}
