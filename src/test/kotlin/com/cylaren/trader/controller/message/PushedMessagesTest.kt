/*
 * Feeds pushed payloads straight to the repositories' parsers, the way the push hub delivers them,
 * and checks what the open pages show. For a 120 message, the parse alone must raise the popup and
 * add to the personal tab's badge. For 130, the typical messages are loaded from the server first,
 * then each pushed id list decides which of them the typical messages page shows.
 */
package com.cylaren.trader.controller.message

import android.widget.ListView
import android.widget.TextView
import app.data.repository.MessageRepository
import app.dto.NotificationItem
import backend.MessageRoutes
import com.cylaren.asatrader.R
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import notification.repository.InstanceNotificationRepository
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import testing.AppTesting
import testing.MessagesPartTesting.waitLong
import testing.MessagesPartTesting.items
import velbevex.VelbeVexRepository

/** Messages the push hub delivers: 120 an instant message, 130 the important (typical) messages switched on. */
@RunWith(AppTestRunner::class)
class PushedMessagesTest {
    /**
     * Signs in and resets unread counts before each test, so the badge in the first test starts at
     * zero.
     */
    @Before
    fun signIn() {
        AppTesting.signIn()
        MessageRepository.clearUnread()
    }

    @Test
    fun instantMessageCountsAsUnreadAndPopsUp() {
        // The page opens before the push, so the badge update has to reach a page that is already
        // running.
        val page = Robolectric.buildActivity(MessagesPage::class.java).setup().get()
        // A 120 message as PushManager hands it on: id, type (3 personal), title, body, entry date, -, must-see, instant view, expiry.
        InstanceNotificationRepository.parseMessage(arrayOf("120", "77", "3", "پیام فوری", "حساب شما شارژ شد.", "2026-12-14T07:00:00", "", "false", "true", "2026-12-15T07:00:00"))
        // The popup comes from the parse alone; nothing on the page is clicked.
        waitLong("the popup") { AppTesting.dialog() != null }
        assertEquals("پیام فوری", AppTesting.dialog()!!.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("حساب شما شارژ شد.", AppTesting.dialog()!!.findViewById<TextView>(R.id.descriptionTextView).text.toString())
        assertEquals(page.getString(R.string.personal_messages) + " (۱)", page.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.text.toString())
    }

    @Test
    fun importantMessagesFollowThePushedIds() {
        // Cleared first, so exactly the two entries below are served.
        val typical = MessageRoutes.state(AppTesting.server).typical
        typical.clear()
        // Entries are keyed by id; the text before ***** is the title the page lists.
        typical[1] = "بدهی حساب*****حساب شما بدهکار است."
        typical[2] = "مدارک ناقص*****مدارک خود را کامل کنید."
        // Empties the cached list before loading from the service, so waiting for two entries
        // means the load has finished.
        VelbeVexRepository.messages = listOf()
        VelbeVexRepository().getListFromService().runOn(CoroutineScope(Dispatchers.Main), null)
        waitLong("the typical messages") { VelbeVexRepository.messages.size == 2 }
        val page = Robolectric.buildActivity(TypicalMessagesPage::class.java).setup().get()
        fun shown(what: String) = items(page.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireView().findViewById<ListView>(R.id.listView),
            NotificationItem::class.java, what).map { it.title }
        assertEquals(listOf("بدهی حساب", "مدارک ناقص"), shown("both messages"))
        // With only id 1 pushed, the page drops the second message.
        VelbeVexRepository.activateMessages(arrayOf("130", "1"))
        waitLong("one message left") { shown("one message") == listOf("بدهی حساب") }
        // Ids are joined with "-"; pushing "1-2" lists both messages again and opens a popup.
        VelbeVexRepository.activateMessages(arrayOf("130", "1-2"))
        waitLong("the popup") { AppTesting.dialog() != null }
        // The popup text is the plural string for a count of 1, although the push lists two ids.
        assertEquals(page.resources.getQuantityString(R.plurals.you_have_important_message, 1, 1),
            AppTesting.dialog()!!.findViewById<TextView>(R.id.descriptionTextView).text.toString())
        assertEquals(listOf("بدهی حساب", "مدارک ناقص"), shown("both messages again"))
    }
}
