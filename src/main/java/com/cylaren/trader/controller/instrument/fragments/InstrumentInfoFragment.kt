/*
 * Shows one instrument's details as a vertical list of cards, where each card kind is an integer
 * id taken in order from AssetSettings. onRefresh pulls the instrument and orders summary from the
 * host InstrumentPage, builds an InstrumentAdapter over the ids and starts an UpdateTimer. Each
 * tick re-reads the data and asks the adapter to rebind when something changed. bindItem sends
 * each id to a bind method that either inflates a fresh card or refills a reused one, reading the
 * shared fields instrument, ordersSummary, guideVisible, selectedTab and chartCache. Chart data is
 * loaded lazily per range tab and kept in chartCache, and onDestroy stops the timer.
 */
package com.cylaren.trader.controller.instrument.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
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
import com.cylaren.asatrader.R
import resources.ViewIds
import market.MainViewModel
import api.ChartLoader
import api.InstrumentLookup
import api.NoteService
import co.belnetro.helper.ui.fragment.BaseFragment.ArgsBuilder
import co.belnetro.helper.ui.view.LightTextView
import com.cylaren.trader.controller.asset.AssetDetailPage
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.dp
import com.cylaren.trader.controller.helper.extension.formatChange
import com.cylaren.trader.controller.helper.extension.formatCount
import com.cylaren.trader.controller.helper.extension.formatDecimal
import com.cylaren.trader.controller.helper.extension.formatFloat
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.formatPercent
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.makeIntent
import com.cylaren.trader.controller.helper.extension.resolveColor
import com.cylaren.trader.controller.helper.extension.setVisible
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.toggle
import com.cylaren.trader.controller.helper.view.CandleView
import com.cylaren.trader.controller.helper.view.CustomHorizontalScrollView
import com.cylaren.trader.controller.history.TradeHistoryPage
import com.cylaren.trader.controller.instrument.InstrumentGroupPage
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.instrument.LineChartPage
import com.cylaren.trader.controller.marketdepth.view.MarketDepthPage
import com.cylaren.trader.controller.message.MessagesPage
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.google.android.material.tabs.TabLayout
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import model.ChartPoint
import model.Instrument
import model.NoteParams
import model.OrdersSummary
import utils.ColorResolver
import utils.DateFormatter
import utils.DialogHelper
import utils.NumberUtils
import utils.ToastHelper
import ui.Fonts
import preferences.SelectionState
import network.AnalyticsEvent
import network.AssetRepository
import common.Analytics
import common.Formatter
import common.UpdateTimer
import trading.Order
import table.RowDecorator
import settings.AssetSettings
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

class InstrumentInfoFragment : ListFragment()
{
    /**
     * Set by loadFromActivity and replaced by refreshInstrument whenever the lookup finds a newer
     * object; every bind method reads it, so binding before onRefresh has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var instrument: Instrument
    /**
     * Taken from the host on refresh. When it is null, bindPowerItem and bindSegmentationItem fall
     * back to instrument.ordersSummary, while bindTradesDetail shows its error text instead.
     */
    private var ordersSummary: OrdersSummary? = null

    /**
     * Non-null from the first startRefresh on; refreshInstrument dereferences it with !! and uses
     * its lastUpdateTime as the mark for the last redraw.
     */
    private var updateTimer: UpdateTimer? = null
    /**
     * Kept here so that a candle card built again, or rebound after a list refresh, shows the
     * guide in the same state without animating.
     */
    private var guideVisible = false
    /**
     * Tab position last chosen in the chart card; restored only when that card is inflated anew.
     */
    private var selectedTab = 1
    /**
     * Times parallel to the current chart's entries: entry x is its list index, so the axis
     * formatter and the selection listener turn x back into an index here. fillChart clears it, so
     * it only ever matches the range drawn last.
     */
    private val chartLabels = ArrayList<Long>()
    /**
     * Four point lists indexed by selectedItem - 1, with selectedItem from 1 to 4. An empty slot
     * means not loaded; a load that returns an empty list leaves the slot empty, so the next
     * selection of that tab requests it again.
     */
    private var chartCache = arrayListOf(arrayListOf<ChartPoint>(), arrayListOf(), arrayListOf(), arrayListOf())

    override fun getLayoutId() = R.layout.fragment_table

    /**
     * Each call reloads the data, builds a new adapter and restarts the timer through setupList.
     */
    override fun onRefresh()
    {
        loadFromActivity()
        setupList()
    }

    /**
     * The timer is stopped before the base class tears the fragment down, so no tick is started by
     * this fragment's timer afterwards.
     */
    override fun onDestroy()
    {
        stopRefresh()
        super.onDestroy()
    }

    /**
     * A new SelectionState is built on each call, so isShortFormat is read at bind time.
     */
    private fun getPriceFormat() = SelectionState()

    fun getNumberFormat() = AssetSettings

    /**
     * Every price cell in this fragment goes through here, so they all pass the same false flag to
     * Formatter.setPrice.
     */
    private fun setPriceText(view: TextView, number: Long)
    {
        Formatter.setPrice(view, number, false)
    }

    private fun setQuantityText(view: TextView, number: Long)
    {
        Formatter.setNumber(view, number)
    }

    /**
     * The dialog opens prefilled with the current note. Save sends the text with the instrument's
     * isin; the passed view is the link-box card whose note icon gets recolored.
     */
    private fun showNoteDialog(view: View)
    {
        val dialog = DialogHelper.createDialog(requireContext(), R.layout.dialog_note_input)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content.
        dialog.window?.setLayout(-1, -2)
        dialog.findViewById<EditText>(ViewIds.noteEditText).setText(instrument.note)
        // Puts the cursor after the existing note text.
        dialog.findViewById<EditText>(ViewIds.noteEditText).setSelection(dialog.findViewById<EditText>(ViewIds.noteEditText).length())
        dialog.findViewById<TextView>(ViewIds.cancelButton).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(ViewIds.saveButton).setOnClickListener {
            val note = dialog.findViewById<EditText>(ViewIds.noteEditText).text.toString()
            NoteService()
                .saveNote(NoteParams(note, instrument.isin))
                .toRequest()
                .attach(viewLifecycleOwner.lifecycleScope, requireActivity())
                .track(AnalyticsEvent("instrumentInfoFragment"))
                .silent()
                .onSuccess {
                    // The result is a Boolean: only true recolors the icon and closes the dialog.
                    // False leaves the dialog open with the typed text.
                    if (it) {
                        updateNoteIcon(view, note)
                        dialog.dismiss()
                    }
                }
        }
    }

