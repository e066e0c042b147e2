/*
 * Opens the home page on its More tab as the signed-in customer that PortfolioTesting prepares,
 * then taps the customer financial status button. The panel that appears must show the server
 * state's cash, formatted by amount, as both the last and the available balance. Its transactions
 * button must start TransactionsPage.
 */
package app.trade.otp

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.context.ViewIds
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.PortfolioTesting.amount
import app.portfolio.assets.PortfolioTesting.state
import app.portfolio.assets.fragments
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.transactions.TransactionsPage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import testing.AppTesting
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class CustomerStatusViewTest {
    /**
     * Runs before each test. It clears the fake server's trades, holdings, costs and ledger, and
     * goes through the loading page so the instruments and assets are already held.
     */
    @Before
    fun signIn() = PortfolioTesting.signedIn()

    @Test
    fun financialStatusShowsTheBalancesAndOpensTheStatement() {
        // The extra asks HomePage to open at tab 4, which the wait below treats as the More tab.
        val intent = Intent(RuntimeEnvironment.getApplication(), HomePage::class.java).putExtra("tabNumber", 4)
        val home = Robolectric.buildActivity(HomePage::class.java, intent).setup().get()
        // fragments() also walks nested child fragments, so the button is found whichever fragment
        // holds it.
        waitFor("the More tab") { fragments(home).any { it.view?.findViewById<View>(ViewIds.customerFinancialStatusButton) != null } }
        fragments(home).first { it.view?.findViewById<View>(ViewIds.customerFinancialStatusButton) != null }.requireView()
            .findViewById<View>(ViewIds.customerFinancialStatusButton).performClick()
        // The panel shows as a dialog, and the wait lasts until one of its views exists before
        // anything is read from it.
        waitFor("the panel") { AppTesting.dialog()?.findViewById<View>(ViewIds.lastBalanceTextView) != null }
        val panel = AppTesting.dialog()!!
        assertEquals(amount(state.cash), panel.findViewById<TextView>(ViewIds.lastBalanceTextView).text.toString())
        assertEquals(amount(state.cash), panel.findViewById<TextView>(ViewIds.availableBalanceTextView).text.toString())
        panel.findViewById<View>(ViewIds.transactionsButton).performClick()
        // Robolectric only records the started intent and does not launch the page, so the test
        // compares the class name of the intent's target.
        assertEquals(TransactionsPage::class.java.name, org.robolectric.Shadows.shadowOf(home).nextStartedActivity.component?.className)
    }
}
