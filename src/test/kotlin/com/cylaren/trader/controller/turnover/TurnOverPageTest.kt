/*
 * Drives the turnover page end to end: its tables for the signed-in portfolio, then the tools
 * sheet that opens the column settings page for a result. The settings page is built by hand from
 * the intent the turnover page asked to start. Its result is passed back by hand with
 * receiveResult, which is what makes the turnover page hide a column group. Columns are shown or
 * hidden through the width of each header cell's layout params: zero means hidden.
 */
package com.cylaren.trader.controller.turnover

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.context.ViewIds
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.PortfolioTesting.amount
import app.portfolio.assets.texts
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.AppTesting.waitFor

/** The portfolio turnover of a period, and the column settings its tools sheet opens. */
@RunWith(AppTestRunner::class)
class TurnOverPageTest {
    /**
     * Set in open before each test; every helper below reads its tables through it.
     */
    private lateinit var page: TurnOverPage

    @Before
    fun open() {
        PortfolioTesting.signedIn()
        page = PortfolioTesting.start(TurnOverPage::class.java)
    }

    private fun table(id: Int) = page.findViewById<TableLayout>(id)
    /**
     * Returns the child views of one TableRow of the given table, the first row by default; it
     * fails with a cast error if that child is not a TableRow.
     */
    private fun cells(id: Int, row: Int = 0) = (table(id).getChildAt(row) as TableRow).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    /**
     * Depth-first search for the first TextView whose whole text equals text; returns null when no
     * view in the tree matches.
     */
    private fun find(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun turnoverListsTheSecurityAndHidesTheColumnsOfAGroupTurnedOff() {
        // One security in the portfolio means one row in both the side header and the data table.
        waitFor("the table") { table(ViewIds.sideHeaderTableView).childCount == 1 && table(ViewIds.dataTableView).childCount == 1 }
        assertEquals(listOf("فولاد"), texts(table(ViewIds.sideHeaderTableView)))
        val row = cells(ViewIds.dataTableView).map { (it.findViewById<TextView>(R.id.textView)).text.toString() }
        assertEquals(amount(1_000), row[7])   // bought in the period
        assertEquals(amount(1_000), row[16])  // held at its end
        // The first seven header cells are the columns of the group switched off below, so they
        // must be visible before the change.
        assertTrue(cells(ViewIds.headerTableView).take(7).all { it.layoutParams.width > 0 })

        // Tools, column settings: the "start of period" group turned off and saved.
        val actions = page.findViewById<LinearLayout>(ViewIds.actionBarLeftBox)
        waitFor("the tools enabled") { actions.getChildAt(0).isEnabled }
        actions.getChildAt(0).performClick()
        AppTesting.dialog()!!.findViewById<View>(ViewIds.columnSettingButton).performClick()
        // The click only records the request, and Robolectric does not start the settings page, so
        // the test builds it from the same intent.
        val request = shadowOf(page).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(TurnOverColumnSettingsPage::class.java, request.intent).setup().get()
        // The first label of the primary column groups is the one turned off; its text is how the
        // group's checkbox is found.
        val group = page.resources.getStringArray(R.array.turnover_primary_columns)[0]
        waitFor("the groups") { find(settings.window.decorView, group) != null }
        (find(settings.window.decorView, group)!!.parent as View).findViewById<CheckBox>(ViewIds.checkBox).performClick()
        settings.findViewById<View>(ViewIds.saveButton).performClick()
        assertTrue(settings.isFinishing)
        // The recorded result is handed back to the turnover page with the request intent, as the
        // system would do when the settings page finishes.
        shadowOf(page).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)

        // The page applies the settings after it gets the result, so the zero widths are polled.
        waitFor("the group's columns hidden") { cells(ViewIds.headerTableView).take(7).all { it.layoutParams.width == 0 } }
        // The eighth column belongs to another group and must stay visible.
        assertTrue(cells(ViewIds.headerTableView)[7].layoutParams.width > 0)
        // The heading cell of the hidden group in the primary header collapses as well.
        assertEquals(0, cells(ViewIds.primaryHeaderTableView)[0].layoutParams.width)
    }
}
