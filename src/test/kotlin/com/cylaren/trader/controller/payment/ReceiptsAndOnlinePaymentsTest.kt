/*
 * Tests the online payments tab of the payments hub against the test server's money store. Each
 * test signs in and clears that store first, then adds one online payment before starting the hub
 * on page 3. One test follows the add button to the receipts page. The other starts the hub as a
 * return from a payment and answers its question.
 */
package com.cylaren.trader.controller.payment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.fund.MoneyTesting
import com.cylaren.trader.controller.fund.MoneyTesting.follow
import com.cylaren.trader.controller.fund.MoneyTesting.loaded
import com.cylaren.trader.controller.fund.MoneyTesting.money
import com.cylaren.trader.controller.fund.MoneyTesting.pick
import com.cylaren.trader.controller.fund.MoneyTesting.rows
import com.cylaren.trader.controller.fund.MoneyTesting.start
import com.cylaren.trader.controller.fund.MoneyTesting.texts
import com.cylaren.trader.controller.fund.MoneyTesting.toast
import com.cylaren.trader.controller.payment.add.AddReceiptPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor
import java.io.File

/** The payments hub's receipts (a new one with its photo, then listed) and its online payments. */
@RunWith(AppTestRunner::class)
class ReceiptsAndOnlinePaymentsTest {
    /**
     * The money store lives on the shared server, so it is cleared before each test to keep
     * entries from leaking between tests.
     */
    @Before
    fun signIn() {
        MoneyTesting.signIn()
        money.receipts.clear()
        money.online.clear()
    }

    @Test
    fun onlinePaymentsAreListedAndAddOffersThePaymentPages() {
        // A payment of 7,500,000 dated now, in the map form the money routes serve.
        money.online.add(mutableMapOf("entryDate" to server.state.now(), "price" to 7_500_000L, "status" to "موفق", "traceNo" to "123456789012"))
        // Page index 3 opens the online payments tab.
        val hub = start(PaymentsPage::class.java, "pageIndex" to 3)
        val list = hub.findViewById<ListView>(ViewIds.listView)
        waitFor("the online payments") { (list.adapter?.count ?: 0) == 1 }
        // The row text is the failure message, and the amount must show with grouping.
        assertTrue(rows(list).single(), rows(list).single().contains("7,500,000"))
        hub.findViewById<View>(ViewIds.addButton).performClick()
        // Option 1 of the add dialog must reopen the hub at page index 2.
        pick(1)
        val receipts = shadowOf(hub).nextStartedActivity
        assertEquals(PaymentsPage::class.java.name, receipts.component?.className)
        assertEquals(2, receipts.getIntExtra("pageIndex", 0))
    }

    @Test
    fun aReturnedLaunchListsTheOnlinePaymentsAndAsksToGoOnToTheOrder() {
        money.online.add(mutableMapOf("entryDate" to server.state.now(), "price" to 7_500_000L, "status" to "موفق", "traceNo" to "123456789012"))
        // The return flag makes the hub ask to go on to the order once the list has loaded.
        val hub = start(PaymentsPage::class.java, "pageIndex" to 3, "return" to true)
        waitFor("the online payments") { (hub.findViewById<ListView>(ViewIds.listView)?.adapter?.count ?: 0) == 1 }
        waitFor("the question") { AppTesting.dialog() != null }
        // Answering yes must close the hub with RESULT_OK.
        AppTesting.dialog()!!.findViewById<View>(ViewIds.yesTextView).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(hub).resultCode)
        assertTrue(hub.isFinishing)
    }
}
