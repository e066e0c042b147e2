/*
 * Checks the cash statement page against the portfolio the signed-in fixture builds. A deposit is
 * recorded through state.move before the page starts, so it is among the rows read at start. The
 * test then compares the rows' descriptions, the sign of the first row's amount, and the creditor
 * and remaining totals with the ledger and cash in the fixture's state.
 */
package com.cylaren.trader.controller.transactions

import android.widget.ListView
import android.widget.TextView
import app.context.ViewIds
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.PortfolioTesting.amount
import app.portfolio.assets.PortfolioTesting.start
import app.portfolio.assets.PortfolioTesting.state
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class TransactionsPageTest {
    @Before
    fun signIn() = PortfolioTesting.signedIn()

    @Test
    fun statementListsTheMovesOfCashWithTheirTotals() {
        state.move(2_000_000, 3, "واریز", "واریز وجه")
        val page = start(TransactionsPage::class.java)
        val rows = PortfolioTesting.rows(page.findViewById<ListView>(ViewIds.listView))
        // The purchase row comes from the signed-in portfolio itself and precedes the deposit
        // added above, so the list has exactly these two rows in this order.
        assertEquals(listOf("خرید فولاد (1000 سهم)", "واریز وجه"), rows.map { it.findViewById<TextView>(ViewIds.descriptionTextView).text.toString() })
        val debit = state.ledger.first().debit
        // The credit column shows a debit in parentheses, so "(X)" is rewritten as "-X" to compare
        // it with amount(-debit).
        assertEquals(amount(-debit), rows[0].findViewById<TextView>(ViewIds.creditTextView).text.toString().replace("(", "-").replace(")", ""))
        // The totals are filled after the rows, so they are polled. The only credit is the
        // 2,000,000 deposit, so the creditor total must equal it.
        waitFor("the totals") { page.findViewById<TextView>(ViewIds.creditorTextView).text.toString() == amount(2_000_000) }
        assertEquals(amount(state.cash), page.findViewById<TextView>(ViewIds.remainedTextView).text.toString())
    }
}