    /**
     * The old timer is stopped first, so calling onRefresh repeatedly does not leave earlier
     * timers ticking.
     */
    private fun startRefresh()
    {
        stopRefresh()
        // The callback runs refreshInstrument; 500 is passed as the timer's interval argument.
        updateTimer = UpdateTimer({ refreshInstrument() }, 500)
    }

    private fun stopRefresh() = updateTimer?.stop()

    /**
     * Runs on each timer tick: refresh the data, decide whether anything shown is newer than the
     * last redraw, and if so rebind every card.
     */
    private fun refreshInstrument()
    {
        // When the lookup finds nothing for this isin, the current instrument object is kept.
        InstrumentLookup.findByIsin(instrument.isin)?.let { newInstrument ->
            instrument = newInstrument
        }

        // The host must be an InstrumentPage; any other host fails this cast.
        ordersSummary = (hostActivity() as InstrumentPage).currentOrdersSummary()

        // Redraw only when some of the shown data changed since the last refresh
        if (Order.nextUpdateTime == -1L && instrument.updateTime <= updateTimer!!.lastUpdateTime &&
            AssetRepository.lastUpdateTime <= updateTimer!!.lastUpdateTime) {
            // This branch skips the redraw only when no order update is pending, the instrument
            // and asset data are not newer than the last redraw, and the summary is either absent
            // or not newer. Example: with lastUpdateTime 1000 and instrument.updateTime 1200 the
            // condition fails and the cards are redrawn. While Order.nextUpdateTime is not -1,
            // every tick redraws, which keeps the countdown in the asset card moving.
            val summary = ordersSummary ?: return
            if (summary.updateTime <= updateTimer!!.lastUpdateTime)
                return
        }

        // The mark is set before rebinding, so the next tick compares against this redraw.
        updateTimer!!.lastUpdateTime = DateFormatter.now()

        // notifyDataSetChanged makes onBindViewHolder refill every bound card in place. Without a
        // fragment view the chain yields null and nothing happens.
        view?.findViewById<DragListView>(ViewIds.dragListView)?.adapter?.notifyDataSetChanged()
    }

