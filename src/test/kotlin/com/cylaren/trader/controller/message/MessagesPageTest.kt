/*
 * Checks the messages page's tabs against messages put on the fake server. The tests cover the
 * personal, broker, market and account tabs, their unread badges, the hand-over to the personal
 * tab when there are no broker messages, search, and mark-all-read. Unread counts come from
 * running the instant-messages load before the page opens. The extension helpers always read the
 * fragment currently in frameLayout, because the page swaps fragments as tabs change.
 */
package com.cylaren.trader.controller.message

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.data.repository.MessageRepository
import app.dto.NotificationItem
import app.dto.VelbeVexDto
import app.messages.AccountListFragment
import app.messages.MarketMessagesFragment
import app.messages.PersonalMessagesFragment
import app.messages.PublicMessagesFragment
import backend.MessageRoutes
import com.cylaren.asatrader.R
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import notification.repository.InstanceNotificationRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import testing.AppTesting
import testing.MessagesPartTesting.waitLong
import testing.MessagesPartTesting.items
import testing.MessagesPartTesting.row
import velbevex.VelbeVexRepository

@RunWith(AppTestRunner::class)
class MessagesPageTest {
    /**
     * Getters, so each use reads the current test server and its message list.
     */
    private val server get() = AppTesting.server
    private val messages get() = MessageRoutes.state(server).messages

    /**
     * Before each test: signs in, empties the server's messages and resets MessageRepository's
     * unread counts, so every badge starts from zero.
     */
    @Before
    fun signIn() {
        AppTesting.signIn()
        messages.clear()
        MessageRepository.clearUnread()
    }

    /**
     * requireView throws if the shown fragment has no view yet, so callers wait for the fragment
     * type first.
     */
    private fun MessagesPage.list() = supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireView().findViewById<ListView>(R.id.listView)
    private fun MessagesPage.shown() = supportFragmentManager.findFragmentById(R.id.frameLayout)!!
    private fun MessagesPage.tab(i: Int) = findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!
    private fun titles(page: MessagesPage, what: String) = items(page.list(), NotificationItem::class.java, what).map { it.title }

    @Test
    fun inboxTabsListTheirMessagesAndShowingOneMarksItRead() {
        // Only this message is marked instant, so it is the only one counted as unread below.
        MessageRoutes.post(server, "personal", "سفارش انجام شد", "خرید ۱۰ سهم انجام شد.", instant = true)
        MessageRoutes.post(server, "broker", "ساعت کار کارگزاری", "کارگزاری تا ساعت ۱۶ باز است.")
        MessageRoutes.post(server, "market", "توقف نماد", "نماد نمونه متوقف شد.")
        // Each entry's text is split at *****: the part before it is the title the account tab
        // lists. Only the entry flagged true is expected there.
        VelbeVexRepository.messages = listOf(VelbeVexDto(1, true, "حساب شما*****حساب شما فعال شد."), VelbeVexDto(2, false, "خاموش*****-"))
        // The start's instant messages tell which are unread.
        InstanceNotificationRepository().getMessages().runOn(CoroutineScope(Dispatchers.Main), null)
        // Waits until the unread count is 1, that is, only the instant personal message.
        waitLong("the unread messages") { MessageRepository.countUnreadType3() == 1 }

        val page = Robolectric.buildActivity(MessagesPage::class.java).setup().get()
        // When broker messages exist, the page opens on the public messages fragment.
        assertTrue(page.shown() is PublicMessagesFragment)
        assertEquals(listOf("ساعت کار کارگزاری"), titles(page, "the broker messages"))
        // The personal tab's label carries the unread count in parentheses, in Persian digits.
        assertEquals(page.getString(R.string.personal_messages) + " (۱)", page.tab(0).text.toString())

        page.tab(0).select()
        waitLong("the tab's list") { page.shown() is PersonalMessagesFragment }
        assertEquals(listOf("سفارش انجام شد"), titles(page, "the personal messages"))
        assertEquals("خرید ۱۰ سهم انجام شد.", row(page.list(), 0).findViewById<TextView>(R.id.descriptionTextView).text.toString())
        // Showing the message marks it seen on the server, and after that the tab label drops its
        // count.
        waitLong("the message marked read") { messages[0].seen }
        assertEquals(page.getString(R.string.personal_messages), page.tab(0).text.toString())
        // The button is disabled once nothing is left unread.
        assertFalse(page.findViewById<View>(R.id.markAllReadButton).isEnabled)

        page.tab(2).select()
        waitLong("the tab's list") { page.shown() is MarketMessagesFragment }
        assertEquals(listOf("توقف نماد"), titles(page, "the market messages"))
        page.tab(3).select()
        waitLong("the tab's list") { page.shown() is AccountListFragment }
        assertEquals(listOf("حساب شما"), titles(page, "the account messages"))
    }

    @Test
    fun emptyBrokerTabHandsOverToPersonalAndSearchFilters() {
        // Two personal messages; the second one told is expected to be listed first.
        MessageRoutes.tell(server, "واریز", "مبلغ به حساب واریز شد.")
        MessageRoutes.tell(server, "سفارش", "سفارش ثبت شد.")
        val page = Robolectric.buildActivity(MessagesPage::class.java).setup().get()
        // With no broker messages, the page hands over to the personal tab by itself.
        waitLong("the personal tab") { page.shown() is PersonalMessagesFragment }
        // Newest first: the message told second comes first in the list.
        assertEquals(listOf("سفارش", "واریز"), titles(page, "the personal messages"))
        page.findViewById<EditText>(R.id.searchEditText).setText("واریز")
        // Typing in the search box narrows the list to titles matching the text.
        waitLong("the search") { titles(page, "the found messages") == listOf("واریز") }
    }

    @Test
    fun markAllReadClearsTheBadges() {
        // A long message stays unread until opened.
        MessageRoutes.post(server, "broker", "اطلاعیه", "متن بلند اطلاعیه کارگزاری ".repeat(8), instant = true)
        InstanceNotificationRepository().getMessages().runOn(CoroutineScope(Dispatchers.Main), null)
        // Waits for the broker unread count to become 1 before the page opens, so the badge shows
        // it.
        waitLong("the unread messages") { MessageRepository.countUnreadType1() == 1 }
        val page = Robolectric.buildActivity(MessagesPage::class.java).setup().get()
        // Tab 1 is the broker tab.
        assertEquals(page.getString(R.string.broker_messages) + " (۱)", page.tab(1).text.toString())
        page.findViewById<View>(R.id.markAllReadButton).performClick()
        // The label change is checked right after the click, with no wait.
        assertEquals(page.getString(R.string.broker_messages), page.tab(1).text.toString())
        // The click also resets this repository count to zero.
        assertEquals(0, MessageRepository.unreadCount2)
    }
}
