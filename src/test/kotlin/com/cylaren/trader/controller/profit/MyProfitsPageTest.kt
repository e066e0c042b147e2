/*
 * Adds one Society for FOLD to the server's list before each test and keeps it in meeting, so the
 * tests can read back what the page saves into it. row() opens MyProfitsPage and expects exactly
 * one row. The edit icon opens a dialog whose save records the received amount, and an amount
 * above the dividend leaves save disabled.
 */
package com.cylaren.trader.controller.profit

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.context.ViewIds
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.PortfolioTesting.FOLD
import app.portfolio.assets.PortfolioTesting.start
import app.portfolio.assets.PortfolioTesting.state
import backend.PortfolioRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor

/** Dividends: the profits of the shares held, and the amount received of one recorded. */
@RunWith(AppTestRunner::class)
class MyProfitsPageTest {
    private lateinit var meeting: PortfolioRoutes.Society

    @Before
    fun signIn() {
        PortfolioTesting.signedIn()
        // Society 9 for FOLD, dated 2026-07-15, with the value 450; the page shows its profit as
        // 450,000.
        meeting = PortfolioRoutes.Society(9, state.instrument(FOLD)!!, "2026-07-15T00:00:00", 450).also { PortfolioRoutes.societies(server).add(it) }
    }

    /**
     * single() fails if the page lists no rows or more than one.
     */
    private fun row(): View = PortfolioTesting.rows(start(MyProfitsPage::class.java).findViewById<ListView>(ViewIds.listView)).single()

    @Test
    fun dividendIsListedAndTheAmountReceivedRecorded() {
        val row = row()
        assertEquals("فولاد", row.findViewById<TextView>(ViewIds.instrumentTextView).text.toString())
        assertEquals("450,000", row.findViewById<TextView>(ViewIds.profitAmountTextView).text.toString())
        row.findViewById<View>(ViewIds.profitEditImageView).performClick()
        val dialog = AppTesting.dialog()!!
        // A new one opens on "received in full", with the whole dividend filled in.
        assertEquals("450000", dialog.findViewById<EditText>(ViewIds.receivedAmountEditText).text.toString().filter { it.isDigit() })
        dialog.findViewById<View>(ViewIds.saveTextView).performClick()
        // Saving unchanged records the whole 450,000 as received.
        waitFor("the amount recorded") { meeting.received == 450_000L }
        // Receiving the whole amount also marks the record cleared.
        assertTrue(meeting.cleared)
    }

    @Test
    fun amountAboveTheDividendCannotBeSaved() {
        row().findViewById<View>(ViewIds.profitEditImageView).performClick()
        val dialog = AppTesting.dialog()!!
        // One more than the 450,000 dividend, which is enough to disable save.
        dialog.findViewById<EditText>(ViewIds.receivedAmountEditText).setText("450001")
        assertFalse(dialog.findViewById<View>(ViewIds.saveTextView).isEnabled)
    }
}
