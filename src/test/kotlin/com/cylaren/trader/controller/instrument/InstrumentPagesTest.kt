/*
 * Opens the pages reached from the instrument page, each started with an intent from
 * MarketTesting.signedIn for the FOLD instrument. The group test adds a second instrument to
 * FOLD's sector and opens the group grid from the detail tab, expecting a result. It taps the
 * added cell, then checks that the instrument page closes and a new one opens on the instrument
 * picked. The line chart test adds one trade and expects two points. The technical chart test
 * checks the loaded URL carries the isin and one of the server's tokens.
 */
package com.cylaren.trader.controller.instrument

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.instrument.detail.InstrumentDetailFragment
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.server
import backend.State
import com.cylaren.asatrader.R
import com.github.mikephil.charting.charts.LineChart
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.waitFor

/** The pages the instrument page opens: the group grid, the line chart and the full-screen technical chart. */
@RunWith(AppTestRunner::class)
class InstrumentPagesTest {
    /**
     * A getter, so each use looks the instrument up again in the current server state; the test
     * fails if it is missing.
     */
    private val fold get() = server.state.instrument("IRO1FOLD0001")!!

    @Test
    fun theGroupGridOpensAnotherInstrumentOfTheSector() {
        // Shares FOLD's sector id and title, so the group grid shows both instruments.
        server.state.instruments.add(State.Instrument("IRO1FKHZ0001", 4, "فولاد خوزستان", "فخوز", fold.sectorId, fold.sectorTitle, 4_100))
        val page = Robolectric.buildActivity(InstrumentPage::class.java,
            MarketTesting.signedIn(InstrumentPage::class.java, "isin" to fold.isin, "openType" to 1)).setup().get()
        waitFor("the details tab") { page.supportFragmentManager.fragments.any { it is InstrumentDetailFragment && it.view != null } }
        val list = page.supportFragmentManager.fragments.filterIsInstance<InstrumentDetailFragment>().single()
            .requireView().findViewById<DragListView>(R.id.dragListView).recyclerView
        // Lays the list out 20,000 high on each pass, so rows far down are bound once their data
        // arrives.
        waitFor("the links") { MarketTesting.layout(list, height = 20_000); list.findViewById<android.view.View>(R.id.groupImageView) != null }
        list.findViewById<android.view.View>(R.id.groupImageView).performClick()
        val open = shadowOf(page).nextStartedActivityForResult
        // The group grid is started for a result with request code 3.
        assertEquals(3, open.requestCode)

        val group = Robolectric.buildActivity(InstrumentGroupPage::class.java, open.intent).setup().get()
        val grid = group.findViewById<RecyclerView>(R.id.recyclerView)
        MarketTesting.layout(grid)
        val cells = (0 until grid.childCount).map { grid.getChildAt(it) }
        // Compared as a set, since the grid's order is not checked.
        assertEquals(setOf("فولاد", "فخوز"), cells.map { it.findViewById<TextView>(R.id.nameTextView).text.toString() }.toSet())
        cells.first { it.findViewById<TextView>(R.id.nameTextView).text.toString() == "فخوز" }.findViewById<android.view.View>(R.id.itemContainer).performClick()

        // The instrument page of the sector opens on the one picked; the page behind it closes.
        val next = shadowOf(group).nextStartedActivity
        assertEquals(3, next.getIntExtra("openType", 0))
        assertEquals("IRO1FKHZ0001", next.getStringExtra("isin"))
        // Passing the group page's result code back is what finishes the instrument page behind
        // it.
        shadowOf(page).receiveResult(open.intent, shadowOf(group).resultCode, null)
        assertTrue(page.isFinishing)
        val sector = Robolectric.buildActivity(InstrumentPage::class.java, next).setup().get()
        // The new page's title turns to the picked instrument once it loads.
        waitFor("the instrument picked") { sector.findViewById<TextView>(R.id.actionBarTitleTextView).text.toString() == "فخوز" }
    }

    @Test
    fun theLineChartDrawsTheDaysPrices() {
        server.state.trade(0, fold, 1, 5_480, 100)
        val page = Robolectric.buildActivity(LineChartPage::class.java, MarketTesting.signedIn(LineChartPage::class.java, "isin" to fold.isin)).setup().get()
        val chart = page.findViewById<LineChart>(R.id.lineChart)
        waitFor("the chart") { chart.data != null }
        val points = chart.data!!.getSets().single().entries.map { it.y }
        // The points are the previous price, as a Float, then the one trade at 5,480.
        assertEquals(listOf(fold.previous.toFloat(), 5_480f), points)
    }

    @Test
    fun theTechnicalChartLoadsTheInstrumentWithTheCustomersToken() {
        val page = Robolectric.buildActivity(TechnicalViewPage::class.java,
            MarketTesting.signedIn(TechnicalViewPage::class.java, "isin" to fold.isin, "from" to "instrument_detail")).setup().get()
        val web = page.findViewById<WebView>(R.id.webView)
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.contains("isin=${fold.isin}"))
        // Matches any token the server holds, since which one the page used is not known here.
        assertTrue(url, server.state.tokens.any { url.contains("token=$it") })
    }
}
