package com.cylaren.trader.controller.marketdepth.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.icon
import app.marketwatch.MarketTesting.server
import backend.MarketRoutes
import backend.State
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatLong
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import testing.AppTesting
import testing.AppTesting.waitFor
import java.util.Locale

/** The market depth as the instrument's details open it (isin, yesterday's price): the order book table, the bar and line charts. */
@RunWith(AppTestRunner::class)
class MarketDepthPageTest {
    private val fold get() = server.state.instrument("IRO1FOLD0001")!!

    private fun start() = Robolectric.buildActivity(MarketDepthPage::class.java,
        MarketTesting.signedIn(MarketDepthPage::class.java, "isin" to fold.isin, "price" to fold.previous)).setup()

    private fun open(): MarketDepthPage = start().get()

    private fun prices(page: MarketDepthPage, list: Int): List<String> {
        val view = page.findViewById<RecyclerView>(list) ?: return listOf()
        MarketTesting.layout(page.window.decorView, height = 5_000)
        return (0 until view.childCount).map { view.getChildAt(it).findViewById<TextView>(R.id.priceTextView).text.toString() }
    }

    private fun price(p: Long) = "%,d".format(Locale.US, p)

    @Test
    fun theBookIsListedAndARefreshShowsANewLevel() {
        val page = open()
        waitFor("the book") { prices(page, R.id.bidList).size == 5 }
        assertEquals((1..5).map { price(fold.price - MarketRoutes.TICK * it) }, prices(page, R.id.bidList))
        assertEquals((0..4).map { price(fold.price + MarketRoutes.TICK * it) }, prices(page, R.id.askList))
        // Each level is one line: its count, volume and price side by side.
        val row = page.findViewById<RecyclerView>(R.id.bidList).getChildAt(0)
        assertEquals(1, listOf(R.id.priceTextView, R.id.quantityTextView, R.id.numberTextView).map { row.findViewById<View>(it).top }.distinct().size)

        // The customer's buy order far under the market stands in the book after a refresh; one at the best bid adds to the
        // first level, so the running count that the second level's tooltip tells grows with it.
        val low = fold.price - 10 * MarketRoutes.TICK
        server.state.orders.add(State.Order(server.state.nextNumber(), fold, 1, low, 500, 0, 1, null, null, server.state.now()))
        server.state.orders.add(State.Order(server.state.nextNumber(), fold, 1, fold.price - MarketRoutes.TICK, 500, 0, 1, null, null, server.state.now()))
        icon(page, R.drawable.icon_refresh_white).performClick()
        waitFor("the new level") { prices(page, R.id.bidList).lastOrNull() == price(low) }
        page.findViewById<RecyclerView>(R.id.bidList).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.numberTextView).performClick()
        val count = (1..2).sumOf { MarketRoutes.level(server.state, fold, 1, fold.price - MarketRoutes.TICK * it).second }
        assertEquals(page.getString(R.string.number_tool_tip, count.formatLong()), page.findViewById<TextView>(R.id.tooltipTextView).text.toString())

        // A second refresh within the base data's interval loads nothing, and the page is free at once.
        icon(page, R.drawable.icon_refresh_white).performClick()
        assertNull(AppTesting.dialog())
    }

    @Test
    fun theChartsDrawTheBook() {
        val page = open()
        val tabs = page.findViewById<TabLayout>(R.id.tabLayout)
        tabs.getTabAt(0)!!.select()
        waitFor("the bar chart") { page.findViewById<BarChart>(R.id.barChartView)?.data != null }
        tabs.getTabAt(1)!!.select()
        waitFor("the line chart") { page.findViewById<LineChart>(R.id.lineChartView)?.data != null }
    }

    @Test
    fun theChartIsDrawnAgainWhenThePageIsRecreated() {
        val controller = start()
        controller.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        waitFor("the bar chart") { controller.get().findViewById<BarChart>(R.id.barChartView)?.data != null }
        // As on turning the device: the pages come back from the saved state.
        controller.recreate()
        waitFor("the bar chart again") { controller.get().findViewById<BarChart>(R.id.barChartView)?.data != null }
    }
}
