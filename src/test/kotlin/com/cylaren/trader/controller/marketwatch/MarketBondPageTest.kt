/*
 * Opens the bonds table the way the market watch does, after putting two bonds on the fake server,
 * and waits until both rows are listed. It then turns off interest-paying bonds in the tools sheet
 * and checks two things: the table keeps only the second bond, and the server's newest bonds
 * request carried that filter.
 */
package com.cylaren.trader.controller.marketwatch

import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.icon
import app.marketwatch.MarketTesting.server
import backend.MarketRoutes
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import testing.AppTesting.dialog
import testing.AppTesting.waitFor

/** The bonds table as the market watch opens it (no extras), and its filters. */
@RunWith(AppTestRunner::class)
class MarketBondPageTest {
    /**
     * Builds each row through the adapter instead of reading the ListView's children, so no layout
     * pass is needed. A null adapter, before the first load, gives an empty list, so the waitFor
     * below keeps polling.
     */
    private fun symbols(list: ListView) = (0 until (list.adapter?.count ?: 0)).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.nameTextView).text.toString()
    }

    @Test
    fun bondsAreListedAndFilteredByKind() {
        // Adds the bonds to the server's state before the page opens, so the first load returns
        // both. The second bond is the one expected to remain once interest-paying bonds are
        // switched off.
        MarketRoutes.state(server).bonds.addAll(listOf(
            MarketRoutes.Bond("IRB3AR010001", "اراد۱", "2028-03-20", 980_000, 975_000, 1, 3, 18, 0.21),
            MarketRoutes.Bond("IRB3TB020001", "اخزا۲", "2027-09-22", 760_000, 758_000, 2, 0, 0, 0.24)))
        // Built with only the signed-in extras, as the market watch opens it.
        val page = Robolectric.buildActivity(MarketBondPage::class.java, MarketTesting.signedIn(MarketBondPage::class.java)).setup().get()
        val list = page.findViewById<ListView>(R.id.listView)
        // Both sides of the next check are sorted, so it compares which names are shown, not the
        // order they are shown in.
        waitFor("the bonds") { symbols(list).size == 2 }
        // The table is sorted by symbol at first.
        assertEquals(listOf("اخزا۲", "اراد۱").sorted(), symbols(list).sorted())

        // Interest-paying bonds switched off in the tools sheet: the sheet closes and the table reloads.
        icon(page, R.drawable.icon_tools_white).performClick()
        // The switch starts on, so one click turns interest-paying bonds off.
        dialog()!!.findViewById<SwitchCompat>(R.id.profitableSwitch).performClick()
        // Passes only when the reload has replaced the list, for example ["اخزا۲"] instead of both
        // names.
        waitFor("the zero-coupon bonds alone") { symbols(list) == listOf("اخزا۲") }
        // Checks the request itself, not only the view: the newest received request whose path
        // ends in market/bonds must send profitable as the string "false".
        assertEquals("false", server.received.last { it.path.endsWith("market/bonds") }.query["profitable"])
    }
}
