/*
 * Robolectric tests of the orders screens against the test backend. Each test signs in first and
 * seeds orders, drafts or trades straight into the server's State. It then opens a page of the
 * orders tab through OrderTesting, clicks as the customer would, and waits for the State to change
 * or checks the rows shown. The fixtures use fixed prices and quantities so each assertion can
 * name the one order it expects, and shown waits for a resumed fragment of a type before a test
 * reads its view.
 */
package app.order.item

import android.view.View
import android.widget.EditText
import app.context.ViewIds
import backend.OrderRoutes
import backend.State
import com.cylaren.trader.controller.order.OrderTesting
import com.cylaren.trader.controller.order.OrderTesting.FOLD
import com.cylaren.trader.controller.order.OrderTesting.server
import com.cylaren.trader.controller.order.OrderTesting.state
import com.cylaren.trader.controller.order.add.AddOrderPage
import android.widget.TextView
import android.content.Intent
import android.view.ViewGroup
import android.os.Looper
import java.time.Duration
import app.instrument.detail.InstrumentDetailFragment
import app.marketwatch.MarketTesting
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.media.DateUtils
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.google.android.material.tabs.TabLayout
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.fragments
import app.trades.TradeHistoryFragment
import com.cylaren.trader.controller.home.HomePage
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.order3.Order
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.waitFor
import adapter.RecyclingListAdapter

@RunWith(AppTestRunner::class)
class OrdersFragmentTest {
    /**
     * Runs before each test; the fixtures below assume the customer is already signed in.
     */
    @Before
    fun signIn() = OrderTesting.signedIn()

    /** A buy of 100 فولاد at 5,300 waiting in the queue (under the best ask, so it does not trade). */
    private fun liveOrder() = State.Order(state.nextNumber(), state.instrument(FOLD)!!, 1, 5_300, 100, 0, 1, null, null, state.now())
        .also { state.orders.add(it) }

    @Test
    fun aLiveOrderIsCancelledFromItsRow() {
        val order = liveOrder()
        // rows with a count of 1, followed by single(), needs exactly one row: the live order just
        // added.
        val row = OrderTesting.rows(OrderTesting.ordersTab(filter = 0), 1).single()
        row.findViewById<View>(ViewIds.deleteButton).performClick()
        // The test waits on the server's copy of the order, not on the screen.
        waitFor("the order cancelled") { order.status == 9 }
        // Called again for its count of 0 after the cancel; the list it returns is not used.
        OrderTesting.rows(OrderTesting.ordersTab(filter = 0), 0)
    }

    @Test
    fun aLiveOrderIsEditedOnTheTicketItsRowOpens() {
        val order = liveOrder()
        val home = OrderTesting.ordersTab(filter = 0)
        OrderTesting.rows(home, 1).single().findViewById<View>(ViewIds.editButton).performClick()
        // nextStartedActivity hands over the Intent the edit button started and removes it from
        // the queue.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(AddOrderPage::class.java.name, intent.component?.className)
        // Robolectric does not launch that Intent by itself, so the ticket is started from it by
        // hand.
        val page = OrderTesting.ready(OrderTesting.start(AddOrderPage::class.java, intent))
        // 100 is the liveOrder quantity, so this shows the ticket opened on that order.
        waitFor("the order on the ticket") { page.findViewById<EditText>(ViewIds.quantityEditText).text.toString() == "100" }
        OrderTesting.submit(page, price = 5_350)
        waitFor("the send panel") { page.findViewById<android.view.ViewGroup>(ViewIds.orderListLayout).childCount == 1 }
        OrderTesting.slideToSend(page)
        waitFor("the order edited") { order.price == 5_350L }
        // Only the price moved, from 5,300 to 5,350; the quantity stays at 100.
        assertEquals(100L, order.quantity)
    }

