/*
 * Tests off-market requests. ticket() opens AddOfflineOrderPage with the extras the instrument
 * page gives it. A submit followed by a yes in the confirmation dialog stores a request on the
 * server, and list() opens OfflineOrderRequestsPage to read the stored rows back. The requests
 * property reads the server's state again on each use, so waits see entries as they arrive.
 */
package com.cylaren.trader.controller.order.offline

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.context.ViewIds
import app.portfolio.assets.PortfolioTesting
import backend.OrderRoutes
import com.cylaren.trader.controller.order.OrderTesting
import com.cylaren.trader.controller.order.OrderTesting.FOLD
import com.cylaren.trader.controller.order.OrderTesting.server
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.AppTesting.dialog
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class OfflineOrderTest {
    /**
     * A getter rather than a stored value, so each read sees the server's current list.
     */
    private val requests get() = OrderRoutes.state(server).requests

    @Before
    fun signIn() = OrderTesting.signedIn()

    /** The off-market ticket as the instrument page opens it for a buy of فولاد. */
    private fun ticket() = OrderTesting.start(AddOfflineOrderPage::class.java, Intent().putExtra("instrument", FOLD)
        .putExtra("orderSide", 1).putExtra("marketId", "1").putExtra("securityId", "1"))
        .also { page -> waitFor("the ticket") { page.findViewById<TextView>(ViewIds.submitButton).text.isNotEmpty() } }

    /**
     * Starts a new requests page on each call, so it loads whatever the server holds at that
     * moment.
     */
    private fun list() = PortfolioTesting.rows(OrderTesting.start(OfflineOrderRequestsPage::class.java, Intent()).findViewById<ListView>(ViewIds.listView))

    @Test
    fun aBuyRequestSentFromItsTicketIsListed() {
        val page = ticket()
        page.findViewById<EditText>(ViewIds.fundEditText).setText("20000000")
        page.findViewById<View>(ViewIds.submitButton).performClick()
        // The yes of the confirmation dialog is what sends the request; the submit only asks.
        dialog()!!.findViewById<View>(ViewIds.yesTextView).performClick()
        waitFor("the request saved") { requests.size == 1 }
        // The text 20000000 is stored as the Long 20,000,000 under the fund key.
        assertEquals(20_000_000L, requests.single()["fund"])
        // The ticket closes itself once the server has saved the request.
        waitFor("the ticket closed") { page.isFinishing }

        val row = list().single()
        // The row shows a title built from the side and the symbol, and the fund with grouping
        // commas.
        assertEquals("خرید فولاد", row.findViewById<TextView>(ViewIds.orderTitleTextView).text.toString())
        assertEquals("20,000,000", row.findViewById<TextView>(ViewIds.fundTextView).text.toString())
    }

    @Test
    fun aRequestIsDeletedFromItsRowMenu() {
        val page = ticket()
        page.findViewById<EditText>(ViewIds.fundEditText).setText("20000000")
        page.findViewById<View>(ViewIds.submitButton).performClick()
        dialog()!!.findViewById<View>(ViewIds.yesTextView).performClick()
        waitFor("the request saved") { requests.size == 1 }

        // Clicking the row's card opens its menu as a dialog.
        list().single().findViewById<View>(ViewIds.cardView).performClick()
        // The row's menu: details, delete.
        dialog()!!.findViewById<ViewGroup>(ViewIds.mainLayout).getChildAt(1).performClick()
        // Confirms the delete in the dialog that follows.
        dialog()!!.findViewById<View>(ViewIds.yesTextView).performClick()
        // The stored request is not removed: single() still finds it, and the wait reads its
        // cancelRequest entry.
        waitFor("the request cancelled") { requests.single()["cancelRequest"] == false }
    }

    @Test
    fun theTicketAsksForWhatTheRequestTypeNeeds() {
        // A buy by amount needs the amount; a sell at a floor price needs both the quantity and the price.
        val buy = ticket()
        // No amount was typed, so the submit opens no confirmation dialog.
        buy.findViewById<View>(ViewIds.submitButton).performClick()
        assertEquals(null, dialog())
        // Side 2 opens the sell ticket; it is used without waiting for its label.
        val sell = OrderTesting.start(AddOfflineOrderPage::class.java, Intent().putExtra("instrument", FOLD)
            .putExtra("orderSide", 2).putExtra("marketId", "1").putExtra("securityId", "1"))
        // Only the quantity is filled, and the price is left empty.
        sell.findViewById<EditText>(ViewIds.quantityEditText).setText("100")
        sell.findViewById<View>(ViewIds.submitButton).performClick()
        assertEquals(null, dialog())
        // Neither refused ticket reached the server.
        assertEquals(0, requests.size)
    }
}
