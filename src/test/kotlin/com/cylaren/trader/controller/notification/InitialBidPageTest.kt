package com.cylaren.trader.controller.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.dto.InitialBid
import com.google.gson.Gson as ItemSerializer
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.notification.broadcast.AlarmBroadcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.MessagesPartTesting.waitLong

@RunWith(RobolectricTestRunner::class)
class InitialBidPageTest {
    private val server get() = AppTesting.server
    private val ipo get() = server.state.instruments[2]

    @Before
    fun signIn() {
        AppTesting.signIn()
        server.state.initialBids.clear()
        server.state.initialBids.add(Triple(ipo.isin, 11_000L, 12_000L))
        server.state.orders.clear()
    }

    private fun open() = Robolectric.buildActivity(InitialBidPage::class.java,
        Intent(RuntimeEnvironment.getApplication(), InitialBidPage::class.java).putExtra("isin", ipo.isin)).setup().get().also { page ->
        // The bid's callback fills the page on the IO thread (fetchBid runs on Dispatchers.IO): the limits are its last texts.
        waitLong("the initial bid") { page.findViewById<TextView>(R.id.maxPriceTextView).text.isNotEmpty() }
    }

    @Test
    fun initialBidIsShownWithItsLimitsAndAPageWithoutIsinCloses() {
        val page = open()
        assertEquals(ipo.name, page.findViewById<TextView>(R.id.nameTextView).text.toString())
        assertEquals(page.getString(R.string.ipo_title), page.findViewById<TextView>(R.id.typeTitleTextView).text.toString())
        assertTrue(page.findViewById<View>(R.id.priceEditText).isEnabled)
        assertEquals(listOf(11_000L, 12_000L).map { app.media.NumberFormatter.formatLong(it) }, listOf(R.id.minPriceTextView, R.id.maxPriceTextView).map { page.findViewById<TextView>(it).text.toString() })
        assertTrue(Robolectric.buildActivity(InitialBidPage::class.java).setup().get().isFinishing)
    }

    @Test
    fun reminderAlarmPostsANotificationThatOpensTheBid() {
        val context = RuntimeEnvironment.getApplication()
        val bid = com.google.gson.Gson().fromJson("{\"nscId\":\"${ipo.isin}\",\"instrumentName\":\"${ipo.name}\",\"isRegularRelease\":true}", InitialBid::class.java)
        // The alarm's extra as TradingSettings.scheduleReminderAlarms builds it.
        AlarmBroadcast().onReceive(context, Intent(context, AlarmBroadcast::class.java).putExtra("data", ItemSerializer().toJson(bid).toString()))
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, posted.size)
        assertTrue(shadowOf(posted[0]).contentTitle.toString().contains(ipo.name))
        val opens = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(InitialBidPage::class.java.name, opens.component!!.className)
        assertEquals(ipo.isin, opens.getStringExtra("isin"))
    }
}
