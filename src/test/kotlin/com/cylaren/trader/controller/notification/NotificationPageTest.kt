/*
 * Opens the page a notification tap starts. With a url extra, the page loads that address in its
 * WebView under the messages title; without one, it closes as it starts.
 */
package com.cylaren.trader.controller.notification

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NotificationPageTest {
    /**
     * A bare intent for the page; each test adds only the extras it needs.
     */
    private fun intent() = Intent(RuntimeEnvironment.getApplication(), NotificationPage::class.java)

    @Test
    fun pushUrlIsOpenedInTheWebView() {
        // A loopback address: the WebView shadow only records the URL, so nothing is fetched.
        val url = "http://127.0.0.1/notice/42"
        val page = Robolectric.buildActivity(NotificationPage::class.java, intent().putExtra("url", url)).setup().get()
        // The shadow's lastLoadedUrl shows what loadUrl was given, with no network involved.
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(page.getString(R.string.messages), page.findViewById<TextView>(R.id.actionBarTitleTextView).text.toString())
    }

    @Test
    fun pushWithoutUrlClosesThePage() {
        val page = Robolectric.buildActivity(NotificationPage::class.java, intent()).setup().get()
        // The page finishes during setup when there is no url extra.
        assertTrue(page.isFinishing)
    }
}
