/*
 * Each test signs in and opens ManualTransactionsPage. add goes through AddManualTransactionPage,
 * which the list starts for a result: the test fills in the form, confirm accepts the yes dialog,
 * and the result is handed back with receiveResult. rows(old) waits until the list's adapter has
 * been replaced, because a reload builds a new adapter. The tests then check the server's manual
 * trades and the portfolio's holdings.
 */
package com.cylaren.trader.controller.asset

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.context.ViewIds
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.PortfolioTesting.FOLD
import app.portfolio.assets.PortfolioTesting.state
import backend.PortfolioRoutes
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.fund.MoneyTesting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppTesting.server
import testing.AppTesting.waitFor

/** Trades done elsewhere: added through AddManualTransactionPage, listed, applied to the portfolio or deleted. */
@RunWith(AppTestRunner::class)
class ManualTransactionsPageTest {
    private lateinit var page: ManualTransactionsPage
    /**
     * A getter over the server's stored manual trades, read again on each use.
     */
    private val manuals get() = PortfolioRoutes.manuals(server)

    @Before
    fun open() {
        PortfolioTesting.signedIn()
        page = PortfolioTesting.start(ManualTransactionsPage::class.java)
    }

    /** The list's rows once the adapter set after [old] (a reload builds a new one) has its first page. */
    private fun rows(old: Any? = null): List<View> {
        val list = page.findViewById<ListView>(ViewIds.listView)
        // Compares by identity with the old adapter; when old is null, any adapter passes.
        waitFor("the list reloaded") { list.adapter != null && list.adapter !== old }
        return PortfolioTesting.rows(list)
    }

    /** Adds a trade through the add page the list's button starts for a result, and hands its result back. */
    private fun add(side: Int, quantity: String) {
        // Taken before the add, so rows(old) waits for the reload that the result triggers.
        val old = page.findViewById<ListView>(ViewIds.listView).adapter
        page.findViewById<View>(ViewIds.addButton).performClick()
        // The intent the list page started for a result; it must target AddManualTransactionPage.
        val request = shadowOf(page).nextStartedActivityForResult
        assertEquals(AddManualTransactionPage::class.java.name, request.intent.component?.className)
        val add = Robolectric.buildActivity(AddManualTransactionPage::class.java, request.intent).setup().get()
        // For SELL the sell button is tapped; for any other side the form's initial side is kept.
        if (side == AddManualTransactionPage.SELL) add.findViewById<View>(R.id.sellButton).performClick()
        add.findViewById<EditText>(R.id.instrumentEditText).setText(FOLD)
        add.findViewById<EditText>(R.id.priceEditText).setText("5100")
        add.findViewById<EditText>(R.id.quantityEditText).setText(quantity)
        add.findViewById<EditText>(R.id.dateEditText).setText("1405/09/20")
        add.findViewById<View>(R.id.submitButton).performClick()
        confirm()
        waitFor("the page to close") { add.isFinishing }
        // Hands the add page's result code and intent to the list page, as onActivityResult would.
        shadowOf(page).receiveResult(request.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        rows(old)
    }

    /** Says yes to the confirmation shown (the list's loading dialog may come and go over it). */
    private fun confirm() {
        // Takes the last dialog that is showing and has a yes button, which skips the loading
        // dialog.
        fun shown() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(ViewIds.yesTextView) != null }
        waitFor("the confirmation") { shown() != null }
        shown()!!.findViewById<View>(ViewIds.yesTextView).performClick()
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun addedTradeIsListedAndAppliedToThePortfolio() {
        add(AddManualTransactionPage.BUY, "200")
        val row = rows().single()
        assertEquals("فولاد", text(row, ViewIds.instrumentTextView))
        assertEquals("در انتظار اعمال", text(row, ViewIds.statusTextView))
        // The adapter before the apply, so the status is read from the reloaded list.
        val old = page.findViewById<ListView>(ViewIds.listView).adapter
        row.findViewById<View>(ViewIds.applyButton).performClick()
        confirm()
        // The buy of 200 raises the held FOLD from 1,000 to 1,200.
        waitFor("the trade applied") { state.holdings[FOLD] == 1_200L }
        assertEquals("تأییدشده", text(rows(old).single(), ViewIds.statusTextView))
    }

    @Test
    fun saleOfMoreThanIsHeldWaitsAndCanBeDeleted() {
        // The 5,000 sold are more than the 1,000 held, so the trade stays registered and cannot be
        // applied.
        add(AddManualTransactionPage.SELL, "5000")
        val row = rows().single()
        assertEquals("ثبت‌شده", text(row, ViewIds.statusTextView))
        assertEquals(View.GONE, row.findViewById<View>(ViewIds.applyButton).visibility)
        row.findViewById<View>(ViewIds.deleteButton).performClick()
        confirm()
        waitFor("the trade deleted") { manuals.isEmpty() }
        // Deleting an unapplied trade leaves the holding at 1,000.
        assertEquals(1_000L, state.holdings[FOLD])
    }

    @Test
    fun incompleteTradeIsRefusedWithoutARequest() {
        // Opened directly, with the quantity and date left empty.
        val add = PortfolioTesting.start(AddManualTransactionPage::class.java)
        add.findViewById<EditText>(R.id.instrumentEditText).setText(FOLD)
        add.findViewById<EditText>(R.id.priceEditText).setText("5100")
        add.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(add.getString(R.string.fill_all_fields), MoneyTesting.toast())
        // Refused on the device: no request whose path contains ManualTradeAsset reaches the
        // server.
        assertFalse(server.received.any { it.path.contains("ManualTradeAsset") })
        assertFalse(add.isFinishing)
    }
}
