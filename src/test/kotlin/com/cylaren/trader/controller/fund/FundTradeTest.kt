package com.cylaren.trader.controller.fund

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.context.ViewIds
import com.cylaren.trader.controller.fund.MoneyTesting.follow
import com.cylaren.trader.controller.fund.MoneyTesting.money
import com.cylaren.trader.controller.fund.MoneyTesting.rows
import com.cylaren.trader.controller.fund.MoneyTesting.start
import com.cylaren.trader.controller.fund.MoneyTesting.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor
import java.net.URL

/** Buying fund units (registration with the code sent, online payment), the return from the bank, selling, the turnover. */
@RunWith(RobolectricTestRunner::class)
class FundTradeTest {
    @Before
    fun signIn() = MoneyTesting.signIn()

    private fun otpDialog(page: FundIssuePage) =
        (page.supportFragmentManager.findFragmentByTag("otpDialog") as DialogFragment?)?.dialog?.takeIf { it.isShowing }

    /** Confirms the bottom sheet of a purchase or a sale: the agreement ticked, then confirm. */
    private fun confirmSheet() {
        val sheet = AppTesting.dialog()!!
        sheet.findViewById<CheckBox>(ViewIds.agreementCheckbox).isChecked = true
        sheet.findViewById<Button>(ViewIds.confirmButton).performClick()
    }

    @Test
    fun onlinePurchaseRegistersWithTheCodeSentPaysAtTheBankAndTheReturnLinkListsTheOrder() {
        val fund = money.funds[0].apply { registered = false; units = 0 }
        val page = start(FundIssuePage::class.java, "typeId" to fund.id, "cashMode" to false)
        waitFor("the code dialog and the form") { otpDialog(page) != null && page.findViewById<View>(ViewIds.investAmountEditText) != null }
        otpDialog(page)!!.findViewById<EditText>(ViewIds.otpCodeEditText).setText(server.state.sentCodes.last())
        otpDialog(page)!!.findViewById<Button>(ViewIds.okButton).performClick()
        waitFor("the registration") { fund.registered && otpDialog(page) == null }

        page.findViewById<EditText>(ViewIds.investAmountEditText).setText("2250000")
        assertEquals("200 واحد", page.findViewById<TextView>(ViewIds.estimatedQuantityTextView).text.toString())
        page.findViewById<Button>(ViewIds.confirmButton).performClick()
        confirmSheet()
        var bank: Intent? = null
        waitFor("the bank's page") { bank = bank ?: shadowOf(page).nextStartedActivity; bank != null }
        assertEquals(Intent.ACTION_VIEW, bank!!.action)
        assertTrue(page.isFinishing)

        // The customer pays on the bank's page, which sends the browser back to the app's link.
        assertEquals("paid", URL(bank!!.data.toString()).readText())
        val link = Robolectric.buildActivity(AppRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("asatrader://fund-orders"))).setup().get()
        val requests = follow(shadowOf(link).nextStartedActivity, FundRequestsPage::class.java)
        assertTrue(link.isFinishing)
        val list = requests.findViewById<ListView>(ViewIds.listView)
        waitFor("the issuing orders") { (list.adapter?.count ?: 0) > 0 }
        assertTrue(rows(list).first(), rows(list).first().contains("2,250,000"))
        assertEquals(200L, fund.units)
    }

    @Test
    fun saleRevokesTheUnitsTyped() {
        val fund = money.funds[1].apply { units = 10 }
        val page = start(FundRevokePage::class.java, "typeId" to fund.id)
        waitFor("the fund") { page.findViewById<TextView>(ViewIds.licenceCountTextView).text.contains("10") }
        page.findViewById<EditText>(ViewIds.unitCountEditText).setText("3")
        page.findViewById<Button>(ViewIds.confirmButton).performClick()
        confirmSheet()
        waitFor("the sale") { page.isFinishing }
        assertEquals(7L, fund.units)
        assertEquals(page.getString(com.cylaren.asatrader.R.string.revoke_request_successful), toast())
    }

    @Test
    fun turnoverListsTheFundAccountWithItsTotals() {
        val fund = money.funds[1].apply { turnover.clear() }
        fund.book(server.state, 5_000_000, 0, "واریز")
        fund.book(server.state, 0, 4_920_000, "بهای واحدهای صادرشده")
        val page = start(FundTransactionsPage::class.java, "typeId" to fund.id)
        val list = page.findViewById<ListView>(ViewIds.listView)
        waitFor("the turnover") { (list.adapter?.count ?: 0) == 2 }
        assertTrue(rows(list)[1], rows(list)[1].contains("بهای واحدهای صادرشده"))
        // Dated as the app writes dates elsewhere (today's Persian date).
        assertTrue(rows(list)[0], rows(list)[0].contains(app.media.DateUtils.toPersianDate(server.state.now().take(10))))
        assertEquals("5,000,000", page.findViewById<TextView>(ViewIds.creditorTextView).text.toString().trim())
        assertEquals("80,000", page.findViewById<TextView>(ViewIds.remainedTextView).text.toString().trim())
    }
}
