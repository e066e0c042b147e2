/*
 * Tests the hub's requests page at page index 1. addPage picks a type in the add button's dialog
 * and builds the page the hub started for a result. normalPage fills a normal request, with the
 * account chosen on CustomerAccountsPage. listedAfter hands the result back to the hub and reads
 * the amounts its PaymentRequestsFragment lists. The tests check that a normal request is stored
 * with its state title, that a fast one lowers the server's cash at once, and that refusals from
 * the page and from the server are shown.
 */
package com.cylaren.trader.controller.payment

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.context.ViewIds
import app.payment.fragment.PaymentRequestsFragment
import app.portfolio.assets.fragments
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.fund.MoneyTesting
import com.cylaren.trader.controller.fund.MoneyTesting.money
import com.cylaren.trader.controller.fund.MoneyTesting.pick
import com.cylaren.trader.controller.fund.MoneyTesting.start
import com.cylaren.trader.controller.fund.MoneyTesting.toast
import com.cylaren.trader.controller.payment.add.AddFastPaymentRequestPage
import com.cylaren.trader.controller.payment.add.AddNormalPaymentRequestPage
import com.cylaren.trader.controller.payment.picker.CustomerAccountsPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.server
import testing.AppTesting.waitFor

/** The payments hub's requests: a normal and a fast payment added through the pages its add button offers, then listed. */
@RunWith(AppTestRunner::class)
class PaymentRequestsTest {
    private lateinit var hub: PaymentsPage

    @Before
    fun open() {
        MoneyTesting.signIn()
        money.payments.clear()
        server.received.clear()
        hub = start(PaymentsPage::class.java, "pageIndex" to 1)
    }

    /** The add button's type dialog, row [type] picked: the page it starts for a result, started. */
    private inline fun <reified T : android.app.Activity> addPage(type: Int): Pair<T, android.content.Intent> {
        hub.findViewById<View>(ViewIds.addButton).performClick()
        // Row 0 of the type dialog starts the normal page and row 1 the fast one, as the tests use
        // them.
        pick(type)
        val request = shadowOf(hub).nextStartedActivityForResult
        assertEquals(T::class.java.name, request.intent.component?.className)
        return Robolectric.buildActivity(T::class.java, request.intent).setup().get() to request.intent
    }

    /** The page's result handed back to the hub, and the amounts its list then shows. */
    private fun listedAfter(page: android.app.Activity, intent: android.content.Intent): List<String> {
        waitFor("the page to close") { page.isFinishing }
        shadowOf(hub).receiveResult(intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        // Fragments without a view are skipped, and so are rows with no amountTextView (through
        // mapNotNull).
        fun amounts() = fragments(hub).filter { it is PaymentRequestsFragment && it.view != null }.flatMap { f ->
            val list = f.requireView().findViewById<ListView>(ViewIds.listView)
            (0 until (list.adapter?.count ?: 0)).mapNotNull { list.adapter.getView(it, null, list).findViewById<TextView>(ViewIds.amountTextView)?.text?.toString() }
        }
        waitFor("the list reloaded") { amounts().isNotEmpty() }
        return amounts()
    }

    private fun normalPage(amount: String): Pair<AddNormalPaymentRequestPage, android.content.Intent> {
        // Row 0 starts the normal request page.
        val (page, intent) = addPage<AddNormalPaymentRequestPage>(0)
        page.findViewById<EditText>(R.id.amountEditText).setText(amount)
        // The account, picked on the customer's accounts page it starts for a result.
        page.findViewById<View>(R.id.accountEditText).performClick()
        val pickAccount = shadowOf(page).nextStartedActivityForResult
        // The accounts page the field started is built from that intent, like the pages above.
        val accounts = Robolectric.buildActivity(CustomerAccountsPage::class.java, pickAccount.intent).setup().get()
        val list = accounts.findViewById<ListView>(ViewIds.listView)
        // After loading, the first item that is not a String is clicked. The accounts page's
        // result is then read from it.
        waitFor("the accounts") { MoneyTesting.loaded(list).isNotEmpty() }
        (0 until list.adapter.count).first { list.adapter.getItem(it) !is String }.let { list.adapter.getView(it, null, list).performClick() }
        // Hands the picked account back to the payment page as the system would.
        shadowOf(page).receiveResult(pickAccount.intent, shadowOf(accounts).resultCode, shadowOf(accounts).resultIntent)
        assertEquals("بانک ملت - حساب جاری", page.findViewById<EditText>(R.id.accountEditText).text.toString())
        // The page is returned without waiting for it to close, so a refusal test can check that
        // it stays open.
        page.findViewById<View>(R.id.submitButton).performClick()
        return page to intent
    }

    @Test
    fun normalPaymentRequestIsAddedAndListed() {
        val (page, intent) = normalPage("2000000")
        // 2000000 is listed grouped as 2,000,000 with its unit.
        assertEquals(listOf("2,000,000 ریال"), listedAfter(page, intent))
        // The server's copy of the single request carries this state title.
        assertEquals("در انتظار پرداخت", money.payments.single()["stateTitle"])
    }

    @Test
    fun fastPaymentIsPaidAtOnceAndListed() {
        // The cash before the payment, compared after it.
        val cash = server.state.cash
        val (page, intent) = addPage<AddFastPaymentRequestPage>(1)
        // The account field gets its click listener only once the limits have loaded, so the wait
        // uses that as its sign.
        waitFor("the limits") { page.findViewById<View>(R.id.accountEditText).hasOnClickListeners() }
        page.findViewById<View>(R.id.accountEditText).performClick()
        pick(0)
        page.findViewById<EditText>(R.id.amountEditText).setText("3000000")
        page.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(listOf("3,000,000 ریال"), listedAfter(page, intent))
        // The fast payment takes exactly 3,000,000 off the server's cash.
        assertEquals(cash - 3_000_000, server.state.cash)
    }

    @Test
    fun fastPaymentBelowTheMinimumIsRefusedOnThePage() {
        val (page, _) = addPage<AddFastPaymentRequestPage>(1)
        waitFor("the limits") { page.findViewById<View>(R.id.accountEditText).hasOnClickListeners() }
        page.findViewById<View>(R.id.accountEditText).performClick()
        pick(0)
        // 50000 is refused on the page: the amount_out_of_range toast appears and no
        // addPaymentRequest is sent.
        page.findViewById<EditText>(R.id.amountEditText).setText("50000")
        page.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(page.getString(R.string.amount_out_of_range), toast())
        assertFalse(server.received.any { it.path.endsWith("addPaymentRequest") })
    }

    @Test
    fun normalPaymentAboveThePayableBalanceShowsTheServersRefusal() {
        // One more than the server's cash, so the server refuses the request.
        val (page, _) = normalPage("${server.state.cash + 1}")
        waitFor("the refusal") { toast() == "مانده قابل پرداخت کافی نیست." }
        assertTrue(money.payments.isEmpty())
        // On a refusal the page stays open with the form still filled.
        assertFalse(page.isFinishing)
    }
}
