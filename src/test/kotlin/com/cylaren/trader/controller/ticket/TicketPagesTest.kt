/*
 * Walks through support tickets. TicketsPage's add button starts AddTicketPage, whose submit
 * stores a ticket on the server. A fresh TicketsPage then lists it and opens TicketPage, where the
 * first reply is built from the location and description, and a sent reply is stored and reloaded.
 * The tickets property reads the server's InfoRoutes state on each use, and the setup empties it,
 * so each test starts with none. The second test checks that an incomplete form and an empty reply
 * raise toasts and send neither add request.
 */
package com.cylaren.trader.controller.ticket

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.dto.ChatReply as Reply
import app.dto.Ticket
import backend.InfoRoutes
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import testing.MessagesPartTesting.toast

@RunWith(AppTestRunner::class)
class TicketPagesTest {
    /**
     * A getter, so each read sees the server's current tickets.
     */
    private val tickets get() = InfoRoutes.state(AppTesting.server).tickets

    @Before
    fun signIn() {
        AppTesting.signIn()
        // Emptied after signing in, so the lists below hold only this test's ticket.
        tickets.clear()
    }

    @Test
    fun ticketIsOpenedListedAndAnswered() {
        val list = Robolectric.buildActivity(TicketsPage::class.java).setup().get()
        list.findViewById<android.view.View>(R.id.addButton).performClick()
        // The add page is built from the intent the add button started.
        val add = Robolectric.buildActivity(AddTicketPage::class.java, shadowOf(list).nextStartedActivity).setup().get()
        add.findViewById<EditText>(R.id.subjectEditText).setText("خطای ورود")
        add.findViewById<EditText>(R.id.locationEditText).setText("صفحه ورود")
        add.findViewById<EditText>(R.id.descriptionEditText).setText("کد تایید نمی‌رسد")
        add.findViewById<android.view.View>(R.id.submitButton).performClick()
        waitLong("the ticket sent") { add.isFinishing }
        // The add page closes with RESULT_OK after the server stores the ticket.
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertEquals(listOf("خطای ورود"), tickets.map { it.subject })

        // A new list page, so it loads the ticket stored since the first one opened.
        val again = Robolectric.buildActivity(TicketsPage::class.java).setup().get()
        val listView = again.findViewById<ListView>(R.id.listView)
        assertEquals(listOf("خطای ورود"), items(listView, Ticket::class.java, "the tickets").map { it.subject })
        row(listView, 0).performClick()
        val page = Robolectric.buildActivity(TicketPage::class.java, shadowOf(again).nextStartedActivity).setup().get()
        val replies = page.findViewById<ListView>(R.id.listView)
        // The first reply is a label and the location, a newline, then the description.
        assertEquals("محل خطا: صفحه ورود\nکد تایید نمی‌رسد", items(replies, Reply::class.java, "the replies")[0].reply)
        page.findViewById<EditText>(R.id.editText).setText("هنوز نرسیده است")
        page.findViewById<android.view.View>(R.id.sendButton).performClick()
        // Two replies: the opening one built from the form, then this one.
        waitLong("the reply sent") { tickets[0].replies.size == 2 }
        // Each reply is a pair whose first item is its text.
        assertEquals("هنوز نرسیده است", tickets[0].replies[1].first)
        waitLong("the replies reloaded") { items(replies, Reply::class.java, "the replies").size == 2 }
    }

    @Test
    fun incompleteTicketAndEmptyReplyAreRefused() {
        // The count so far, so only requests made after this point are checked at the end.
        val asked = AppTesting.server.received.size
        // Built with no intent; only the subject is filled.
        val add = Robolectric.buildActivity(AddTicketPage::class.java).setup().get()
        add.findViewById<EditText>(R.id.subjectEditText).setText("خطای ورود")
        add.findViewById<android.view.View>(R.id.submitButton).performClick()
        assertEquals(add.getString(R.string.ticket_fill_form_error), toast())
        assertFalse(add.isFinishing)
        val page = Robolectric.buildActivity(TicketPage::class.java, android.content.Intent()
            .putExtra("data", "{\"id\":1,\"subject\":\"s\",\"supportCode\":\"1\",\"stateTitle\":\"t\"}")).setup().get()
        page.findViewById<android.view.View>(R.id.sendButton).performClick()
        assertEquals(page.getString(R.string.ticket_fill_text_error), toast())
        // Counts only requests made after the mark above, and neither add path may appear.
        assertEquals(0, AppTesting.server.received.drop(asked).count { it.path.endsWith("ticketing/add") || it.path.endsWith("ticketing/addDetail") })
    }
}
