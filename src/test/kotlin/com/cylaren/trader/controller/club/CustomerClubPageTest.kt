/*
 * Checks the customer club screen: the score earned from trades, cashing part of it into the
 * account, and refusing blank or too-large amounts. Setup turns off two-factor before signing in
 * and makes sure one trade exists, worth the 30,000 score. Expected balances subtract
 * ProfileRoutes' clubCashed, what the server already counts as cashed. The total score stays at
 * 30,000 while the current balance drops.
 */
package com.cylaren.trader.controller.club

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cylaren.asatrader.R
import backend.ProfileRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.shadows.ShadowToast
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class CustomerClubPageTest {
    @Before
    fun signIn() {
        server.state.twoFactor = false
        AppTesting.signIn()
        // 300,000,000 rials traded earn a score of 30,000.
        val s = server.state
        // Adds the trade only when none exist, so the score stays 30,000; its 5,000 and 60,000
        // multiply to the 300,000,000 noted above.
        if (s.trades.isEmpty()) s.trade(s.nextNumber(), s.instruments[0], 1, 5_000, 60_000)
    }

    /**
     * Reads the text of a toast shown with its own TextView; any other toast gives null.
     */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    /**
     * Opens the amount dialog, types the amount, submits and then confirms in the yes/no dialog.
     * It returns the amount dialog, not the confirmation, so callers can check it is still
     * showing.
     */
    private fun transfer(page: CustomerClubPage, amount: String): android.app.Dialog {
        page.findViewById<View>(R.id.transferMoneyButton).performClick()
        val dialog = AppTesting.dialog()!!
        dialog.findViewById<EditText>(R.id.requestedMoneyEditText).setText(amount)
        dialog.findViewById<View>(R.id.registerRequestButton).performClick()
        // The newest dialog here is the confirmation opened by the register button.
        AppTesting.dialog()!!.findViewById<View>(R.id.yesTextView).performClick()
        return dialog
    }

    @Test
    fun clubShowsTheScoreAndCashesItIn() {
        val cashed = ProfileRoutes.state(server).clubCashed
        val page = Robolectric.buildActivity(CustomerClubPage::class.java).setup().get()
        val current = page.findViewById<TextView>(R.id.currentTotalRialTextView)
        waitFor("the club info") { current.text.isNotEmpty() }
        // "%,d" groups thousands, so the expected text reads like 30,000 minus what was already
        // cashed.
        assertEquals("%,d".format(30_000 - cashed), current.text.toString())
        assertEquals("%,d".format(30_000), page.findViewById<TextView>(R.id.totalScoreTextView).text.toString())

        val cash = server.state.cash
        transfer(page, "10,000")
        waitFor("the transfer") { toast() == page.getString(R.string.your_request_accomplished) }
        // The account grows by exactly the amount cashed.
        assertEquals(cash + 10_000, server.state.cash)
        // After 10,000 is cashed the balance becomes 20,000 minus the earlier cash-ins.
        waitFor("the new balance") { current.text.toString() == "%,d".format(20_000 - cashed) }
    }

    @Test
    fun transferAboveTheScoreIsRefusedAndBlankIsAskedFor() {
        val page = Robolectric.buildActivity(CustomerClubPage::class.java).setup().get()
        waitFor("the club info") { page.findViewById<TextView>(R.id.currentTotalRialTextView).text.isNotEmpty() }
        page.findViewById<View>(R.id.transferMoneyButton).performClick()
        // Submitting with the amount left blank.
        AppTesting.dialog()!!.findViewById<View>(R.id.registerRequestButton).performClick()
        assertEquals(page.getString(R.string.please_enter_price), toast())

        val cash = server.state.cash
        val dialog = transfer(page, "99,000,000")
        // The refusal comes from the server and shows as a toast.
        waitFor("the refusal") { toast() == "امتیاز کافی نیست." }
        // A refused transfer leaves the account as it was.
        assertEquals(cash, server.state.cash)
        assertTrue(dialog.isShowing) // the amount stays for another try
    }
}