    /** A draft of a buy of [quantity] فولاد at 5,300 kept on the server. */
    private fun draft(quantity: Long) = OrderRoutes.state(server).drafts.add(mutableMapOf("id" to state.nextNumber().toString(),
        "entryDate" to backend.persian(state.now()), "price" to 5_300L, "quantity" to quantity, "disclosedQuantity" to 0L, "validityType" to 1L,
        "bankAccountId" to 0L, "instrumentId" to 1L, "orderSide" to "Buy"))

    /** A sell of [quantity] فولاد at 5,400 placed and traded [days] days ago. */
    private fun pastOrder(days: Int, quantity: Long) = State.Order(state.nextNumber(), state.instrument(FOLD)!!, 2, 5_400, quantity, 0, 1, null, null,
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date(System.currentTimeMillis() - days * 86_400_000L)))
        .also { it.traded = quantity; it.status = 8; state.orders.add(it) }

    @Test
    fun aDraftIsSentFromItsRow() {
        draft(40)
        // Filter 5 opens the page that lists the draft just added.
        val row = OrderTesting.rows(OrderTesting.ordersTab(filter = 5), 1).single()
        row.findViewById<View>(ViewIds.sendButton).performClick()
        // The app deletes the draft in a call of its own once the order is placed.
        waitFor("the draft placed and deleted") { state.orders.isNotEmpty() && OrderRoutes.state(server).drafts.isEmpty() }
        // The placed order keeps the draft's 5,300 price and its quantity of 40.
        assertEquals(listOf(5_300L, 40L), state.orders.single().let { listOf(it.price, it.quantity) })
        assertEquals(0, OrderRoutes.state(server).drafts.size)
    }

    @Test
    fun draftsSelectedTogetherAreSentOnASecondVisitToTheDraftsPage() {
        draft(40); draft(60)
        val home = OrderTesting.ordersTab(filter = 5)
        // Two rows, one for each draft.
        OrderTesting.rows(home, 2)
        // Away to the live orders and back, as the customer picks the pages from the title.
        OrderTesting.showPage(home, 0)
        OrderTesting.rows(home, 0)
        OrderTesting.showPage(home, 5)
        OrderTesting.rows(home, 2)
        val view = OrderTesting.list(home)!!.requireView()
        // The header box selects every row, so both drafts go to the ticket together.
        view.findViewById<View>(ViewIds.headerCheckBox).performClick()
        view.findViewById<View>(ViewIds.submitTextView).performClick()
        // By default the ticket shows them once more, and sends them as its panel is slid down.
        val ticket = OrderTesting.start(AddOrderPage::class.java, shadowOf(home).nextStartedActivity)
        waitFor("the drafts on the send panel") { ticket.findViewById<ViewGroup>(ViewIds.orderListLayout).childCount == 2 }
        // The panel comes up half a second after the ticket opens on them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        OrderTesting.slideToSend(ticket)
        waitFor("the drafts placed") { state.orders.size == 2 }
        // Sorted, so the order in which the two were placed does not matter.
        assertEquals(listOf(40L, 60L), state.orders.map { it.quantity }.sorted())
    }

    @Test
    fun theOrderHistoryListsTheOrdersOfTheInstrumentPickedInTheDates() {
        // The page starts on a month ago to a week ago: only the order of ten days ago is in it.
        val older = pastOrder(10, 300); pastOrder(40, 200); val today = liveOrder()
        val home = OrderTesting.ordersTab(filter = 0)
        // Today's orders list the order of today alone.
        OrderTesting.showPage(home, 1)
        // Page 1 shows only the live order, so its one quantity reads 100.
        assertEquals(listOf("${today.quantity}"), OrderTesting.rows(home, 1).map { it.findViewById<TextView>(ViewIds.totalQuantityTextView).text.toString() })
        OrderTesting.showPage(home, 3)
        val page = shown<HistoryFragment>(home).requireView()
        page.findViewById<View>(ViewIds.selectInstrumentTextView).performClick()
        OrderTesting.pickInstrument(home, "فولاد")
        page.findViewById<View>(ViewIds.applyButton).performClick()
        val rows = PortfolioTesting.rows(page.findViewById(ViewIds.listView))
        // All three orders are of the same instrument, so only the dates cut the other two out.
        assertEquals(listOf("300"), rows.map { it.findViewById<TextView>(ViewIds.totalQuantityTextView).text.toString() })
        // Under the heading "date", each row shows the order's date.
        assertEquals(page.context.getString(com.cylaren.asatrader.R.string.date), page.findViewById<TextView>(ViewIds.firstColumnTitleTextView).text.toString())
        // created goes through the app's own Persian date formatting, so the test does not fix the
        // text by hand.
        assertEquals(listOf(DateUtils.toPersianDate(older.created)), rows.map { it.findViewById<TextView>(ViewIds.firstColumnTextView).text.toString() })
    }

    @Test
    fun theTradeHistoryListsTheTradesOfTheDatesPicked() {
        // Two trades of the same instrument: 300 ten days back and 200 forty days back.
        listOf(10 to 300L, 40 to 200L).forEach { (days, quantity) ->
            state.trades.add(State.Trade(state.nextNumber(), 0, state.instrument(FOLD)!!, 1, 5_400, quantity, 0,
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date(System.currentTimeMillis() - days * 86_400_000L))))
        }
        val home = OrderTesting.ordersTab(filter = 0)
        OrderTesting.showPage(home, 7)
        val page = shown<TradeHistoryFragment>(home).requireView()
        OrderTesting.pickDate(page.findViewById(ViewIds.fromDatePicker), 20)
        OrderTesting.pickDate(page.findViewById(ViewIds.toDatePicker), 1)
        page.findViewById<View>(ViewIds.applyButton).performClick()
        val rows = PortfolioTesting.rows(page.findViewById(ViewIds.listView))
        // Only the 300 trade falls in the range picked; the 200 trade of forty days ago does not.
        assertEquals(listOf("300"), rows.map { it.findViewById<TextView>(ViewIds.quantityTextView).text.toString() })
    }

    @Test
    fun theInstrumentPageShowsTheTimeOfItsOrdersAsTheAppWritesDates() {
        val order = liveOrder()
        // The instrument is opened by its isin, FOLD, with openType 1 as an Int extra.
        val instrument = OrderTesting.start(InstrumentPage::class.java, Intent().putExtra("isin", FOLD).putExtra("openType", 1))
        shown<InstrumentDetailFragment>(instrument)
        // Lays the whole window out so the tab and list views get a size.
        MarketTesting.layout(instrument.window.decorView)
        instrument.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(1)!!.view.performClick()
        // A function rather than a value: the list is looked up again on each call.
        fun list() = shown<OrdersFragment>(instrument).requireView().findViewById<ListView>(ViewIds.listView)
        // Waits on the adapter's items, not on child views, which may not be bound.
        waitFor("the order's row") { (list().adapter as? RecyclingListAdapter<*>)?.items?.size == 1 }
        // getView with no recycled view builds the first row straight from the adapter.
        val time = list().adapter.getView(0, null, list()).findViewById<TextView>(ViewIds.firstColumnTextView).text.toString()
        assertEquals(DateUtils.toPersianDate(order.created), time)
        // The instrument's list leaves the orders tab's sort columns as they are, the instrument's name among them.
        assertTrue("instrumentName" in Order.SORT_KEYS)
    }

    /**
     * Reified so T can be tested with is and named in the wait message; last picks the most recent
     * resumed match if several are.
     */
    private inline fun <reified T : Fragment> shown(activity: FragmentActivity): T {
        waitFor("the ${T::class.java.simpleName}") { fragments(activity).any { it is T && it.isResumed } }
        return fragments(activity).last { it is T && it.isResumed } as T
    }
}
