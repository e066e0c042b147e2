/*
 * Opens HomePage on tab 3 after PortfolioTesting.signedIn and checks the portfolio screens against
 * its holding of 1,000 فولاد at 5,000. page waits for a fragment of the given type that has a
 * view, anywhere in home's fragment tree, and returns it. The tests read the table's row and its
 * detail, then switch the pager to the report and compare its totals with the server's cost. They
 * also pull each page's refresh while the assets service fails, to see its spinner stop.
 */
package app.portfolio.assets

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.context.ViewIds
import app.ui.ColumnFragment
import app.portfolio.assets.PortfolioTesting.FOLD
import app.portfolio.assets.PortfolioTesting.amount
import com.cylaren.trader.controller.home.HomePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import testing.AppTesting.waitFor

/** The portfolio tab of home: the table of holdings with a holding's detail, and the report page. */
@RunWith(AppTestRunner::class)
class PortfolioTabTest {
    private lateinit var home: HomePage

    @Before
    fun openTab() {
        // Must run before the activity is built, because it places the trade and loads the
        // instruments and assets that home then shows.
        PortfolioTesting.signedIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), HomePage::class.java).putExtra("tabNumber", 3)
        home = Robolectric.buildActivity(HomePage::class.java, intent).setup().get()
    }

    private inline fun <reified T> page(): T {
        // The reified T lets the type check run inside the lambda; first throws if the fragment is
        // gone by the time it is read again.
        waitFor("the ${T::class.java.simpleName}") { fragments(home).any { it is T && it.view != null } }
        return fragments(home).first { it is T && it.view != null } as T
    }

    @Test
    fun tableListsTheHoldingAndOpensItsDetail() {
        val table = page<AssetsListFragment>().requireView()
        val list = table.findViewById<ListView>(ViewIds.listView)
        // The table counts as ready only when its adapter holds exactly two entries; the holding's
        // row is at position 0.
        waitFor("the holding's row") { (list.adapter?.count ?: 0) == 2 }
        val row = list.adapter.getView(0, null, list)
        assertEquals("فولاد", row.findViewById<TextView>(ViewIds.nameTextView).text.toString())
        // Each cell stands under its heading: the row shows the header's columns and no empty slot between them.
        val shown = { v: View -> ColumnFragment.columnIds.filter { v.findViewById<View>(it).visibility == View.VISIBLE } }
        assertEquals(shown(table), shown(row))
        assertTrue(texts(row).toString(), amount(1_000) in texts(row))
        row.findViewById<View>(ViewIds.infoImageView).performClick()
        val detail = page<OldAssetDetailFragment>().requireView()
        assertEquals(amount(1_000), detail.findViewById<TextView>(ViewIds.numberOfSharesTextView).text.toString())
        // 1,000 shares at 5,000 each make 5,000,000.
        assertEquals(amount(5_000_000), detail.findViewById<TextView>(ViewIds.calculatedTodayCostTextView).text.toString())
    }

    @Test
    fun reportShowsTheValueAndCostOfThePortfolio() {
        page<AssetsFragment>().requireView().findViewById<ViewPager>(ViewIds.viewPager).currentItem = 1
        val report = page<com.cylaren.trader.controller.asset.fragments.AssetsReportFragment>().requireView()
        // The cost is taken from the server state rather than fixed; !! fails when the server
        // holds no cost for FOLD.
        val cost = server().state.costs[FOLD]!!
        waitFor("the totals") { report.findViewById<TextView>(ViewIds.assetCostTextView).text.toString() == amount(cost) }
        assertEquals(amount(5_000_000), report.findViewById<TextView>(ViewIds.netAssetValuePerDayTextView).text.toString())
        // Profit or loss is the value less the cost: 5,000,000 minus the server's cost.
        assertEquals(amount(5_000_000 - cost), report.findViewById<TextView>(ViewIds.totalProfitOrLossTextView).text.toString())
    }

    @Test
    fun aRefreshThatFailsStopsTheSpinnerOfTheTableTheReportAndTheDetail() {
        val table = page<AssetsListFragment>().requireView()
        val list = table.findViewById<ListView>(ViewIds.listView)
        waitFor("the holding's row") { (list.adapter?.count ?: 0) == 2 }
        PortfolioTesting.pullWhileTheAssetsFail(table.findViewById(ViewIds.swipeLayout))

        val pager = page<AssetsFragment>().requireView().findViewById<ViewPager>(ViewIds.viewPager)
        pager.currentItem = 1
        val report = page<com.cylaren.trader.controller.asset.fragments.AssetsReportFragment>().requireView()
        waitFor("the totals") { report.findViewById<TextView>(ViewIds.assetCostTextView).text.toString() == amount(server().state.costs[FOLD]!!) }
        PortfolioTesting.pullWhileTheAssetsFail(report.findViewById(ViewIds.swipeLayout))

        // Back on the table page, the row is built again from the adapter so its info icon can be
        // tapped.
        pager.currentItem = 0
        list.adapter.getView(0, null, list).findViewById<View>(ViewIds.infoImageView).performClick()
        val detail = page<OldAssetDetailFragment>().requireView()
        PortfolioTesting.pullWhileTheAssetsFail(detail.findViewById(ViewIds.swipeLayout))
    }

    private fun server() = testing.AppTesting.server
}
