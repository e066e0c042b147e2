/*
 * Checks the two ways a tapped notification leaves the app's router. A direct tap that carries a
 * url opens the browser with the given headers. A push payload that the filter does not accept as
 * the broker's goes through the push library's open handler and only opens the sign-in page.
 */
package com.cylaren.trader.controller.helper

import analytics.PayloadParser
import android.content.Intent
import com.cylaren.trader.controller.user.LoginPage
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NotificationRouterActivityTest {
    @Test
    fun aTappedLinkOpensInTheBrowserWithItsHeaders() {
        // The headers extra is copied onto the browser intent unchanged.
        val tap = Intent().putExtra("url", "https://news.example/item/7")
            .putExtra("com.android.browser.headers", "token=abc")
        val router = Robolectric.buildActivity(NotificationRouterActivity::class.java, tap).setup().get()

        val opened = shadowOf(router).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://news.example/item/7", opened.dataString)
        assertEquals("token=abc", opened.getStringExtra("com.android.browser.headers"))
        // The router only forwards the tap and finishes itself.
        assertTrue(router.isFinishing)
    }

    @Test
    fun aTappedPushGoesThroughTheHandlerAndOneNotSignedByTheBrokerOnlyOpensTheApp() {
        // The payload's data field is itself JSON, escaped inside a string.
        val json = "{\"type\":\"open_browser\",\"data\":\"{\\\"url\\\":\\\"https://news.example/item/7\\\"}\"}"
        val data = JSONObject().put("json", json).put("signed_json", "c2lnbmVk")
        // The push filter doesn't take it for the broker's own either.
        assertNull(PayloadParser.parse(data))
        // The open is passed to the push library's handler, which starts the next page.
        OneSignal.handleNotificationOpen(data)
        // The intent is read from the application shadow, not from an activity.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginPage::class.java.name, opened.component?.className)
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
