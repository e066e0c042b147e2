/*
 * Opens the market map as the market watch does and waits for its three instrument tiles. It then
 * picks a sector through the sector search: the map's tools sheet starts SearchSectorsPage for a
 * result, and the test builds that page from the same intent and taps a sector row. The test hands
 * the result back by hand and waits for the map to narrow to that sector's single instrument. The
 * tiles are read from the page's private chart field, because the drawn chart exposes no views to
 * inspect.
 */
package com.cylaren.trader.controller.marketwatch

import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.icon
import com.anychart.charts.TreeMap
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.dialog
import testing.AppTesting.waitFor

/** The market map as the market watch opens it (no extras), and its sector picker. */
@RunWith(AppTestRunner::class)
class MarketMapPageTest {
    /** The names of the instruments the map draws. */
    private fun tiles(page: MarketMapPage): Set<String> {
        // Reads the private treeMap field by reflection, so renaming that field or changing its
        // type breaks this helper.
        val chart = MarketMapPage::class.java.getDeclaredField("treeMap").apply { isAccessible = true }.get(page) as TreeMap
        // Only data entries with a sectorName value count as tiles; entries without one are left
        // out. The result is a set, so a name repeated in the data is counted once.
        return chart.data.filter { it.getValue("sectorName") != null }.map { it.getValue("name").toString() }.toSet()
    }

    @Test
    fun theMapShowsTheMarketAndASectorPicked() {
        val page = Robolectric.buildActivity(MarketMapPage::class.java, MarketTesting.signedIn(MarketMapPage::class.java)).setup().get()
        // Waiting for exactly three tiles means the first load is finished before the names are
        // compared.
        waitFor("the map") { tiles(page).size == 3 }
        assertEquals(setOf("فولاد", "خودرو", "وسپه"), tiles(page))

        icon(page, R.drawable.icon_tools_white).performClick()
        dialog()!!.findViewById<View>(R.id.selectSectorTextView).performClick()
        // Takes the intent that the picker started for a result; the next step reuses it to build
        // the search page.
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(SearchSectorsPage::class.java.name, pick.intent.component?.className)

        val sectors = Robolectric.buildActivity(SearchSectorsPage::class.java, pick.intent).setup().get()
        val list = MarketTesting.find(sectors.window.decorView, ListView::class.java)!!
        // The sectors count as loaded only when no adapter item is a String and the adapter holds
        // exactly four entries.
        waitFor("the sectors") { (0 until list.adapter.count).none { list.adapter.getItem(it) is String } && list.adapter.count == 4 }
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as TextView }
        rows.single { it.text.toString() == "فلزات اساسی" }.performClick()
        // Robolectric does not route the result between activities by itself, so the search's
        // result code and intent are handed to the map here.
        shadowOf(page).receiveResult(pick.intent, shadowOf(sectors).resultCode, shadowOf(sectors).resultIntent)
        waitFor("the sector's instruments alone") { tiles(page) == setOf("فولاد") }
    }
}
