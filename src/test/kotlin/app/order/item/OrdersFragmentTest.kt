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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.waitFor

@RunWith(RobolectricTestRunner::class)
class OrdersFragmentTest {
    @Before
    fun signIn() = OrderTesting.signedIn()

    /** A buy of 100 فولاد at 5,300 waiting in the queue (under the best ask, so it does not trade). */
    private fun liveOrder() = State.Order(state.nextNumber(), state.instrument(FOLD)!!, 1, 5_300, 100, 0, 1, null, null, state.now())
        .also { state.orders.add(it) }

    @Test
    fun aLiveOrderIsCancelledFromItsRow() {
        val order = liveOrder()
        val row = OrderTesting.rows(OrderTesting.ordersTab(filter = 0), 1).single()
        row.findViewById<View>(ViewIds.deleteButton).performClick()
        waitFor("the order cancelled") { order.status == 9 }
        OrderTesting.rows(OrderTesting.ordersTab(filter = 0), 0)
    }

    @Test
    fun aLiveOrderIsEditedOnTheTicketItsRowOpens() {
        val order = liveOrder()
        val home = OrderTesting.ordersTab(filter = 0)
        OrderTesting.rows(home, 1).single().findViewById<View>(ViewIds.editButton).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(AddOrderPage::class.java.name, intent.component?.className)
        val page = OrderTesting.ready(OrderTesting.start(AddOrderPage::class.java, intent))
        waitFor("the order on the ticket") { page.findViewById<EditText>(ViewIds.quantityEditText).text.toString() == "100" }
        OrderTesting.submit(page, price = 5_350)
        waitFor("the send panel") { page.findViewById<android.view.ViewGroup>(ViewIds.orderListLayout).childCount == 1 }
        OrderTesting.slideToSend(page)
        waitFor("the order edited") { order.price == 5_350L }
        assertEquals(100L, order.quantity)
    }

    @Test
    fun aDraftIsSentFromItsRow() {
        OrderRoutes.state(server).drafts.add(mutableMapOf("id" to "77", "entryDate" to state.now(), "price" to 5_300L, "quantity" to 40L,
            "disclosedQuantity" to 0L, "validityType" to 1L, "bankAccountId" to 0L, "instrumentId" to 1L, "orderSide" to "Buy"))
        val row = OrderTesting.rows(OrderTesting.ordersTab(filter = 5), 1).single()
        row.findViewById<View>(ViewIds.sendButton).performClick()
        waitFor("the draft placed") { state.orders.isNotEmpty() }
        assertEquals(listOf(5_300L, 40L), state.orders.single().let { listOf(it.price, it.quantity) })
        assertEquals(0, OrderRoutes.state(server).drafts.size)
    }
}
