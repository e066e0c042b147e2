/*
 * Tests MicroTransactionsPage, which lists the trades of one security given by its securityId and
 * name extras. Two trades are added on the server, one for FOLD and one for another instrument.
 * The page's first tab is selected, and the list in its AssetTransactionsFragment must show only
 * FOLD's trades, each with the number of shares held after it.
 */
package com.cylaren.trader.controller.asset

import android.widget.ListView
import android.widget.TextView
import app.context.ViewIds
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.PortfolioTesting.FOLD
import app.portfolio.assets.PortfolioTesting.amount
import app.portfolio.assets.PortfolioTesting.state
import app.portfolio.assets.fragments
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.AppTesting.waitFor

/** The transactions of one security, as the asset page's eye opens it (securityId, name). */
@RunWith(AppTestRunner::class)
class MicroTransactionsPageTest {
    @Before
    fun signIn() = PortfolioTesting.signedIn()

    @Test
    fun tradesOfTheSecurityAreListedWithTheSharesHeldAfterEach() {
        val fold = state.instrument(FOLD)!!
        // A trade on FOLD with side 2, a price of 5,200 and 400 shares; the first row shows it as
        // a sale.
        state.trade(0, fold, 2, 5_200, 400)
        // A trade on another instrument, which must not appear in this list.
        state.trade(0, state.instrument("IRO1IKCO0001")!!, 1, 2_300, 50)
        val page = PortfolioTesting.start(MicroTransactionsPage::class.java) { putExtra("securityId", fold.id.toLong()); putExtra("name", fold.name) }
        page.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(0)!!.select()
        // The fragment's view exists only after the tab has been selected, so the test waits for
        // it.
        waitFor("the per-trade tab") { fragments(page).any { it is app.portfolio.assets.AssetTransactionsFragment && it.view != null } }
        val list = fragments(page).first { it is app.portfolio.assets.AssetTransactionsFragment }.requireView().findViewById<ListView>(ViewIds.listView)
        val rows = PortfolioTesting.rows(list)
        // Two rows: the new sale and FOLD's earlier trade.
        assertEquals(2, rows.size)
        // Newest first: the sale of 400 leaves 600.
        assertEquals("فروش", rows[0].findViewById<TextView>(ViewIds.transactionTypeTextView).text.toString())
        assertEquals(amount(600), rows[0].findViewById<TextView>(ViewIds.totalSharesTextView).text.toString())
        assertEquals(amount(5_200), rows[0].findViewById<TextView>(ViewIds.priceTextView).text.toString())
        // The earlier row shows 1,000 held, and 1,000 − 400 gives the 600 shown after the sale.
        assertEquals(amount(1_000), rows[1].findViewById<TextView>(ViewIds.totalSharesTextView).text.toString())
    }
}
