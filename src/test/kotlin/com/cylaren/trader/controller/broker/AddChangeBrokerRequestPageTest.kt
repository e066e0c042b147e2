/*
 * Drives the change-broker request screen against the test server. In the first test, instruments
 * are picked on SearchSecuritiesPage and handed back as an activity result. The request is then
 * submitted through a yes/no dialog, and the test reads the result dialog's row for each
 * instrument. The second test checks that an empty selection is refused on the device, before
 * anything is sent. Setup signs in, empties the server's change-broker log and leaves only the
 * first instrument held, at 100. The first test counts on that to expect one saved request and one
 * failure.
 */
package com.cylaren.trader.controller.broker

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import testing.MessagesPartTesting.rows
import testing.MessagesPartTesting.toast

@RunWith(AppTestRunner::class)
class AddChangeBrokerRequestPageTest {
    private val server get() = AppTesting.server
    /**
     * Read through a getter on each use, so it always points at the current server's change-broker
     * log, a list of maps keyed by field name such as "securityName".
     */
    private val requests get() = InfoRoutes.state(server).changeBroker

    @Before
    fun signIn() {
        AppTesting.signIn()
        requests.clear()
        // Clearing before setting means exactly one instrument is held, whatever earlier tests
        // left in the holdings.
        server.state.holdings.clear()
        server.state.holdings[server.state.instruments[0].isin] = 100
    }

    /**
     * Waits until the results show exactly one row titled with the whole text, so a row left over
     * from the previous search is never the one clicked.
     */
    private fun SearchSecuritiesPage.pick(text: String) {
        findViewById<EditText>(R.id.searchEditText).setText(text)
        val box = findViewById<LinearLayout>(R.id.resultsLayout)
        waitLong("the search for $text") { box.childCount == 1 && box.getChildAt(0).findViewById<TextView>(R.id.titleTextView).text == text }
        box.getChildAt(0).performClick()
    }

    @Test
    fun picksAreRequestedAndEachResultShown() {
        // Destructuring takes the first two instruments, so the server state needs at least two;
        // `held` is the one setup gave holdings.
        val (held, other) = server.state.instruments
        val page = Robolectric.buildActivity(AddChangeBrokerRequestPage::class.java).setup().get()
        page.findViewById<View>(R.id.selectInstrumentButton).performClick()
        // The same intent is passed back in receiveResult below, so the page matches the result to
        // the request it started.
        val started = shadowOf(page).nextStartedActivity
        val search = Robolectric.buildActivity(SearchSecuritiesPage::class.java, started).setup().get()
        search.pick(held.name)
        search.pick(other.name)
        search.findViewById<View>(R.id.confirmButton).performClick()
        assertTrue(search.isFinishing)
        // Hands the search page's result intent to the broker page, as Android would after the
        // search page finishes.
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, shadowOf(search).resultIntent)
        val chips = page.findViewById<ViewGroup>(R.id.selectedInstrumentsFlexboxLayout)
        // Chips appear in pick order, one per instrument.
        assertEquals(listOf(held.name, other.name), (0 until chips.childCount).map { chips.getChildAt(it).findViewById<TextView>(R.id.titleTextView).text.toString() })

        page.findViewById<View>(R.id.submitButton).performClick()
        AppTesting.dialog()!!.findViewById<View>(R.id.yesTextView).performClick()
        waitLong("the results") { AppTesting.dialog()?.findViewById<View>(R.id.trustRequestRecyclerView) != null }
        // The server logged a request only for the held instrument, although both were picked.
        assertEquals(listOf(held.name), requests.map { it["securityName"] })
        val result = AppTesting.dialog()!!
        // Waits until the result list has bound both rows.
        val shown = rows(result.findViewById<RecyclerView>(R.id.trustRequestRecyclerView), "the result rows") { it.size == 2 }
        // Each row pairs an instrument with its status, in pick order: the held one saved, the
        // other not.
        assertEquals(listOf(held.name to page.getString(R.string.success_request_save), other.name to page.getString(R.string.not_success_request_save)),
            shown.map { it.findViewById<TextView>(R.id.securityTitleTextView).text.toString() to it.findViewById<TextView>(R.id.statusTextView).text.toString() })
        result.findViewById<View>(R.id.closeButton).performClick()
        // Closing the result dialog ends the page with RESULT_OK for its caller.
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
    }

    @Test
    fun requestWithoutSecuritiesIsNotSent() {
        val page = Robolectric.buildActivity(AddChangeBrokerRequestPage::class.java).setup().get()
        // With nothing picked, the empty-list placeholder shows.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.emptyInstrumentList).visibility)
        page.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(page.getString(R.string.please_select_instrument), toast())
        // Checks every recorded request path, so a refusal made only on the server would still
        // fail here.
        assertFalse(server.received.any { it.path.contains("changeBroker") })
    }
}
