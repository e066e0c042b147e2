/*
 * Opens SearchPage with the intent MarketTesting.signedIn builds, types the query into the action
 * bar field, and lays the results out so their rows exist as children. names() reads each row's
 * main text. One test follows a result to InstrumentPage and checks its extras. The other adds a
 * result to a watch list the test puts on the server.
 */
package com.cylaren.trader.controller.search

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.server
import backend.MarketRoutes
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.instrument.InstrumentPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.waitFor

/** The instrument search as the market watch opens it (no extras). */
@RunWith(AppTestRunner::class)
class SearchPageTest {
    private fun search(text: String): Pair<SearchPage, RecyclerView> {
        val page = Robolectric.buildActivity(SearchPage::class.java, MarketTesting.signedIn(SearchPage::class.java)).setup().get()
        page.findViewById<EditText>(R.id.actionBarEditText).setText(text)
        val results = page.findViewById<RecyclerView>(R.id.searchListView)
        // A RecyclerView has no child rows until it is laid out, and names and getChildAt below
        // read only those children.
        MarketTesting.layout(results)
        return page to results
    }

    /**
     * Reads only laid-out rows, so it depends on the layout done in search.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.mainTextView).text.toString() }

    @Test
    fun aSymbolFoundOpensItsInstrumentPage() {
        // Found by its company's name ("سرمایه گذاری صنعت نفت").
        val (page, results) = search("صنعت نفت")
        assertEquals(listOf("وسپه"), names(results))
        results.getChildAt(0).findViewById<View>(R.id.mainLayout).performClick()
        // The click records InstrumentPage's intent without starting it.
        val next = shadowOf(page).nextStartedActivity
        assertEquals(InstrumentPage::class.java.name, next.component?.className)
        assertEquals("IRO1SIPA0001", next.getStringExtra("isin"))
        // The default 0 makes a missing openType fail the check.
        assertEquals(1, next.getIntExtra("openType", 0))
    }

    @Test
    fun aSymbolFoundIsAddedToAWatchList() {
        // Takes the next watch id and advances the counter, so a later watch gets its own id; the
        // list starts with no instruments.
        val watch = MarketRoutes.Watch(MarketRoutes.state(server).nextWatchId++, "خودرویی", mutableListOf(), false)
        MarketRoutes.state(server).watches.add(watch)
        val (_, results) = search("خودرو")
        results.getChildAt(0).findViewById<View>(R.id.addButton).performClick()
        // Picks the watch list by its name in the dialog the add button opened.
        MarketTesting.pick("خودرویی")
        // The found instrument's id, 2, is appended to the watch.
        waitFor("the instrument added") { watch.instrumentIds == listOf(2) }
    }
}
