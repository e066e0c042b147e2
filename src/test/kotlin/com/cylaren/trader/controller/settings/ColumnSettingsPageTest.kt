/*
 * Opens InstrumentPage for IRO1FOLD0001, waits for its details tab, and follows the shuffle icon
 * to ColumnSettingsPage, built from the intent the page started. It checks the listed rows, resets
 * them with the refresh icon and saves. It then opens the instrument page again to count the rows
 * its details list now shows.
 */
package com.cylaren.trader.controller.settings

import android.widget.TextView
import app.instrument.detail.InstrumentDetailFragment
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.icon
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.waitFor

/** The row settings of the instrument's details, as its page opens them. */
@RunWith(AppTestRunner::class)
class ColumnSettingsPageTest {
    private fun instrumentPage() = Robolectric.buildActivity(InstrumentPage::class.java,
        MarketTesting.signedIn(InstrumentPage::class.java, "isin" to "IRO1FOLD0001", "openType" to 1)).setup().get()

    /**
     * Lays the whole window out 20,000 pixels tall so every row is a child of the list and
     * childCount counts them all.
     */
    private fun rows(page: android.app.Activity, fragmentList: DragListView): Int {
        val list = fragmentList.recyclerView
        MarketTesting.layout(page.window.decorView, height = 20_000)
        return list.childCount
    }

    @Test
    fun theDetailsRowsAreListedInOrderAndAResetShowsThemAll() {
        val page = instrumentPage()
        waitFor("the details tab") { page.supportFragmentManager.fragments.any { it is InstrumentDetailFragment && it.view != null } }
        icon(page, R.drawable.icon_shuffle_white).performClick()
        // The settings page is built from the intent the shuffle icon started.
        val settings = Robolectric.buildActivity(ColumnSettingsPage::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val list = settings.findViewById<DragListView>(R.id.dragListView).recyclerView
        // The tall layout makes every settings row a child, so the titles below cover the whole
        // list.
        MarketTesting.layout(settings.window.decorView, height = 20_000)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.titleTextView).text.toString() }
        // The rows after the instrument's name (the details' items 1 to 11, prices first), as the tab shows them: ten, then the others.
        assertEquals(11, titles.size - 1)
        assertEquals("قیمت‌ها", titles.first())
        assertEquals(listOf(settings.getString(R.string.other_rows), "جزئیات معاملات"), titles.takeLast(2))

        // The reset is kept only after save; the new instrument page below shows its effect.
        icon(settings, R.drawable.icon_refresh_white).performClick()
        settings.findViewById<android.view.View>(R.id.saveButton).performClick()
        assertTrue(settings.isFinishing)

        // Every row is shown now: the name and all the others.
        val again = instrumentPage()
        waitFor("the details with every row") {
            val fragment = again.supportFragmentManager.fragments.filterIsInstance<InstrumentDetailFragment>().singleOrNull()
            // Twelve rows: the instrument's name and the eleven others, with none hidden after the
            // reset.
            fragment?.view != null && rows(again, fragment.requireView().findViewById(R.id.dragListView)) == 12
        }
    }
}
