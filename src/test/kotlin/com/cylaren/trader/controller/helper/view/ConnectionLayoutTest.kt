/*
 * Sends two orders through OrderTesting and waits until OrderRequestManager has both answered. One
 * order is placed and the other is refused. The status bar on the orders tab (filter 0) must
 * report one of each. Tapping the bar starts HomePage on tab 2 with filter 1 and empties the
 * manager.
 */
package com.cylaren.trader.controller.helper.view

import android.view.View
import android.widget.TextView
import app.context.ViewIds
import app.order2.OrderRequestManager
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.order.OrderTesting
import com.cylaren.trader.controller.order.OrderTesting.state
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.waitFor

/** The order-request status bar: what the requests sent came to, and the way to the orders they made. */
@RunWith(AppTestRunner::class)
class ConnectionLayoutTest {
    @Before
    fun signIn() = OrderTesting.signedIn()

    @Test
    fun theStatusBarCountsTheRequestsSentAndRefusedAndOpensTheOrders() {
        // Quantity 100 is placed; the state then holds one order.
        OrderTesting.send(price = 5_300, quantity = 100)
        waitFor("the order placed") { state.orders.size == 1 }
        OrderTesting.send(price = 5_300, quantity = 100_000)
        // Waits for no pending requests as well, so the counts are read only after both answers
        // arrive.
        waitFor("both requests answered") { OrderRequestManager.getSize() == 2 && !OrderRequestManager.hasPending() }

        val bar = OrderTesting.list(OrderTesting.ordersTab(filter = 0))!!.requireView().findViewById<View>(ViewIds.ordersLayout)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("1 سفارش ارسال نشد و 1 سفارش ارسال شد", bar.findViewById<TextView>(ViewIds.ordersStatusTextView).text.toString())

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the activities already started, so the next one read is the one the tap starts.
        while (app.nextStartedActivity != null) Unit
        bar.performClick()
        val intent = app.nextStartedActivity
        assertEquals(HomePage::class.java.name, intent.component?.className)
        // getIntExtra gives 0 for a missing extra, so both values must really be set.
        assertEquals(listOf(2, 1), listOf(intent.getIntExtra("tabNumber", 0), intent.getIntExtra("filter", 0)))
        assertTrue(OrderRequestManager.isEmpty())
    }
}
