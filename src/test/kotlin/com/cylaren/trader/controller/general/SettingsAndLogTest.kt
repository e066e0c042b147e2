/*
 * Drives the settings page and the request log page under Robolectric, and checks both what is
 * stored and what is shown after each step. The settings tests click a button and then pick a row
 * of the list dialog it opens through pick. They read each choice back from a new AppSettings, so
 * a passing check means the choice was saved and not only drawn. The log tests write today's log
 * file before building the page, because the page reads that file when it starts, and then wait
 * for the list to fill.
 */
package com.cylaren.trader.controller.general

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.media.DateUtils
import app.network.RequestLogObject
import app.settings3.AppSettings
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.TwoFactorConfigPage
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.AppTesting.waitFor
import java.io.File

@RunWith(AppTestRunner::class)
class SettingsAndLogTest {
    /** Picks row [index] of the list dialog shown last. */
    private fun pick(index: Int) = AppTesting.dialog()!!.findViewById<LinearLayout>(R.id.mainLayout).getChildAt(index).performClick()

    @Test
    fun settingsStoreTheChoicesAndReportAThemeChange() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to clicks.
        val page = Robolectric.buildActivity(SettingsPage::class.java).setup().get()
        page.findViewById<View>(R.id.defaultStartPageButton).performClick()
        // Row 2 is the third row; the test expects index 2 to be stored and the button to show the
        // tab string followed by the assets string.
        pick(2)
        assertEquals(2, AppSettings().getDefaultStartPage())
        assertEquals("${page.getString(R.string.tab)} ${page.getString(R.string.assets)}", page.findViewById<TextView>(R.id.defaultStartPageButton).text.toString())

        val sound = page.findViewById<SwitchCompat>(R.id.playSoundSwitch)
        // The starting state is read here rather than assumed, so the check holds whichever
        // default the switch starts with.
        val before = sound.isChecked
        sound.performClick()
        assertEquals(!before, AppSettings().isPlaySound())

        page.findViewById<View>(R.id.nightModeButton).performClick()
        // Row 1 of the night mode list is expected to store MODE_NIGHT_YES.
        pick(1)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppSettings().getThemeMode())
        // The theme the app draws by (the technical chart's colours) is the one picked.
        assertTrue(AppSettings().isNightModeEnabled())
        // Leaving the page after a theme change must set RESULT_OK on the activity.
        page.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
    }

    @Test
    fun settingsOpenTheTwoFactorPage() {
        val page = Robolectric.buildActivity(SettingsPage::class.java).setup().get()
        page.findViewById<View>(R.id.twoFactorConfig).performClick()
        // nextStartedActivity takes the intent the click started, and only its target class is
        // compared.
        assertEquals(TwoFactorConfigPage::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
    }

    @Test
    fun requestLogShowsTodaysRequestsButNotSensitiveOnesAndSearches() {
        val app = RuntimeEnvironment.getApplication()
        // The log folder sits in the app's cache directory, and the day's file is named by
        // DateUtils.formatToday.
        val dir = File(app.cacheDir, "requestLogs").apply { mkdirs() }
        val gson = Gson()
        // Each record is written as one JSON line, and every line ends with a newline, including
        // the last.
        File(dir, DateUtils.formatToday()).writeText(listOf(
            RequestLogObject("http://127.0.0.1/api/v1/order/today", DateUtils.formatTimestamp(), "200", "customer", "--", "[]"),
            RequestLogObject("http://127.0.0.1/api/v1/users/changePassword", DateUtils.formatTimestamp(), "200", "customer", "{\"newPassword\":\"x\"}", "{}"),
            RequestLogObject("http://127.0.0.1/api/v1/trade/today", DateUtils.formatTimestamp(), "500", "customer", "--", "{\"message\":\"x\"}"),
        ).joinToString("") { gson.toJson(it) + "\n" })

        val page = Robolectric.buildActivity(RequestsLogPage::class.java).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.simpleRecyclerView)
        // Three records are written but two are expected: the changePassword call is left out of
        // the list.
        waitFor("the log") { list.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, page.findViewById<View>(R.id.emptyTextView).visibility)
        // Each row is bound through the adapter into a fresh holder, so the text is read without
        // depending on which rows are laid out.
        val texts = (0 until 2).map { list.adapter!!.let { a -> a.createViewHolder(list, 0).also { h -> a.bindViewHolder(h, it) } }
            .itemView.findViewById<TextView>(R.id.collapseTextView).text.toString() }
        // The trade record was written last and shows at index 0, so later entries come first.
        assertTrue(texts[0].contains("trade/today"))
        assertTrue(texts.none { it.contains("changePassword") })

        page.findViewById<EditText>(R.id.actionBarEditText).setText("order/today")
        // The count is checked straight after setText with no wait, so the search filters at once.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun requestLogWithoutTodaysFileSaysSo() {
        // No log file is written for today in this test.
        val page = Robolectric.buildActivity(RequestsLogPage::class.java).setup().get()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.emptyTextView).visibility)
        // The empty view must carry a message, not just be visible.
        assertFalse(page.findViewById<TextView>(R.id.emptyTextView).text.isNullOrEmpty())
    }
}
