/*
 * Shows an instrument's price history as a line chart, with tabs for four durations. onCreate
 * needs an "isin" extra. initTabs then sets up the empty chart, attaches a tab listener and
 * selects tab 1, which runs loadSelectedTab. That function maps the tab position to a duration
 * from 1 to 4 and uses chartCache if that duration is filled. Otherwise it disables the tabs,
 * shows the progress bar and requests the chart from InstrumentChartRepository, caching the
 * result. showDuration turns the cached PriceItems into chart entries and fills timestamps in
 * parallel. renderChart reads those timestamps for x-axis labels and for the text shown when a
 * point is selected.
 */
package com.cylaren.trader.controller.instrument

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import activity.BaseActivity

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.google.android.material.tabs.TabLayout

import app.media.ActivityProvider
import app.media.NumberFormatter

import app.data.instrument.InstrumentChartRepository

import app.data.repository.ErrorLogger

import app.dto.PriceItem

import util.ViewUtils

import app.context.ViewIds

import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

class LineChartPage : BaseActivity() {
    private lateinit var isin: String
    /**
     * One list per duration, at index duration - 1. An empty list counts as not loaded, so a
     * duration whose request returned no points is requested again the next time its tab is
     * chosen.
     */
    private var chartCache = arrayListOf<ArrayList<PriceItem>>(ArrayList(), ArrayList(), ArrayList(), ArrayList())
    /**
     * timestamps[i] is the time of chart entry i. It is refilled on every showDuration, so the
     * axis formatter and the selection listener always read the duration shown last.
     */
    private val timestamps = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_chart)
        if (!readIsinArgument()) {
            finish()
            return
        }
        initData()
    }

    private fun readIsinArgument(): Boolean = try {
        isin = intent.extras!!.getString("isin")!!
        true
    } catch (e: Exception) {
        false
    }

    private fun initData() {
        setActionBarTitle("")
        initTabs()
    }

    private fun initTabs() {
        findViewById<LineChart>(ViewIds.lineChart).apply {
            setScaleEnabled(false)
            setNoDataText(getString(R.string.no_chart_data_available))
            setNoDataTextColor(ActivityProvider.getColor2(R.color.pageText))
            setNoDataTextTypeface(ViewUtils.getTypeface(this@LineChartPage))
        }

        // Counts requests issued so far; each request's onFinished compares it with its own id.
        var requestId = 0
        fun loadSelectedTab() {
            // Tabs are ordered from the longest duration to the shortest
            val selectedTabPosition = 4 - findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition
            // Position 0 gives duration 4 and position 3 gives duration 1; the default tab 1 gives
            // duration 3, read from chartCache[2].
            if (chartCache[selectedTabPosition - 1].isNotEmpty()) {
                showDuration(selectedTabPosition)
                return
            }

            // The tabs stay disabled and the progress bar stays visible until onFinished for this
            // request runs.
            ViewUtils.disable(findViewById<TabLayout>(ViewIds.tabLayout))
            findViewById<ProgressBar>(ViewIds.progressLayout).visibility = View.VISIBLE
            // Incremented before the request starts. If a newer request starts first, this
            // request's onFinished sees a different requestId and leaves the loading state alone.
            val currentRequestId = ++requestId
            InstrumentChartRepository().getInstrumentChart(isin, selectedTabPosition)
                .addHandler(ErrorLogger("instrumentInfoFragment"))
                .runOn(lifecycleScope, this)
                .onSuccess { chartData ->
                    chartCache[selectedTabPosition - 1] = chartData
                    showDuration(selectedTabPosition)
                }.onFinished {
                    // A newer request owns the loading state
                    if (requestId != currentRequestId) return@onFinished
                    findViewById<TabLayout>(ViewIds.tabLayout)?.let { ViewUtils.enable(it) }
                    findViewById<ProgressBar>(ViewIds.progressLayout).hide()
                }
        }

        findViewById<TabLayout>(ViewIds.tabLayout).apply {
            // Removes earlier listeners so that repeated calls to initTabs do not stack listeners.
            clearOnTabSelectedListeners()
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) = loadSelectedTab()
                // A reselect also loads, so tapping the current tab again re-renders it from the
                // cache or retries it when its list is empty.
                override fun onTabReselected(tab: TabLayout.Tab?) = loadSelectedTab()
                override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
            })
            // Whether tab 1 was already selected or not, one of the two callbacks above runs. So
            // this always loads duration 3 as the first chart.
            getTabAt(1)?.select()
        }
    }

    private fun showDuration(selectedDuration: Int) {
        try {
            val chartData = chartCache[selectedDuration - 1]
            val entries = ArrayList<Entry>()
            timestamps.clear()
            // The x value is the list index, not the time, so points are evenly spaced. For
            // example, items with x 1000, 5000 and 6000 become entries at 0, 1 and 2, with
            // timestamps [1000, 5000, 6000].
            chartData.forEachIndexed { index, item ->
                entries.add(Entry(index.toFloat(), item.y.toFloat()))
                timestamps.add(item.x)
            }
            // With no entries, the description is emptied and the chart is cleared, so the chart
            // shows its no-data text.
            if (entries.isNotEmpty()) {
                renderChart(findViewById(ViewIds.lineChart), selectedDuration, findViewById(ViewIds.descriptionTextView), entries)
            } else {
                findViewById<TextView>(ViewIds.descriptionTextView).setText("")
                findViewById<LineChart>(ViewIds.lineChart).clear()
            }
        } catch (_: Exception) {
        }
    }

    private fun renderChart(
        chart: LineChart,
        selectedDuration: Int,
        descriptionTextView: TextView,
        entries: ArrayList<Entry>
    ) {
        chart.setScaleEnabled(false)
        chart.setBorderWidth(0F)

        chart.xAxis.apply {
            setTextSize(8F)
            setGridColor(Color.GRAY)
            setTextColor(ActivityProvider.getColor2(R.color.pageText))
            setPosition(XAxis.XAxisPosition.BOTTOM)
            // Forces min(size, 5) labels; for example, 3 points give 3 labels and 20 points give
            // 5.
            setLabelCount(if (timestamps.size < 5) timestamps.size else 5, true)
            setTypeface(ViewUtils.getTypeface(this@LineChartPage))
            setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String = try {
                    // The axis value is truncated to an index into timestamps. A position outside
                    // the list throws and is labelled with an empty string.
                    val timestamp = timestamps[value.toInt()]
                    // Duration 1 uses formatDate; every other duration uses formatDateAlternate.
                    if (selectedDuration == 1) PriceItem.formatDate(timestamp) else PriceItem.formatDateAlternate(timestamp)
                } catch (_: Exception) {
                    ""
                }
            })
        }

        chart.axisLeft.apply {
            setGridColor(Color.GRAY)
            setZeroLineColor(Color.GRAY)
            setTextColor(ActivityProvider.getColor2(R.color.pageText))
            setLabelCount(3, true)
            setDrawZeroLine(true)
            setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
            setTypeface(ViewUtils.getTypeface(this@LineChartPage))
            setTextSize(8F)
        }
        chart.axisRight.setEnabled(false)
        chart.description.setEnabled(false)
        val dataset = LineDataSet(entries, "").apply {
            setLineWidth(2F)
            setCircleRadius(2F)
            setDrawFilled(true)
            setDrawValues(false)
            setDrawCircles(false)
            setColor(ActivityProvider.getColor2(R.color.chartLine))
            setFillColor(ActivityProvider.getColor2(R.color.chartFill))
        }
        val data = LineData(dataset)
        chart.data = data
        chart.setDrawMarkers(false)
        chart.legend.setEnabled(false)
        chart.legend.setTypeface(ViewUtils.getTypeface(this))
        chart.invalidate()
        // Cleared on every render; it is filled again only when the user selects a point.
        descriptionTextView.text = ""
        chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                // e.x is the index set in showDuration, so it maps straight back to that point's
                // timestamp.
                val timestamp = timestamps[e!!.x.toInt()]
                val dar = if (selectedDuration == 1) PriceItem.formatDate(timestamp) else PriceItem.formatDateAlternate(timestamp)
                // The price is truncated to an Int before formatting and is placed between the
                // localized labels.
                val info = "${getString(R.string.dar)} $dar ${getString(R.string.price)} ${NumberFormatter.formatInt(e.y.toInt())} ${getString(R.string.rial)}"
                descriptionTextView.text = info
            }

            override fun onNothingSelected() = Unit
        })
    }
}
