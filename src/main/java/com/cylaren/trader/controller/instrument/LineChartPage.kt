package com.cylaren.trader.controller.instrument

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.s_2

import base.BaseActivity

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.google.android.material.tabs.TabLayout

import common.ColorProvider
import app.media.NumberFormatter

import app.data.instrument.InstrumentChartRepository

import app.data.repository.ErrorLogger

import app.dto.PriceItem

import util.ViewUtils

import views.ViewIds

import w9.i_2
import w9.j_2

import y9.f_2

class LineChartPage : BaseActivity() {
    private lateinit var isin: String
    /**
     * One cache slot per duration 1..4, stored at index duration - 1; an empty slot means not
     * loaded yet.
     */
    private var chartCache = arrayListOf<ArrayList<PriceItem>>(ArrayList(), ArrayList(), ArrayList(), ArrayList())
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
        setPageTitle("")
        initTabs()
    }

    private fun initTabs() {
        findViewById<LineChart>(ViewIds.lineChart).apply {
            setScaleEnabled(false)
            setNoDataText(getString(R.string.no_chart_data_available))
            setNoDataTextColor(ColorProvider.getColor(R.color.pageText))
            setNoDataTextTypeface(ViewUtils.getTypeface(this@LineChartPage))
        }

        var requestId = 0
        fun loadSelectedTab() {
            // Tabs are ordered from the longest duration to the shortest
            val selectedTabPosition = 4 - findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition
            // A cached slot is shown without a network call; an empty result is never cached, so
            // it is fetched again on each selection.
            if (chartCache[selectedTabPosition - 1].isNotEmpty()) {
                showDuration(selectedTabPosition)
                return
            }

            ViewUtils.disableView(findViewById<TabLayout>(ViewIds.tabLayout))
            findViewById<ProgressBar>(ViewIds.progressLayout).visibility = View.VISIBLE
            // Each fetch gets a fresh id so a slower older response cannot re-enable tabs or hide
            // the spinner while a newer one is loading.
            val currentRequestId = ++requestId
            InstrumentChartRepository().getStockChartData(isin, selectedTabPosition)
                .bindLifecycle(s_2.a(this), this)
                .withErrorHandler(ErrorLogger("instrumentInfoFragment"))
                .start()
                .onSuccess { chartData ->
                    chartCache[selectedTabPosition - 1] = chartData
                    showDuration(selectedTabPosition)
                }.onComplete {
                    // A newer request owns the loading state
                    if (requestId != currentRequestId) return@onComplete
                    findViewById<TabLayout>(ViewIds.tabLayout)?.let { ViewUtils.enableView(it) }
                    findViewById<ProgressBar>(ViewIds.progressLayout).hide()
                }
        }

        findViewById<TabLayout>(ViewIds.tabLayout).apply {
            o()
            d(object : TabLayout.d_2 {
                // Selection and reselection both load the tab, so reselecting a tab retries an
                // empty one.
                override fun a(tab: TabLayout.g_2?) = loadSelectedTab()
                override fun b(tab: TabLayout.g_2?) = loadSelectedTab()
                override fun c(tab: TabLayout.g_2?) = Unit
            })
            // Selecting tab 1 fires the listener added above and loads duration 3 on first open.
            y(1)?.l()
        }
    }

    private fun showDuration(selectedDuration: Int) {
        try {
            val chartData = chartCache[selectedDuration - 1]
            val entries = ArrayList<Entry>()
            timestamps.clear()
            chartData.forEachIndexed { index, item ->
                entries.add(Entry(index.toFloat(), item.y))
                timestamps.add(item.x)
            }
            if (entries.isNotEmpty()) {
                renderChart(findViewById(ViewIds.lineChart), selectedDuration, findViewById(ViewIds.descriptionTextView), entries)
            } else {
                findViewById<TextView>(ViewIds.descriptionTextView).setText("")
                findViewById<LineChart>(ViewIds.lineChart).g()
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
            i(8F)
            L(Color.GRAY)
            h(ColorProvider.getColor(R.color.pageText))
            V(i_2.a_2.BOTTOM)
            // At most 5 labels, fewer when there are fewer points, so no label falls on a missing
            // index.
            N(if (timestamps.size < 5) timestamps.size else 5, true)
            j(ViewUtils.getTypeface(this@LineChartPage))
            Q(object : f_2() {
                // An index outside timestamps gives an empty label instead of throwing.
                override fun d(value: Float): String = try {
                    val timestamp = timestamps[value.toInt()]
                    // Duration 1 is the shortest range and shows times of day; the rest show
                    // dates.
                    if (selectedDuration == 1) PriceItem.formatTime(timestamp) else PriceItem.formatDate(timestamp)
                } catch (_: Exception) {
                    ""
                }
            })
        }

        chart.axisLeft.apply {
            L(Color.GRAY)
            h0(Color.GRAY)
            h(ColorProvider.getColor(R.color.pageText))
            N(3, true)
            I(true)
            g0(j_2.b_2.OUTSIDE_CHART)
            j(ViewUtils.getTypeface(this@LineChartPage))
            i(8F)
        }
        chart.axisRight.g(false)
        chart.description.g(false)
        val dataset = x9.j_2(entries, "").apply {
            V0(2F)
            W0(2F)
            T0(true)
            I0(false)
            X0(false)
            G0(ColorProvider.getColor(R.color.chartLine))
            U0(ColorProvider.getColor(R.color.chartFill))
        }
        val data = x9.i_2(dataset)
        chart.data = data
        chart.setDrawMarkers(false)
        chart.legend.g(false)
        chart.legend.j(ViewUtils.getTypeface(this))
        chart.invalidate()
        descriptionTextView.text = ""
        chart.setOnChartValueSelectedListener(object : ca.d_2 {
            override fun a(e: Entry?, h: z9.c_2?) {
                // Reads timestamps as last filled by showDuration, which matches the chart's
                // current entries.
                val timestamp = timestamps[e!!.x.toInt()]
                val dar = if (selectedDuration == 1) PriceItem.formatTime(timestamp) else PriceItem.formatDate(timestamp)
                val info = "${getString(R.string.dar)} $dar ${getString(R.string.price)} ${NumberFormatter.formatInt(e.y.toInt())} ${getString(R.string.rial)}"
                descriptionTextView.text = info
            }

            override fun b() = Unit
        })
    }
}