    /**
     * The note is also written into instrument, so the next dialog opens with it. An empty note
     * tints the icon actionIcon; any other note tints it notePresent.
     */
    private fun updateNoteIcon(view: View, note: String)
    {
        instrument.note = note
        val color = ColorResolver.getColor(if (instrument.note.isEmpty()) R.color.actionIcon else R.color.notePresent)
        view.findViewById<ImageView>(ViewIds.notesImageView)?.let { imageView ->
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color))
        }
    }

    /**
     * Returns minus as a percentage of minus + plus, rounded to two decimals. Example: minus 1 and
     * plus 2 give 1/3 * 10000 = 3333.33, which rounds to 3333 and becomes 33.33.
     */
    private fun calcPercent(minus: Long, plus: Long): Double
    {
        // A zero total returns 0.0 instead of dividing by zero.
        if (minus + plus == 0L)
            return 0.0

        // Percentage rounded to two decimals
        val percent = (minus.toDouble() / (minus + plus).toDouble() * 10000.0).roundToLong() / 100.0
        // A zero result, including negative zero, comes back as plain 0.0.
        return if (percent.toFloat() == 0f) percent.roundToLong().toDouble() else percent
    }

    /**
     * A plain colored block with WRAP_CONTENT width and MATCH_PARENT height; its weight sets its
     * share of the parent LinearLayout's free space.
     */
    private fun createColumn(color: Int, weight: Float) = FrameLayout(requireContext()).apply {
        setBackgroundColor(ColorResolver.getColor(color))
        layoutParams = LinearLayout.LayoutParams(-2, -1, weight)
    }

    /**
     * The list order is the on-screen card order, and each entry picks a card in bindItem.
     */
    private fun getItemIds(): ArrayList<Int>
    {
        val itemIds = ArrayList<Int>()
        for (index in 0 until getNumberFormat().itemCount)
            itemIds.add(getNumberFormat().getItem(index))
        return itemIds
    }

    /**
     * Rebuilds the bar from scratch with two columns weighted by their percent share. Example: 300
     * and 100 give weights 75 and 25, so the first column takes three quarters of the bar.
     */
    private fun fillBar(layout: LinearLayout, minusColor: Int, minusQuantity: Long, plusColor: Int, plusQuantity: Long)
    {
        layout.removeAllViews()
        layout.addView(createColumn(minusColor, (minusQuantity.toDouble() * 100.0 / (minusQuantity + plusQuantity).toDouble()).toFloat()))
        layout.addView(createColumn(plusColor, (plusQuantity.toDouble() * 100.0 / (minusQuantity + plusQuantity).toDouble()).toFloat()))
    }

    /**
     * Both values come from the host, which must be an InstrumentPage.
     */
    private fun loadFromActivity()
    {
        instrument = (hostActivity() as InstrumentPage).currentInstrument()
        ordersSummary = (hostActivity() as InstrumentPage).currentOrdersSummary()
    }

    /**
     * Builds a fresh adapter from the current card order on every refresh. Dragging is turned off
     * and the list scrolls vertically through a LinearLayoutManager.
     */
    private fun setupList()
    {
        val adapter = InstrumentAdapter(getItemIds())

        val dragListView = requireView().findViewById<DragListView>(ViewIds.dragListView)

        dragListView.setLayoutManager(LinearLayoutManager(hostActivity()))
        dragListView.j(adapter, false)
        dragListView.setDragEnabled(false)
        dragListView.setScrollingEnabled(true)
        dragListView.setCanDragHorizontally(false)
        dragListView.setDragListCallback(object : DragListView.DragListCallbackAdapter() {})

        // The timer starts only after the list has an adapter, because each tick rebinds through
        // it.
        startRefresh()
    }

    /**
     * Shows or hides the guide text, passes the same flag to the CandleView, and switches the
     * container between WRAP_CONTENT (so the guide fits) and the fixed candleContainerHeight. The
     * flag is stored in guideVisible for later binds.
     */
    fun setGuideVisible(view: View, visible: Boolean, animate: Boolean = true)
    {
        if (animate)
            // With animate, the size change in the card is animated across the whole list;
            // bindCandleItem passes false so rebinding does not animate.
            TransitionManager.beginDelayedTransition(requireView().findViewById<DragListView>(ViewIds.dragListView))

        view.findViewById<LinearLayout>(ViewIds.guideTextLayout).setVisible(visible)
        view.findViewById<CandleView>(ViewIds.candleView).setGuideEnabled(visible)

        val candleContainer = view.findViewById<RelativeLayout>(ViewIds.candleContainer)
        // The same params object is changed and assigned back below; assigning layoutParams makes
        // the view lay itself out again with the new height.
        val layoutParams = view.findViewById<RelativeLayout>(ViewIds.candleContainer).layoutParams

        if (visible)
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        else
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.candleContainerHeight)

        candleContainer.layoutParams = layoutParams
        guideVisible = visible
    }

    /**
     * Turns the cached points for one range into chart entries and redraws, or blanks the
     * description when the range has no points. Any exception inside is caught and ignored.
     */
    private fun fillChart(holder: View, selectedItem: Int)
    {
        try {
            // selectedItem runs from 1 to 4, so the cache index runs from 0 to 3.
            val chart = chartCache[selectedItem - 1]
            val entries = ArrayList<Entry>()
            chartLabels.clear()

            // Example: points (t1, 100) and (t2, 105) become entries (0, 100) and (1, 105), with
            // chartLabels holding [t1, t2].
            chart.forEachIndexed { index, chartPoint ->
                entries.add(Entry(index.toFloat(), chartPoint.price.toFloat()))
                chartLabels.add(chartPoint.time)
            }

            // drawChart runs only with at least one entry; otherwise the chart view is handed g()
            // and the description is emptied.
            if (entries.isNotEmpty()) {
                val lineChart = holder.findViewById<LineChart>(ViewIds.lineChart)
                val descriptionTextView = holder.findViewById<TextView>(ViewIds.descriptionTextView)
                drawChart(lineChart, selectedItem, descriptionTextView, entries)
            }
            else {
                holder.findViewById<TextView>(ViewIds.descriptionTextView).text = ""
                holder.findViewById<LineChart>(ViewIds.lineChart).g()
            }
        }
        catch (e: Exception) {}
    }

    /**
     * Styles the axes, legend and line, attaches the data, and installs a listener that writes the
     * selected point into descriptionTextView.
     */
    private fun drawChart(lineChart: LineChart, selectedItem: Int, descriptionTextView: TextView, entries: ArrayList<Entry>)
    {
        //Main
        lineChart.setScaleEnabled(false)
        lineChart.setBorderWidth(0f)

        //X Axis
        val xAxis = lineChart.getXAxis()
        xAxis.i(8f)
        xAxis.L(Color.GRAY)
        xAxis.h(ColorResolver.getColor(R.color.pageText))
        xAxis.V(j7.i_2.a_2.BOTTOM)
        // Asks for at most five x-axis labels, and fewer when the chart has fewer than five
        // points.
        xAxis.N(if (chartLabels.size < 5) chartLabels.size else 5, true)
        xAxis.j(Fonts.regular(requireContext()))
        // The axis value is an entry index into chartLabels. Range 1 is the shortest, so it shows
        // times while the others show dates, and an index outside chartLabels gives an empty
        // label.
        xAxis.Q(
                object : l7.f_2() {
                    override fun d(value: Float): String {
                        return try {
                            val labelValue = chartLabels[value.toInt()]
                            if (selectedItem == 1)
                                ChartPoint.formatTime(labelValue)
                            else
                                ChartPoint.formatDate(labelValue)
                        }
                        catch (e: Exception) {
                            ""
                        }
                    }
                }
        )

        //Y Axis
        val leftYAxis = lineChart.getAxisLeft()
        leftYAxis.L(Color.GRAY)
        leftYAxis.h0(Color.GRAY)
        leftYAxis.h(ColorResolver.getColor(R.color.pageText))
        // Three labels are requested on the left axis; the right axis and the description are
        // turned off below.
        leftYAxis.N(3, true)
        leftYAxis.I(true)
        leftYAxis.g0(j7.j_2.b_2.OUTSIDE_CHART)
        leftYAxis.j(Fonts.regular(requireContext()))
        leftYAxis.i(8f)

        lineChart.getAxisRight().g(false)
        lineChart.getDescription().g(false)

        //Data
        val dataSet = k7.j_2(entries, "")
        dataSet.V0(2f)
        dataSet.W0(2f)
        dataSet.T0(true)
        dataSet.I0(false)
        dataSet.X0(false)
        dataSet.G0(ColorResolver.getColor(R.color.chartLine))
        dataSet.U0(ColorResolver.getColor(R.color.chartFill))

        val lineData = k7.i_2(dataSet)
        // The chart's data is replaced here, so switching tabs redraws from the new range only.
        lineChart.setData(lineData)
        lineChart.setDrawMarkers(false)

        //Legend
        lineChart.getLegend().g(false)
        val legend = lineChart.getLegend()
        legend.j(Fonts.regular(requireContext()))

        lineChart.invalidate()

        //Selection
        descriptionTextView.text = ""
        // On selection the description shows the dar string, the point's time or date (chosen by
        // range as on the axis), the price string, an integer read from the entry, and the rial
        // string. The entry is dereferenced with !!.
        lineChart.setOnChartValueSelectedListener(
                object : p7.d_2 {
                    override fun a(e: Entry?, h: m7.c_2?) {
                        val labelData = chartLabels[e!!.f().toInt()]
                        val dateTime = if (selectedItem == 1)
                            ChartPoint.formatTime(labelData)
                        else
                            ChartPoint.formatDate(labelData)

                        descriptionTextView.text = getString(R.string.dar) + " " + dateTime + " " +
                                getString(R.string.price) + " " + NumberUtils.formatInt(e.c().toInt()) + " " +
                                getString(R.string.rial)
                    }

                    override fun b() {}
                }
        )
    }

    /**
     * Maps a card id from 0 to 11 to its bind method; any other id returns null, which the adapter
     * treats as nothing to attach. A null view means inflate a new card, and a non-null view means
     * refill that card in place.
     */
    fun bindItem(item: Int, view: View? = null): View? = when (item) {
        0 -> bindNameItem(view)
        1 -> bindPriceItem(view)
        2 -> bindOrderItem(view)
        3 -> bindSegmentItem(view)
        4 -> bindAssetItem(view)
        5 -> bindBidAskItem(view)
        6 -> bindPowerItem(view)
        7 -> bindCandleItem(view)
        8 -> bindSegmentationItem(view)
        9 -> bindTableItem(view)
        10 -> bindLinkBoxItem(view)
        11 -> bindTradesDetail(view)
        else -> null
    }

    private fun bindNameItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_name_item)
        layout.findViewById<TextView>(ViewIds.nameTextView).text = instrument.name
        return layout
    }

    /**
     * Uses bidAskLevels[0] for the bid and ask prices, so it needs at least one level. Depending
     * on InstrumentPage.isLastPriceSelected, either the last price or the final price and its
     * title are set in bold.
     */
    private fun bindPriceItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_price_item)

        val settings = getPriceFormat()
        setPriceText(layout.findViewById<LightTextView>(ViewIds.buyTextView), instrument.bidAskLevels[0].bidPrice)
        setPriceText(layout.findViewById<LightTextView>(ViewIds.sellTextView), instrument.bidAskLevels[0].askPrice)

        setPriceText(layout.findViewById<LightTextView>(ViewIds.lastPriceTextView), instrument.lastPrice)
        // Builds text such as "(2.5% 120)" from the percent and the change, colored through
        // Formatter.setColoredText with lastPricePercent.
        Formatter.setColoredText(layout.findViewById<TextView>(R.id.lastPricePercentTextView),
                "(" + instrument.lastPricePercent.formatPercent(settings.isShortFormat) + "% " +
                instrument.lastPriceChange.formatChange(settings.isShortFormat) + ")", instrument.lastPricePercent)

        setPriceText(layout.findViewById<TextView>(ViewIds.upperPriceThresholdTextView), instrument.upperPriceThreshold)
        setPriceText(layout.findViewById<TextView>(ViewIds.lowerPriceThresholdTextView), instrument.lowerPriceThreshold)

        setPriceText(layout.findViewById<LightTextView>(ViewIds.finalPriceTextView), instrument.finalPrice)
        Formatter.setColoredText(layout.findViewById<TextView>(R.id.finalPricePercentTextView),
                "(" + instrument.finalPricePercent.formatPercent(settings.isShortFormat) + "% " +
                instrument.finalPriceChange.formatChange(settings.isShortFormat) + ")", instrument.finalPricePercent)

        if (InstrumentPage.isLastPriceSelected()) {
            layout.findViewById<LightTextView>(ViewIds.lastPriceTextView).typeface = Fonts.bold(requireContext())
            layout.findViewById<TextView>(ViewIds.lastPriceTitleTextView).typeface = Fonts.bold(requireContext())
        }
        else {
            layout.findViewById<LightTextView>(ViewIds.finalPriceTextView).typeface = Fonts.bold(requireContext())
            layout.findViewById<TextView>(ViewIds.finalPriceTitleTextView).typeface = Fonts.bold(requireContext())
        }
        return layout
    }

    private fun bindSegmentItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_segment_item)
        setPriceText(layout.findViewById<LightTextView>(ViewIds.firstPriceTextView), instrument.firstPrice)
        setPriceText(layout.findViewById<LightTextView>(ViewIds.yesterdayPriceTextView), instrument.yesterdayPrice)
        return layout
    }

    /**
     * Compares average quantity per trader for individual buyers and sellers. If any of the four
     * inputs is zero, only the no-data text is shown.
     */
    @SuppressLint("SetTextI18n")
    private fun bindPowerItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_power_item)

        // Falls back to the instrument's own summary when the host had none; the code below
        // assumes the fallback is non-null.
        if (ordersSummary == null)
            ordersSummary = instrument.ordersSummary

        if (ordersSummary!!.individualBuyQuantity != 0L && ordersSummary!!.individualBuyCount != 0L &&
            ordersSummary!!.individualSellQuantity != 0L && ordersSummary!!.individualSellCount != 0L) {
            val buyPower = ordersSummary!!.individualBuyQuantity.toFloat() / ordersSummary!!.individualBuyCount
            val sellPower = ordersSummary!!.individualSellQuantity.toFloat() / ordersSummary!!.individualSellCount
            // Example: buy 10000 over 50 traders gives 200 and sell 6000 over 60 gives 100.
            // maxPower is then about 222.2, so buyRatio is 0.9 and sellRatio 0.45. Since 1.1111112
            // is about 10/9, the larger bar fills 90 percent of its half.
            val maxPower = max(buyPower, sellPower) * 1.1111112f
            val buyRatio = buyPower / maxPower
            val sellRatio = sellPower / maxPower
            val powerRatio = buyPower / sellPower
            // Width kept free for the ratio circle between the two bars.
            val maxWidth = dp(42)
            try {
                // Bar widths need the card's measured width, so they are set just before drawing
                // and then a new layout is requested. Example: a 500px card with 40px reserved
                // leaves 230px per half, giving bars of 207px and 103px at the ratios above.
                layout.doOnPreDraw {
                    // Both bars share the width left beside the ratio circle
                    val halfWidth = (layout.width - maxWidth) / 2f
                    layout.findViewById<View>(ViewIds.buyerPowerTextView).layoutParams.width = (halfWidth * buyRatio).toInt()
                    layout.findViewById<View>(ViewIds.sellerPowerTextView).layoutParams.width = (halfWidth * sellRatio).toInt()
                    layout.requestLayout()
                }
            }
            catch (e: Exception) {}

            layout.findViewById<TextView>(ViewIds.buyerPowerTextView).text = buyPower.formatFloat()
            layout.findViewById<TextView>(ViewIds.sellerPowerTextView).text = sellPower.formatFloat()

            layout.findViewById<TextView>(ViewIds.powerRatioTextView).apply {
                text = "%.2f".format(powerRatio)
                // Only a ratio above 1 gets the positive style; exactly 1.00 uses the negative
                // one.
                setBackgroundResource(if (powerRatio > 1f) R.drawable.shape_circle_positive_stroke else R.drawable.shape_circle_negative_stroke)
            }
            layout.findViewById<View>(ViewIds.powerGuideIndicator).setBackgroundColor(if (powerRatio > 1f) resolveColor(R.color.positiveColor) else resolveColor(R.color.negativeColor))
            layout.findViewById<TextView>(ViewIds.noDataTextView).hide()
            layout.findViewById<Group>(ViewIds.powerBarGroup).show()
            return layout
        }

        layout.findViewById<TextView>(ViewIds.noDataTextView).show()
        layout.findViewById<Group>(ViewIds.powerBarGroup).hide()
        return layout
    }

    /**
     * Splits each side's quantity between individual and corporation traders, showing counts,
     * quantities with percent shares, and a two-color bar per side.
     */
    @SuppressLint("SetTextI18n")
    private fun bindSegmentationItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_segmentation_item)

        if (ordersSummary == null)
            ordersSummary = instrument.ordersSummary

        // calcPercent is called twice per side with the arguments swapped, so each pair of shares
        // sums to about 100.
        val individualSellQuantity = ordersSummary!!.individualSellQuantity
        val individualSellPercent = calcPercent(individualSellQuantity, ordersSummary!!.corporationSellQuantity)
        val corporationSellQuantity = ordersSummary!!.corporationSellQuantity
        val corporationSellPercent = calcPercent(corporationSellQuantity, ordersSummary!!.individualSellQuantity)

        val individualBuyQuantity = ordersSummary!!.individualBuyQuantity
        val individualBuyPercent = calcPercent(individualBuyQuantity, ordersSummary!!.corporationBuyQuantity)
        val corporationBuyQuantity = ordersSummary!!.corporationBuyQuantity
        val corporationBuyPercent = calcPercent(corporationBuyQuantity, ordersSummary!!.individualBuyQuantity)

        // formatCount is called on a nullable count, reached through a safe call.
        layout.findViewById<TextView>(ViewIds.corporationBuyCountTextView).text = getString(R.string.count_is, ordersSummary?.corporationBuyCount.formatCount())
        layout.findViewById<TextView>(ViewIds.corporationSellCountTextView).text = getString(R.string.count_is, ordersSummary?.corporationSellCount.formatCount())

        layout.findViewById<TextView>(ViewIds.individualBuyCountTextView).text = getString(R.string.count_is, ordersSummary?.individualBuyCount.formatCount())
        layout.findViewById<TextView>(ViewIds.individualSellCountTextView).text = getString(R.string.count_is, ordersSummary?.individualSellCount.formatCount())

        layout.findViewById<TextView>(ViewIds.corporationSellQuantityTextView).text = ordersSummary!!.corporationSellQuantity.formatNumber() + " (" + corporationSellPercent.formatDecimal() + "%)"
        layout.findViewById<TextView>(ViewIds.individualSellQuantityTextView).text = ordersSummary!!.individualSellQuantity.formatNumber() + " (" + individualSellPercent.formatDecimal() + "%)"

        layout.findViewById<TextView>(ViewIds.corporationBuyQuantityTextView).text = ordersSummary!!.corporationBuyQuantity.formatNumber() + " (" + corporationBuyPercent.formatDecimal() + "%)"
        layout.findViewById<TextView>(ViewIds.individualBuyQuantityTextView).text = ordersSummary!!.individualBuyQuantity.formatNumber() + " (" + individualBuyPercent.formatDecimal() + "%)"

        // Example: corporation sell 300 and individual sell 100 show 75% and 25% and weight the
        // bar 75 to 25 in negativeColor and lineChartSecondaryRed.
        fillBar(layout.findViewById<LinearLayout>(ViewIds.sellQuantityLayout), R.color.negativeColor, ordersSummary!!.corporationSellQuantity,
                R.color.lineChartSecondaryRed, ordersSummary!!.individualSellQuantity)

        fillBar(layout.findViewById<LinearLayout>(ViewIds.buyQuantityLayout), R.color.lineChartGreen, ordersSummary!!.corporationBuyQuantity,
                R.color.lineChartSecondaryGreen, ordersSummary!!.individualBuyQuantity)
        return layout
    }

    /**
     * Unlike the power and segmentation cards, this one has no fallback to the instrument's
     * summary: a null ordersSummary shows only the error text.
     */
    private fun bindTradesDetail(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_trades_detail)

        // The run block returns from bindTradesDetail itself, after flipping the card to its error
        // state.
        val summary = ordersSummary ?: run {
            layout.findViewById<LinearLayout>(ViewIds.dataView).visibility = View.GONE
            layout.findViewById<TextView>(ViewIds.errorTextView).visibility = View.VISIBLE
            return layout
        }
        layout.findViewById<LinearLayout>(ViewIds.dataView).visibility = View.VISIBLE
        layout.findViewById<TextView>(ViewIds.errorTextView).visibility = View.GONE

        // The percent is appended as a raw Double, so one third prints as "33.33%".
        Formatter.setValue(layout.findViewById<TextView>(ViewIds.individualBuyQuantityTextView), NumberUtils.formatLong(summary.individualBuyQuantity)+" ("+calcPercent(summary.individualBuyQuantity,summary.corporationBuyQuantity)+"%)")
        Formatter.setValue(layout.findViewById<TextView>(ViewIds.individualSellQuantityTextView), NumberUtils.formatLong(summary.individualSellQuantity)+" ("+calcPercent(summary.individualSellQuantity,summary.corporationSellQuantity)+"%)")
        Formatter.setValue(layout.findViewById<TextView>(ViewIds.corporationBuyQuantityTextView), NumberUtils.formatLong(summary.corporationBuyQuantity)+" ("+calcPercent(summary.corporationBuyQuantity,summary.individualBuyQuantity)+"%)")
        Formatter.setValue(layout.findViewById<TextView>(ViewIds.corporationSellQuantityTextView), NumberUtils.formatLong(summary.corporationSellQuantity)+" ("+calcPercent(summary.corporationSellQuantity,summary.individualSellQuantity)+"%)")

        // Totals are individual plus corporation counts for each side.
        Formatter.setNumber(layout.findViewById<LightTextView>(ViewIds.totalBuyCountTextView), summary.individualBuyCount + summary.corporationBuyCount)
        Formatter.setNumber(layout.findViewById<LightTextView>(ViewIds.totalSellCountTextView), summary.individualSellCount + summary.corporationSellCount)
        Formatter.setNumber(layout.findViewById<TextView>(ViewIds.individualBuyCountTextView), summary.individualBuyCount)
        Formatter.setNumber(layout.findViewById<TextView>(ViewIds.individualSellCountTextView), summary.individualSellCount)
        Formatter.setNumber(layout.findViewById<TextView>(ViewIds.corporationBuyCountTextView), summary.corporationBuyCount)
        Formatter.setNumber(layout.findViewById<TextView>(ViewIds.corporationSellCountTextView), summary.corporationSellCount)

        return layout
    }

    /**
     * Shows holding details from AssetRepository for this isin and a countdown to the next order
     * update. With no details the background layout is hidden and nothing else is filled.
     */
    @SuppressLint("SetTextI18n")
    private fun bindAssetItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_asset_item)
        // Looked up again on every bind, so a rebind from a timer tick picks up new repository
        // data.
        val instrumentDetails = AssetRepository.findDetails(instrument.isin)

        layout.findViewById<LinearLayout>(ViewIds.backgroundLayout).visibility = if (instrumentDetails != null) View.VISIBLE else View.GONE

        if (instrumentDetails == null)
            return layout

        layout.findViewById<ImageView>(ViewIds.moreButton).setOnClickListener {
            Analytics.logEvent("info_button_clicked", "source", "instrument_detail")
            // Opens AssetDetailPage with the isin and openType 1.
            startActivityWithBundle(AssetDetailPage::class.java, ArgsBuilder().putString("isin", instrumentDetails.isin).putInt("openType", 1))
        }

        layout.findViewById<TextView>(ViewIds.updateTimeTextView).text = getString(R.string.last_update) + " " + AssetRepository.lastUpdateText
        Formatter.setColoredText(layout.findViewById<TextView>(ViewIds.calculatedGainPercentTextView), "(" + instrumentDetails.gainPercent.formatPercent(getPriceFormat().isShortFormat) + "%)", instrumentDetails.gainPercent)
        setQuantityText(layout.findViewById<TextView>(ViewIds.csdiOnTimeNumberOfSharesTextView), instrumentDetails.csdiShareCount)
        // The colored number is written first and then wrapped in parentheses by setting the
        // view's current text again.
        Formatter.setColoredNumber(layout.findViewById<TextView>(ViewIds.calculatedGainTextView), instrumentDetails.calculatedGain.toLong(), false)
        layout.findViewById<TextView>(ViewIds.calculatedGainTextView).setText("(" + layout.findViewById<TextView>(ViewIds.calculatedGainTextView).text + ")")
        Formatter.setPrice(layout.findViewById<TextView>(ViewIds.calculatedHeadLinePriceTextView), instrumentDetails.headlinePrice.toLong(), false)

        // Reset on every bind because a reused card may still show the countdown from an earlier
        // bind.
        layout.findViewById<LinearLayout>(ViewIds.timeToUpdateView).visibility = View.GONE

        // Time left is clamped at zero and divided by 1000. Example: nextUpdateTime 4500 above now
        // gives 4, shown as 4".
        val remainingTime = max(0L, Order.nextUpdateTime - DateFormatter.now()) / 1000
        // Shown only when an update is pending and at least one whole unit remains.
        if (Order.nextUpdateTime != -1L && remainingTime != 0L)
        {
            layout.findViewById<LinearLayout>(ViewIds.timeToUpdateView).visibility = View.VISIBLE
            layout.findViewById<TextView>(ViewIds.timeToNextUpdateTextView).text = "$remainingTime\""
        }

        return layout
    }

    /**
     * Fills one row per bid/ask level and grays out prices that lie outside the instrument's price
     * thresholds.
     */
    private fun bindBidAskItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_bid_ask_item)
        // The market depth button appears only when MainViewModel allows it, and opens
        // MarketDepthPage with the isin and yesterday's price.
        layout.findViewById<TextView>(ViewIds.marketDepthButton).setVisible(MainViewModel.isMarketDepthEnabled())
        layout.findViewById<TextView>(ViewIds.marketDepthButton).setOnClickListener {
            val intent = Intent(requireActivity(), MarketDepthPage::class.java)
            startActivity(intent.putExtra("isin", instrument.isin).putExtra("price", instrument.yesterdayPrice))
        }

        // Removes or inflates rows until their number equals the level count, keeping existing
        // rows so a rebind does not inflate everything again.
        fun LinearLayout.adjustSize() {
            while (childCount > instrument.bidAskLevels.size)
                removeViewAt(childCount - 1)
            while (childCount < instrument.bidAskLevels.size)
                addView(inflateView(R.layout.layout_bid_ask_item))
        }
        val linearLayout = layout.findViewById<LinearLayout>(ViewIds.mainLayout)
        linearLayout.adjustSize()

        instrument.bidAskLevels.forEachIndexed {index, bidAskLevel ->
            val row = linearLayout.getChildAt(index)

            // Stripes alternate rows, counting from the last one. Example: 5 levels stripe indexes
            // 1 and 3; 4 levels stripe 0 and 2.
            if (index % 2 == instrument.bidAskLevels.size % 2)
                row.setBackgroundColor(ColorResolver.getColor(R.color.secondaryTableRow))

            Formatter.setNumber(row.findViewById<LightTextView>(ViewIds.askNumberTextView), bidAskLevel.askCount)
            setQuantityText(row.findViewById<LightTextView>(ViewIds.askQuantityTextView), bidAskLevel.askQuantity)
            setPriceText(row.findViewById<LightTextView>(ViewIds.askPriceTextView), bidAskLevel.askPrice)

            // A price counts as inside when it lies within the lower and upper thresholds, both
            // ends included; any other price uses tableOutboundText.
            val askColor = if (bidAskLevel.askPrice >= instrument.lowerPriceThreshold && bidAskLevel.askPrice <= instrument.upperPriceThreshold)
                R.color.pageText
            else
                R.color.tableOutboundText

            row.findViewById<LightTextView>(ViewIds.askNumberTextView).setTextColor(ColorResolver.getColor(askColor))
            row.findViewById<LightTextView>(ViewIds.askQuantityTextView).setTextColor(ColorResolver.getColor(askColor))
            row.findViewById<LightTextView>(ViewIds.askPriceTextView).setTextColor(ColorResolver.getColor(askColor))

            setPriceText(row.findViewById<LightTextView>(ViewIds.bidPriceTextView), bidAskLevel.bidPrice)
            setQuantityText(row.findViewById<LightTextView>(ViewIds.bidQuantityTextView), bidAskLevel.bidQuantity)
            setPriceText(row.findViewById<LightTextView>(ViewIds.bidNumberTextView), bidAskLevel.bidCount)

            val bidColor = if (bidAskLevel.bidPrice >= instrument.lowerPriceThreshold && bidAskLevel.bidPrice <= instrument.upperPriceThreshold)
                R.color.pageText
            else
                R.color.tableOutboundText

            row.findViewById<LightTextView>(ViewIds.bidNumberTextView).setTextColor(ColorResolver.getColor(bidColor))
            row.findViewById<LightTextView>(ViewIds.bidQuantityTextView).setTextColor(ColorResolver.getColor(bidColor))
            row.findViewById<LightTextView>(ViewIds.bidPriceTextView).setTextColor(ColorResolver.getColor(bidColor))


            // Runs last, after this method has set the row's texts and colors.
            RowDecorator.decorate(row, index, instrument)
        }
        return layout
    }

    /**
     * Fills the threshold, min, max, first and last price labels and feeds the same values to the
     * CandleView.
     */
    private fun bindCandleItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_candle_item)

        // The middle label is the integer mean of the two thresholds. Example: 1000 and 1101 give
        // 1050.
        val highlightedLabels = mapOf(
                layout.findViewById<TextView>(ViewIds.lowerPriceThresholdTextView) to instrument.lowerPriceThreshold,
                layout.findViewById<TextView>(ViewIds.upperPriceThresholdTextView) to instrument.upperPriceThreshold,
                layout.findViewById<TextView>(ViewIds.mediumTradePriceTextView) to (instrument.lowerPriceThreshold + instrument.upperPriceThreshold) / 2,
                layout.findViewById<LightTextView>(ViewIds.minPriceTextView) to instrument.minPrice,
                layout.findViewById<LightTextView>(ViewIds.maxPriceTextView) to instrument.maxPrice,
                layout.findViewById<LightTextView>(ViewIds.firstPriceTextView) to instrument.firstPrice,
                layout.findViewById<LightTextView>(ViewIds.lastPriceTextView) to instrument.lastPrice)

        highlightedLabels.forEach { (view, value) -> Formatter.setNumber(view, value) }

        // The candle body runs from the lower to the higher of the first and last price, whichever
        // came first.
        val priceValue1 = min(instrument.firstPrice, instrument.lastPrice)
        val priceValue2 = max(instrument.firstPrice, instrument.lastPrice)

        // The direction counts as positive when the last price is at least the first price.
        layout.findViewById<CandleView>(ViewIds.candleView).setDirectionPositive(instrument.lastPrice >= instrument.firstPrice)
        layout.findViewById<CandleView>(ViewIds.candleView).setLowerThreshold(instrument.lowerPriceThreshold)
        layout.findViewById<CandleView>(ViewIds.candleView).setUpperThreshold(instrument.upperPriceThreshold)
        layout.findViewById<CandleView>(ViewIds.candleView).setLowestPrice(instrument.minPrice)
        layout.findViewById<CandleView>(ViewIds.candleView).setHighestPrice(instrument.maxPrice)
        layout.findViewById<CandleView>(ViewIds.candleView).setPriceValue1(priceValue1)
        layout.findViewById<CandleView>(ViewIds.candleView).setPriceValue2(priceValue2)

        // Reapplies the stored guide state without animation so a reused card matches it.
        setGuideVisible(layout, guideVisible, animate = false)

        return layout
    }

    /**
     * Builds the chart card: the landscape button opens LineChartPage with the isin, and the tabs
     * choose which range to show from chartCache or load.
     */
    private fun bindTableItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_table_item)

        // The click handler is set again on each bind and replaces the previous one.
        layout.findViewById<Button>(ViewIds.openInLandscapeButton).setOnClickListener {
            val bundle = bundleOf(Pair("isin", instrument.isin))
            val intent = requireContext().makeIntent(LineChartPage::class.java, bundle)
            startActivity(intent)
        }

        val lineChart = layout.findViewById<LineChart>(ViewIds.lineChart)
        lineChart.setScaleEnabled(false)
        lineChart.setNoDataText(getString(R.string.no_chart_data_available))
        lineChart.setNoDataTextColor(ColorResolver.getColor(R.color.pageText))
        lineChart.setNoDataTextTypeface(Fonts.regular(requireContext()))

        // Identifies the latest chart request
        var retry = 0

        // Tab positions 0 to 3 map to selectedItem 4 to 1. A cached range is drawn at once;
        // otherwise the tabs are disabled, the progress bar is shown and the range is loaded.
        val function = {
            selectedTab = layout.findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition
            // Tabs are ordered from the longest chart duration to the shortest
            val selectedItem = 4 - layout.findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition

            if (chartCache[selectedItem - 1].isNotEmpty())
                fillChart(layout, selectedItem)
            else {
                Fonts.disable(layout.findViewById<TabLayout>(ViewIds.tabLayout))
                layout.findViewById<ProgressBar>(ViewIds.progressLayout).visibility = View.VISIBLE
                // Each load captures its own number; retry is local to this bind, so numbers only
                // compare loads started from the same closure.
                val requestId = ++retry
                ChartLoader()
                        .load(instrument.isin, selectedItem)
                        .attach(viewLifecycleOwner.lifecycleScope, requireActivity())
                        .track(AnalyticsEvent("instrumentInfoFragment"))
                        .silent()
                        .onSuccess {
                            // The result is stored in the slot for the range this request asked
                            // for and drawn for that range.
                            chartCache[selectedItem - 1] = it
                            fillChart(layout, selectedItem)
                        }
                        .onComplete {
                            // Only the latest load hides the progress bar and enables the tabs
                            // again, so an earlier load finishing late does not unlock the tabs
                            // while a newer one is running.
                            if (requestId == retry)
                            {
                                layout.findViewById<ProgressBar>(ViewIds.progressLayout).visibility = View.GONE
                                Fonts.setEnabled(layout.findViewById<TabLayout>(ViewIds.tabLayout), true)
                            }
                        }
            }
        }

        // A reused card would otherwise keep listeners from earlier binds, each calling its own
        // old closure.
        layout.findViewById<TabLayout>(ViewIds.tabLayout).clearOnTabSelectedListeners()
        layout.findViewById<TabLayout>(ViewIds.tabLayout).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    function()
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })

        // The stored tab is selected only on first inflation, which fires the listener and loads
        // the initial range; a tab that is already selected is loaded directly.
        if(view == null)
            if (layout.findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition == selectedTab) function()
            else layout.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(selectedTab)?.select()

        val dragListView = requireView().findViewById<DragListView>(ViewIds.dragListView)
        lineChart.setTouchEnabled(dragListView.h() == false)
        Fonts.setEnabled(layout.findViewById<TabLayout>(ViewIds.tabLayout), dragListView.h() == false)
        return layout
    }

    /**
     * Wires the link icons: the two URL icons show a toast, and the others open trade history, the
     * note dialog, messages or the instrument's group. It also scrolls the strip to its right end
     * once laid out.
     */
    private fun bindLinkBoxItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_link_box_item)
        layout.findViewById<CustomHorizontalScrollView>(ViewIds.horizontalScrollView).setDisableTouch(requireView().findViewById<DragListView>(ViewIds.dragListView).h())

        // Scroll to the rightmost position
        layout.findViewById<CustomHorizontalScrollView>(ViewIds.horizontalScrollView).doOnLayout {
            it.scrollTo(it.width, 0)
        }

        // Shows the URL in a toast rather than opening it.
        layout.findViewById<ImageView>(ViewIds.codalLinkImageView).setOnClickListener {
            ToastHelper.show(requireContext(), instrument.codalUrl)
        }

        layout.findViewById<ImageView>(ViewIds.tradeHistoryImageView).setOnClickListener {
            startActivityWithBundle(TradeHistoryPage::class.java, ArgsBuilder().putString("isin", instrument.isin))
        }

        layout.findViewById<ImageView>(ViewIds.notesImageView).setOnClickListener {
            showNoteDialog(layout)
        }

        layout.findViewById<ImageView>(ViewIds.messagesImageView).setOnClickListener {
            Analytics.logEvent("messages_page_opened", "source", "instrument_detail")
            startActivityWithBundle(MessagesPage::class.java, ArgsBuilder().putString("searchText", instrument.symbol).putBoolean("keepSearch", true))
        }

        layout.findViewById<ImageView>(ViewIds.tseImageView).setOnClickListener {
            context?.let { ToastHelper.show(it, instrument.tseUrl) }
        }

        // Looks the instrument up again for its sector fields; if the lookup or the host is
        // missing the tap does nothing. The group page is started for a result with request code
        // 3.
        layout.findViewById<ImageView>(ViewIds.groupImageView).setOnClickListener {
            val codeType = InstrumentLookup.findByIsin(instrument.isin) ?: return@setOnClickListener
            val activity = hostActivity() ?: return@setOnClickListener
            activity.startActivityForResult(activity.makeIntent(InstrumentGroupPage::class.java, bundleOf(
                    Pair("isin", codeType.isin),
                    Pair("sectorId", codeType.sectorId),
                    Pair("sectorTitle", codeType.sectorTitle))), 3)
        }

        // Tints the note icon from the current note on each bind.
        updateNoteIcon(layout, instrument.note)

        return layout
    }

    /**
     * Fills trade statistics, state, last trade time and market type.
     */
    private fun bindOrderItem(view: View?): View
    {
        val layout = view ?: inflateView(R.layout.layout_instrument_order_item)
        Formatter.setNumber(layout.findViewById<LightTextView>(ViewIds.tradeNumberTextView), instrument.tradeNumber)
        Formatter.setNumber(layout.findViewById<LightTextView>(ViewIds.baseQuantityTextView), instrument.baseQuantity)
        Formatter.setNumber(layout.findViewById<LightTextView>(ViewIds.tradesValueTextView), instrument.tradesValue)
        Formatter.setValue(layout.findViewById<LightTextView>(ViewIds.instrumentStateTextView), instrument.state)
        Formatter.setNumber(layout.findViewById<LightTextView>(ViewIds.tradesQuantityTextView), instrument.tradesQuantity)

        // When DateFormatter.format yields an empty string, the raw lastTradeTime is shown
        // instead.
        if (DateFormatter.format(instrument.lastTradeTime).isEmpty())
            Formatter.setValue(layout.findViewById<LightTextView>(ViewIds.lastTradeTimeTextView), instrument.lastTradeTime)
        else
            Formatter.setValue(layout.findViewById<LightTextView>(ViewIds.lastTradeTimeTextView), DateFormatter.format(instrument.lastTradeTime))

        Formatter.setValue(layout.findViewById<LightTextView>(ViewIds.marketTypeTextView), instrument.getMarketType(requireContext()))

        return layout
    }

    companion object

    /**
     * Holds card ids as its items; each holder is a wrapper LinearLayout whose single child is the
     * card built by bindItem.
     */
    inner class InstrumentAdapter(itemIds: ArrayList<Int>): DragItemAdapter<Int, InstrumentAdapter.InstrumentViewHolder>()
    {
        /**
         * The list passed in becomes the adapter's items, so card order follows getItemIds.
         */
        init {
            setItemList(itemIds)
        }

        inner class InstrumentViewHolder(itemView: View): DragItemAdapter.ViewHolder(itemView, R.id.layout, true)

        /**
         * Each holder starts as an empty layout_instrument_item wrapper; the card content is added
         * on first bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, size: Int): InstrumentViewHolder
        {
            val view = Fonts.inflate(hostActivity()!!, R.layout.layout_instrument_item)
            return InstrumentViewHolder(view)
        }

        /**
         * The holder's view id records the position it was last built for. A new position rebuilds
         * the card inside the wrapper; the same position, as after a timer tick, refills the
         * existing card by passing the wrapper, which the bind methods search with findViewById.
         * Example: first bind at position 2 inflates and sets id 2, and the next refresh at
         * position 2 only refills.
         */
        override fun onBindViewHolder(holder: InstrumentViewHolder, size: Int)
        {
            // The id is set before bindItem, so a null result still marks the position as handled
            // and the wrapper stays empty.
            if (size != holder.itemView.id) {
                holder.itemView.id = size
                val layout = bindItem(mItemList[size]) ?: return
                val itemLayout = holder.itemView as LinearLayout
                itemLayout.removeAllViews()
                itemLayout.addView(layout)
            }
            else
                bindItem(mItemList[size], holder.itemView)

            // Every card except the name card (id 0) gets a stroke background, chosen from the
            // list's h() result.
            if (mItemList[size] > 0)
                holder.itemView.findViewById<View>(R.id.backgroundLayout).setBackgroundResource(
                        if (requireView().findViewById<DragListView>(ViewIds.dragListView).h())
                            R.drawable.shape_round_negative_stroke
                        else
                            R.drawable.shape_round_stroke)

            // Tapping the power card (id 6) shows or hides its guide group with a list-wide
            // transition.
            if (mItemList[size] == 6)
                holder.itemView.setOnClickListener { view ->
                    val groupList = view.findViewById<Group>(ViewIds.guideGroup)
                    TransitionManager.beginDelayedTransition(requireView().findViewById<DragListView>(ViewIds.dragListView))
                    groupList?.toggle()
                }

            // Tapping the candle card (id 7) calls setGuideVisible on the whole card, which also
            // updates guideVisible for later binds.
            if (mItemList[size] == 7)
                holder.itemView.setOnClickListener { view ->
                    if (view != null && view.findViewById<CandleView>(ViewIds.candleView) != null)
                        setGuideVisible(view, !view.findViewById<CandleView>(ViewIds.candleView).n())
                }

            // The base class binding runs after the card content is in place.
            super.onBindViewHolder(holder, size)
        }

        /**
         * Returns the card id at this position as a Long, so two positions holding the same card
         * id return the same value.
         */
        override fun f(position: Int) = mItemList[position]!!.toLong()
    }
}
