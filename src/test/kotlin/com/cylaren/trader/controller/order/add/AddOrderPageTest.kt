/*
 * Drives the order ticket against the test server that OrderTesting holds, and checks both what
 * the server records and what the app's lists show. Placing an order takes two steps. A submit
 * only adds a row to the send panel, and a slide (or OrderTesting.send) actually sends it, so
 * checks on state.orders come only after the second step. The last test shows that a trade reaches
 * the portfolio only after the app asks for the assets again, once the main looper's clock has
 * been moved forward.
 */
package com.cylaren.trader.controller.order.add

import android.view.View
import android.view.ViewGroup
import backend.OrderRoutes
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import testing.AppTesting.dialog
import app.context.ViewIds
import app.marketwatch.MarketTesting.texts
import com.cylaren.trader.controller.order.OrderTesting
import com.cylaren.trader.controller.order.OrderTesting.state
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import app.order3.Order
import app.portfolio.assets.AssetsListFragment
import app.portfolio.assets.fragments
import com.cylaren.trader.controller.home.HomePage
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class AddOrderPageTest {
    /**
     * Runs before every test, so each one starts signed in.
     */
    @Before
    fun signIn() = OrderTesting.signedIn()

    @Test
    fun anOrderTypedAndSentIsPlacedAndListedInTheOrdersTab() {
        // Side 1 is the buy side here; the same 1 is read back below from the placed order.
        val page = OrderTesting.ticket(side = 1)
        OrderTesting.submit(page, price = 5_300, quantity = 100)
        // The send panel lists the order to send.
        waitFor("the order in the send panel") { texts(page.findViewById(ViewIds.orderListLayout)) == listOf("فولاد", "+5,300", "100") }
        // Until this slide nothing reaches state.orders; the submit above only filled the send
        // panel.
        OrderTesting.slideToSend(page)
        waitFor("the order placed") { state.orders.isNotEmpty() }
        val order = state.orders.single()
        // Side, price and quantity are compared as one list of Longs, so one failure shows all
        // three; side is widened with toLong to match the other two.
        assertEquals(listOf(1L, 5_300L, 100L), listOf(order.side.toLong(), order.price, order.quantity))

        // The orders tab opened with filter 0 must hold exactly this row. Its price reads 5,300,
        // grouped but without the + sign the send panel showed.
        val row = OrderTesting.rows(OrderTesting.ordersTab(filter = 0), 1).single()
        assertEquals("فولاد", row.findViewById<TextView>(ViewIds.firstColumnTextView).text.toString())
        assertEquals("5,300", row.findViewById<TextView>(ViewIds.priceTextView).text.toString())
    }

    @Test
    fun anOrderSavedAsADraftIsListedInTheDraftsTab() {
        val page = OrderTesting.ticket()
        page.findViewById<EditText>(ViewIds.priceEditText).setText("5300")
        page.findViewById<EditText>(ViewIds.quantityEditText).setText("100")
        page.findViewById<View>(ViewIds.moreButton).performClick()
        page.findViewById<View>(ViewIds.saveOrderAsDraftButton).performClick()
        // Drafts are read from OrderRoutes' state for the server, apart from state.orders, which
        // must still be empty at the end.
        waitFor("the draft saved") { OrderRoutes.state(OrderTesting.server).drafts.size == 1 }
        // Filter 5 opens the tab on the drafts list, where the saved draft is the only row.
        val row = OrderTesting.rows(OrderTesting.ordersTab(filter = 5), 1).single()
        assertEquals(listOf("فولاد", "5,300"), listOf(ViewIds.firstColumnTextView, ViewIds.priceTextView).map { row.findViewById<TextView>(it).text.toString() })
        assertTrue(state.orders.isEmpty())
    }

    @Test
    fun theTicketRefusesAPriceOutsideTheDayRangeAndAMissingQuantity() {
        val page = OrderTesting.ticket()
        // The day's range of فولاد is 5,149 to 5,691.
        OrderTesting.submit(page, price = 6_000, quantity = 100)
        // 6,000 is above the range's top of 5,691, so the send panel stays empty.
        assertEquals(0, page.findViewById<ViewGroup>(ViewIds.orderListLayout).childCount)
        page.findViewById<EditText>(ViewIds.quantityEditText).setText("")
        // The quantity was cleared just above and 5,300 lies inside the range, so the missing
        // quantity is the only thing wrong with this second submit.
        OrderTesting.submit(page, price = 5_300)
        // Neither reaches the send panel.
        assertEquals(0, page.findViewById<ViewGroup>(ViewIds.orderListLayout).childCount)
    }

    @Test
    fun aRefusalOfTheServerIsShown() {
        // 100,000 shares at 5,300 cost more than the 500,000,000 the customer can trade with.
        OrderTesting.send(price = 5_300, quantity = 100_000)
        // dialog() is null until the refusal opens, hence the safe calls; the text compared is the
        // server's message.
        waitFor("the refusal shown") { dialog()?.findViewById<TextView>(ViewIds.errorTextView)?.text?.toString() == "مانده قابل معامله کافی نیست." }
        // A refused order leaves no order in the server's state.
        assertTrue(state.orders.isEmpty())
    }

    @Test
    fun aSaleShowsInThePortfolioOnceTheAppAsksForTheAssetsAgain() {
        // The !! fails the test at once if the instrument is missing from the state.
        val fold = state.instrument(OrderTesting.FOLD)!!
        // Gives the customer 1,000 shares to sell from.
        state.trade(0, fold, 1, fold.price, 1_000)
        // Taken before sending, so the wait below can tell that Order.nextUpdate moved because of
        // this trade's notice.
        val sent = System.currentTimeMillis()
        // At the best bid or under, the sale trades at once.
        OrderTesting.send(price = 5_150, quantity = 300, side = 2)
        // 1,000 held minus 300 sold leaves 700.
        waitFor("the trade told to the app") { state.holdings[OrderTesting.FOLD] == 700L && Order.nextUpdate > sent }
        // The app waits as long as the base data's ranges say (10 s at most here), then asks for the assets.
        OrderTesting.server.received.clear()
        // Moves the main looper's clock 10 seconds ahead and runs what falls due, including the
        // app's delayed request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor("the assets asked again") { OrderTesting.server.received.any { it.path.endsWith("myPortfolio/asset") } }
        // Tab 3 is the one holding the AssetsListFragment that the waits below look for.
        val home = OrderTesting.start(HomePage::class.java, Intent().putExtra("tabNumber", 3))
        // A fragment with no view, list or adapter counts as zero rows, so the wait keeps polling
        // until the table has two.
        waitFor("the portfolio's table") { fragments(home).any { it is AssetsListFragment && (it.view?.findViewById<ListView>(ViewIds.listView)?.adapter?.count ?: 0) == 2 } }
        val list = fragments(home).first { it is AssetsListFragment }.requireView().findViewById<ListView>(ViewIds.listView)
        // The first row's texts serve as the failure message, so a miss shows what the row held
        // instead of 700.
        assertTrue(texts(list.adapter.getView(0, null, list)).toString(), "700" in texts(list.adapter.getView(0, null, list)))
    }
}
