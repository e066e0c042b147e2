/*
 * Checks that the trade history of an instrument with one trade pages through until the loading
 * row is gone, ending with a single day row that shows that trade's price.
 */
package com.cylaren.trader.controller.history

import android.widget.ListView
import android.widget.TextView
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.server
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class TradeHistoryPageTest {
    @Test
    fun theDaysOfTheInstrumentArePagedUntilNoneAreLeft() {
        // The test fails here at once if that instrument is missing from the server state.
        val fold = server.state.instrument("IRO1FOLD0001")!!
        server.state.trade(0, fold, 1, 5_500, 300)
        val page = Robolectric.buildActivity(TradeHistoryPage::class.java,
            MarketTesting.signedIn(TradeHistoryPage::class.java, "isin" to fold.isin)).setup().get()
        val list = page.findViewById<ListView>(R.id.historyList)
        // Drawing the last row (the loading one) asks for the next eight days, as scrolling does.
        waitFor("every page") {
            // Each pass draws every row, so the loading row asks for the next page. The wait ends
            // when no String (loading) item is left.
            val adapter = list.adapter
            (0 until adapter.count).forEach { adapter.getView(it, null, list) }
            (0 until adapter.count).none { adapter.getItem(it) is String }
        }
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        // Both lines of the price cell show 5,500, the one trade's price.
        assertEquals("5,500\n5,500", row.findViewById<TextView>(R.id.lastPriceTextView).text.toString())
    }
}
