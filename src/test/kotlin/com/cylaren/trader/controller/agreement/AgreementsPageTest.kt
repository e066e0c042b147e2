/*
 * Tests the agreements list, content and history pages against the agreements in InfoRoutes.
 * Before each test the user signs in and every agreement is reset to unanswered with an empty
 * history. Pages are chained by hand: tapping a row's button starts an activity, and the test
 * builds that activity from the shadow's next started intent. The accept and reject buttons are
 * checked by their effect on the server's agreed flag.
 */
package com.cylaren.trader.controller.agreement

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import android.widget.CompoundButton
import android.widget.TextView
import app.dto.Agreement
import app.dto.AgreementHistory
import backend.InfoRoutes
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.MessagesPartTesting.waitLong
import testing.MessagesPartTesting.items
import testing.MessagesPartTesting.row

@RunWith(AppTestRunner::class)
class AgreementsPageTest {
    /**
     * A getter, so it reads the server's current state each time it is used.
     */
    private val agreements get() = InfoRoutes.state(AppTesting.server).agreements

    @Before
    fun signIn() {
        AppTesting.signIn()
        // Sets agreed to null and clears the history of each agreement, so the earlier test's
        // answers do not carry over.
        agreements.forEach { it.agreed = null; it.history.clear() }
    }

    @Test
    fun agreementIsReadAcceptedAndListedInItsHistory() {
        val list = Robolectric.buildActivity(AgreementsPage::class.java).setup().get()
        val listView = list.findViewById<ListView>(R.id.listView)
        // The list must show every agreement the server holds, in the same order.
        assertEquals(agreements.map { it.title }, items(listView, Agreement::class.java, "the agreements").map { it.title })
        row(listView, 0).findViewById<TextView>(R.id.viewButton).performClick()
        // Builds the page that the row's view button started, from the intent the list page sent.
        val content = Robolectric.buildActivity(AgreementContentPage::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals(agreements[0].body, content.findViewById<TextView>(R.id.contentTextView).text.toString())
        val accept = content.findViewById<TextView>(R.id.acceptButton)
        // Accept stays disabled until the agreement switch is checked.
        assertFalse(accept.isEnabled)
        content.findViewById<CompoundButton>(R.id.agreementSwitch).isChecked = true
        accept.performClick()
        waitLong("the agreement signed") { content.isFinishing }
        // The content page returns RESULT_OK and the server records the agreement as agreed.
        assertEquals(Activity.RESULT_OK, shadowOf(content).resultCode)
        assertEquals(true, agreements[0].agreed)

        // A new list page loads the agreements again, and the first one now shows as agreed.
        val again = Robolectric.buildActivity(AgreementsPage::class.java).setup().get()
        val agreed = items(again.findViewById(R.id.listView), Agreement::class.java, "the agreements again")
        assertEquals(true, agreed[0].isAgree)
        row(again.findViewById(R.id.listView), 0).findViewById<TextView>(R.id.historyButton).performClick()
        val history = Robolectric.buildActivity(AgreementHistoryPage::class.java, shadowOf(again).nextStartedActivity).setup().get()
        assertEquals(agreements[0].title, history.findViewById<TextView>(R.id.agreementTitleTextView).text.toString())
        // The history of the first agreement holds a single entry, the acceptance.
        assertEquals(listOf(true), items(history.findViewById(R.id.listView), AgreementHistory::class.java, "the history").map { it.isAgree })
    }

    @Test
    fun refusalIsSentAndAPageWithoutItsExtrasCloses() {
        // An intent carrying the id, name and content extras the content page reads.
        val content = Robolectric.buildActivity(AgreementContentPage::class.java, Intent().putExtra("id", "2")
            .putExtra("name", agreements[1].title).putExtra("content", agreements[1].body)).setup().get()
        content.findViewById<TextView>(R.id.rejectButton).performClick()
        waitLong("the refusal sent") { content.isFinishing }
        // Rejecting sets the server's flag to false rather than leaving it null.
        assertEquals(false, agreements[1].agreed)
        // With only the id extra present, the page finishes at once.
        assertTrue(Robolectric.buildActivity(AgreementContentPage::class.java, Intent().putExtra("id", "2")).setup().get().isFinishing)
    }
}
