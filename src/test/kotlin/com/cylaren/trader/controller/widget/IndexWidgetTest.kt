/*
 * Checks that the index widget fills its views when it gets its own update action. The widget is
 * created through the shadow AppWidgetManager, and its update is sent straight to a new
 * IndexWidget. The views are applied once the unauthenticated market index request returns. The
 * test then checks the index text, the rounding of its change, and the visibility of the time and
 * error texts.
 */
package com.cylaren.trader.controller.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.MessagesPartTesting.waitLong

@RunWith(AppTestRunner::class)
class IndexWidgetTest {
    @Test
    fun updateFillsTheWidgetWithTheMarketIndex() {
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // Earlier requests are skipped, so only the widget's own request is checked.
        val asked = AppTesting.server.received.size
        // Creates an instance of the widget in the shadow manager; getViewFor returns the views
        // that updates for this id are applied to.
        val id = manager.createWidget(IndexWidget::class.java, R.layout.widget_index)
        val widget = manager.getViewFor(id)
        // The widget's own refresh (its alarm's broadcast).
        IndexWidget().onReceive(context, Intent(context, IndexWidget::class.java).setAction("ACTION_UPDATE"))
        // The views are applied on the request's thread: wait for the last of them (the trend icon).
        waitLong("the index shown") { widget.findViewById<View>(R.id.trendingImageView).visibility == View.VISIBLE }
        assertTrue(widget.findViewById<TextView>(R.id.marketIndexTextView).text.isNotEmpty())
        assertTrue(AppTesting.server.received.drop(asked).any { it.path.endsWith("market/unAuthorizedIndexData") })
        val change = widget.findViewById<TextView>(R.id.marketIndexChangeTextView).text.toString()
        // Rounded as the market-watch index is: "9,268.01 (0.92%)".
        assertTrue(change, Regex("""[\d,]+\.\d\d \([\d,]+\.\d\d%\)""").matches(change))
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.timeTextView).visibility)
        // A successful update shows the time and hides the error text.
        assertEquals(View.INVISIBLE, widget.findViewById<View>(R.id.errorTextView).visibility)
    }
}
