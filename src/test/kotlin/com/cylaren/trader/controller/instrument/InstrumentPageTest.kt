/*
 * Tests the instrument page opened for one instrument, working against the test back end's
 * in-memory market. Each test opens the page signed in with the instrument's isin, then waits for
 * the details tab to build its rows. The helpers lay out the views on each poll, because
 * Robolectric draws nothing by itself. The live tests first wait until the page has subscribed on
 * the push hub before the server changes the market, so the push is not sent before anyone
 * listens.
 */
package com.cylaren.trader.controller.instrument

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.instrument.detail.InstrumentDetailFragment
import app.instrument.detail.InstrumentOrdersFragment
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.icon
import app.marketwatch.MarketTesting.server
import app.marketwatch.MarketTesting.texts
import backend.MarketRoutes
import backend.PushRoutes
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.history.TradeHistoryPage
import com.cylaren.trader.controller.marketdepth.view.MarketDepthPage
import com.cylaren.trader.controller.order.add.AddOrderPage
import com.google.android.material.tabs.TabLayout
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.dialog
import testing.AppTesting.waitFor

/** The instrument page as the search opens it (one instrument): its tabs, its buttons and its live prices. */
@RunWith(AppTestRunner::class)
class InstrumentPageTest {
    /**
     * This getter reads the server state on every access, so it returns current figures; the !!
     * fails the test if the isin is missing.
     */
    private val fold get() = server.state.instrument("IRO1FOLD0001")!!

    private fun open(): InstrumentPage = Robolectric.buildActivity(InstrumentPage::class.java,
        MarketTesting.signedIn(InstrumentPage::class.java, "isin" to fold.isin, "openType" to 1)).setup().get()

    /** The rows of the details tab, once it shows. */
    private fun details(page: InstrumentPage): RecyclerView {
        // The fragment must be attached and have created its view before its list can be read.
        waitFor("the details tab") { page.supportFragmentManager.fragments.any { it is InstrumentDetailFragment && it.view != null } }
        // single() fails if more than one details fragment is attached.
        val fragment = page.supportFragmentManager.fragments.filterIsInstance<InstrumentDetailFragment>().single()
        // DragListView wraps a RecyclerView, and that inner list holds the rows.
        val list = fragment.requireView().findViewById<DragListView>(R.id.dragListView).recyclerView
        // Rows only appear after a layout pass, so layout runs on each poll; more than five
        // children means the list has been filled.
        waitFor("the rows") { MarketTesting.layout(page.window.decorView); list.childCount > 5 }
        return list
    }

    /** The view [id] of the rows of [list], all of them laid out. */
    private fun row(list: RecyclerView, id: Int): View {
        // A 20,000-pixel height lays out every row, and first() throws if no row contains the
        // view.
        MarketTesting.layout(list, height = 20_000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(id) }.first()
    }

    @Test
    fun detailsShowTheInstrumentAndOpenItsMarketDepthAndTradeHistory() {
        val page = open()
        val list = details(page)
        val shown = texts(list)
        assertTrue(shown.contains(fold.company))
        // The book's best levels: the bid a tick under the price, the ask at it.
        assertEquals("%,d".format(java.util.Locale.US, fold.price - MarketRoutes.TICK), texts(row(list, R.id.buyTextView)).single())
        // US locale grouping is used, so a price of 5420 reads "5,420".
        assertEquals("%,d".format(java.util.Locale.US, fold.price), texts(row(list, R.id.sellTextView)).single())

        row(list, R.id.marketDepthButton).performClick()
        val depth = shadowOf(page).nextStartedActivity
        assertEquals(MarketDepthPage::class.java.name, depth.component?.className)
        assertEquals(fold.isin, depth.getStringExtra("isin"))
        // Market depth receives the previous close as its price extra, not the current price.
        assertEquals(fold.previous, depth.getLongExtra("price", 0))

        row(list, R.id.tradeHistoryImageView).performClick()
        val history = shadowOf(page).nextStartedActivity
        assertEquals(TradeHistoryPage::class.java.name, history.component?.className)
        assertEquals(fold.isin, history.getStringExtra("isin"))
    }

    @Test
    fun theOrdersTabReplacesTheDetails() {
        val page = open()
        details(page)
        // Tab 1 is the orders tab.
        page.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view.performClick()
        // The wait is for a resumed fragment, so the tab switch has fully finished.
        waitFor("the orders tab") { page.supportFragmentManager.fragments.any { it is InstrumentOrdersFragment && it.isResumed } }
        // The details fragment is removed, not just hidden.
        assertTrue(page.supportFragmentManager.fragments.none { it is InstrumentDetailFragment })
    }

    @Test
    fun buyOpensTheOrderTicket() {
        val page = open()
        details(page)
        page.findViewById<View>(R.id.buyOpenButton).performClick()
        // Out of the trading session the customer is asked first, and picks the order in the market.
        dialog()?.let { MarketTesting.pick(page.resources.getStringArray(R.array.offline_online_order_options)[1]) }
        val ticket = shadowOf(page).nextStartedActivity
        assertEquals(AddOrderPage::class.java.name, ticket.component?.className)
        assertEquals(fold.isin, ticket.getStringExtra("instrument"))
        // Side 1 is a buy, as in the server's trades.
        assertEquals(1, ticket.getIntExtra("orderSide", 0))
    }

    @Test
    fun theInstrumentIsAddedToAWatchList() {
        // The list already holds instrument 2, and its id is taken from the server's counter.
        val watch = MarketRoutes.Watch(MarketRoutes.state(server).nextWatchId++, "فلزات", mutableListOf(2), false)
        MarketRoutes.state(server).watches.add(watch)
        val page = open()
        details(page)
        icon(page, R.drawable.icon_add_white).performClick()
        MarketTesting.pick("فلزات")
        // The page's instrument, id 1, is appended after the existing id.
        waitFor("the instrument added") { watch.instrumentIds == listOf(2, 1) }
    }

    @Test
    fun livePricesReachThePage() {
        val page = open()
        val list = details(page)
        waitFor("the page subscribed to the instrument") { PushRoutes.connections(server).values.any { fold.isin in it.topics } }
        // A trade in the market at a new price, pushed to the subscribers.
        server.state.trade(0, fold, 1, 5_500, 100)
        PushRoutes.instrument(server, fold)
        // A trade at 5,500 must show as "5,500" in the last price row.
        waitFor("the new price shown") { MarketTesting.layout(page.window.decorView); texts(row(list, R.id.lastPriceTextView)) == listOf("5,500") }
    }

    @Test
    fun aConnectionTheHubEndsIsFollowedByANewOne() {
        open()
        val hub = PushRoutes.connections(server)
        // Both the push mode and an open, polled connection are required before the hub ends it.
        waitFor("the hub connected") { app.order2.PushManager.mode == 0 && hub.values.any { it.polled && !it.closed } }
        // The hub ends every connection without an error (its next poll answers 204).
        val ended = hub.values.onEach { it.closed = true }.toList()
        // Any connection that is not one of those just ended counts as a new one.
        waitFor("a new connection") { app.order2.PushManager.mode == 0 && hub.values.any { it !in ended && it.polled } }
    }
}
