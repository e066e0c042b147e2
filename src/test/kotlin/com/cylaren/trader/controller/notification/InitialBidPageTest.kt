/*
 * Tests the initial bid page against the fake server. Before each test, the server gets one
 * initial bid for its third instrument with a minimum of 11,000 and a maximum of 12,000, no orders
 * and a large cash balance. LoadingPage then runs until the reminders are stored and HomePage is
 * started. Tests open InitialBidPage with that isin and check four things: the shown limits, the
 * sent buy order, the shortfall offered for a bank top-up, and the reminder alarm with its
 * notification and the intent that notification opens.
 */
package com.cylaren.trader.controller.notification

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.media.NumberFormatter
import app.settings.TradingSettings
import backend.MoneyRoutes
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.loading.LoadingPage
import com.cylaren.trader.controller.notification.broadcast.AlarmBroadcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import testing.AppTesting
import testing.MessagesPartTesting.waitLong

@RunWith(AppTestRunner::class)
class InitialBidPageTest {
    private val server get() = AppTesting.server
    /**
     * This is a getter, so it always reads the third instrument from the current server state.
     */
    private val ipo get() = server.state.instruments[2]

    /** Signs in and runs LoadingPage as the app does: it keeps the initial bids, the instruments and the fee coefficients. */
    @Before
    fun signIn() {
        ShadowChoreographer.setPaused(true)
        val loading = AppTesting.signIn()
        server.state.initialBids.clear()
        // The two numbers are the bid's minimum and maximum price, as the first test reads them
        // back.
        server.state.initialBids.add(Triple(ipo.isin, 11_000L, 12_000L))
        server.state.orders.clear()
        // 500,000,000 is far above any order the tests type. The shortfall test lowers it.
        server.state.cash = 500_000_000L
        val page = Robolectric.buildActivity(LoadingPage::class.java, loading).setup().get()
        // HomePage's start is taken off the started screens, so a test's next start is its own.
        var home: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept in
        // home; a later poll would get null. Both conditions must hold in the same poll.
        waitLong("the bids kept and HomePage started") { home = home ?: shadowOf(page).nextStartedActivity; TradingSettings.getReminders().isNotEmpty() && home != null }
    }

    /**
     * The page is opened with the application context and the isin extra. It then waits until the
     * maximum price text is filled in.
     */
    private fun open() = Robolectric.buildActivity(InitialBidPage::class.java,
        Intent(RuntimeEnvironment.getApplication(), InitialBidPage::class.java).putExtra("isin", ipo.isin)).setup().get().also { page ->
        // The limits are the last texts the bid fills in.
        waitLong("the initial bid") { page.findViewById<TextView>(R.id.maxPriceTextView).text.isNotEmpty() }
    }

    /** Types the price and quantity; the totals wait for the fee and the tradable balance. */
    private fun order(page: InitialBidPage, price: String, quantity: String) {
        page.findViewById<EditText>(R.id.priceEditText).setText(price)
        page.findViewById<EditText>(R.id.unitEditText).setText(quantity)
    }

    /**
     * Parses only the text before the first space. A number followed by a space and a unit yields
     * just the number, and a text with no space is parsed whole.
     */
    private fun amount(page: InitialBidPage, id: Int) = NumberFormatter.parseNumber(page.findViewById<TextView>(id).text.toString().substringBefore(" "))

    @Test
    fun initialBidIsShownWithItsLimitsAndABuyIsSentAndAPageWithoutIsinCloses() {
        // Any media the page plays gets a duration of 300 and no preparation delay, so Robolectric
        // has media info to run with.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val page = open()
        assertEquals(ipo.name, page.findViewById<TextView>(R.id.nameTextView).text.toString())
        assertEquals(page.getString(R.string.ipo_title), page.findViewById<TextView>(R.id.typeTitleTextView).text.toString())
        assertTrue(page.findViewById<View>(R.id.priceEditText).isEnabled)
        assertEquals(listOf(11_000L, 12_000L).map { NumberFormatter.formatLong(it) }, listOf(R.id.minPriceTextView, R.id.maxPriceTextView).map { page.findViewById<TextView>(it).text.toString() })

        order(page, "11500", "100")
        val buy = page.findViewById<TextView>(R.id.buyButton)
        waitLong("the buy button") { buy.isEnabled && buy.isShown }
        // The total is the order's value and its fee.
        assertTrue(amount(page, R.id.totalPriceTextView) > 1_150_000L)
        buy.performClick()
        waitLong("the order") { server.state.orders.isNotEmpty() && page.isFinishing }
        val sent = server.state.orders.single()
        // The buy was sent with side 1 at the typed price and quantity.
        assertEquals(listOf(ipo.isin, 1, 11_500L, 100L), listOf(sent.instrument.isin, sent.side, sent.price, sent.quantity))

        // A page opened without an isin finishes at once.
        assertTrue(Robolectric.buildActivity(InitialBidPage::class.java).setup().get().isFinishing)
    }

    @Test
    fun shortBalanceOffersToTopUpTheShortfallAtTheBank() {
        // 12,000 × 100 is 1,200,000 before the fee, against a balance of 1,000,000. The shortfall
        // must therefore be over 200,000.
        server.state.cash = 1_000_000L
        val page = open()
        order(page, "12000", "100")
        val charge = page.findViewById<View>(R.id.chargeButton)
        waitLong("the top-up offer") { charge.isShown }
        val shortfall = amount(page, R.id.chargeValueTextView)
        // The shortfall is the total minus the tradable amount.
        assertEquals(amount(page, R.id.totalPriceTextView) - amount(page, R.id.tradableAmountTextView), shortfall)
        assertTrue(shortfall > 200_000L)
        charge.performClick()
        var bank: Intent? = null
        waitLong("the bank's page") { bank = bank ?: shadowOf(page).nextStartedActivity; bank != null }
        assertEquals(Intent.ACTION_VIEW, bank!!.action)
        // The bank is opened as a view intent. The server's last online payment carries the
        // shortfall as its price.
        assertEquals(shortfall, MoneyRoutes.state(server).online.last()["price"])
    }

    @Test
    fun reminderAlarmIsSetBeforeTheBidClosesAndPostsANotificationThatOpensTheBid() {
        // Exact alarms are allowed, so scheduling is not refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val context = RuntimeEnvironment.getApplication()
        // What HomePage does once open, with the bids LoadingPage kept.
        TradingSettings.scheduleReminderAlarms()
        val bid = TradingSettings.getReminders().single()
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertTrue(bid.toMillis!! > System.currentTimeMillis())
        // The alarm fires 30 × 60,000 = 1,800,000 ms before the bid closes.
        assertEquals(bid.toMillis!! - 30 * 60_000L, alarm.triggerAtTime)

        // The alarm's saved intent is delivered directly to the receiver, as AlarmManager would
        // deliver it.
        AlarmBroadcast().onReceive(context, shadowOf(alarm.operation).savedIntent)
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, posted.size)
        assertTrue(shadowOf(posted[0]).contentTitle.toString().contains(ipo.name))
        // The first argument is the failure message, so a failure prints the text that was posted.
        assertTrue(shadowOf(posted[0]).contentText.toString(), !shadowOf(posted[0]).contentText.contains("-"))
        val opens = shadowOf(posted[0].contentIntent).savedIntent
        // The notification's content intent opens InitialBidPage for the same isin.
        assertEquals(InitialBidPage::class.java.name, opens.component!!.className)
        assertEquals(ipo.isin, opens.getStringExtra("isin"))
    }
}
