/*
 * Drives the watch-list screens against the fake server's list of watches: creating one through
 * the search page, editing and deleting from the management page, and reordering. Each test clears
 * the list first and adds its own watches with watch(), then opens the page. Results from the edit
 * or search pages are passed back to the caller through Robolectric shadows. The checks read both
 * the server's watch objects and the titles the RecyclerView lays out.
 */
package com.cylaren.trader.controller.marketwatch

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.icon
import app.marketwatch.MarketTesting.server
import app.marketwatch.MarketTesting.texts
import backend.MarketRoutes
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.search.SearchPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.dialog
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class WatchListsTest {
    /**
     * A getter, so each use reads the live server list that the pages change.
     */
    private val watches get() = MarketRoutes.state(server).watches

    /**
     * Runs before every test, so each one starts with no watches; nextWatchId is not reset, so ids
     * keep growing across tests.
     */
    @Before
    fun noWatchLists() = watches.clear()

    /**
     * Takes the current nextWatchId and then increments it, so each watch gets a fresh id. The
     * watch is added to the server list and returned, so a test can later check the same object
     * the server changes.
     */
    private fun watch(title: String, vararg ids: Int) = MarketRoutes.Watch(MarketRoutes.state(server).nextWatchId++, title, ids.toMutableList(), false).also { watches.add(it) }

    /**
     * Opens the management page, waits for its adapter to be set after the load, then lays the
     * list out so its rows exist as children.
     */
    private fun managementPage(): MarketWatchesManagementPage {
        val page = Robolectric.buildActivity(MarketWatchesManagementPage::class.java, MarketTesting.signedIn(MarketWatchesManagementPage::class.java)).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.watchListRecyclerView)
        waitFor("the watch lists") { list.adapter != null }
        MarketTesting.layout(list)
        return page
    }

    /**
     * Lays the list out again before reading it, because children exist only for laid-out rows;
     * only rows that fit on screen are returned.
     */
    private fun titles(page: Activity): List<String> {
        val list = page.findViewById<RecyclerView>(R.id.watchListRecyclerView)
        MarketTesting.layout(list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.marketWatchTitleTextView).text.toString() }
    }

    @Test
    fun aNewWatchListIsNamedFilledFromTheSearchAndSaved() {
        // A new list: the page opens with no watch in its extras.
        val page = Robolectric.buildActivity(EditMarketWatchPage::class.java, MarketTesting.signedIn(EditMarketWatchPage::class.java)).setup().get()
        page.findViewById<EditText>(R.id.nameEditText).setText("نفتی")
        // The add icon starts the instrument search for a result instead of adding a row directly.
        icon(page, R.drawable.icon_add_white).performClick()
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(SearchPage::class.java.name, pick.intent.component?.className)

        // The search, in its "return" mode, hands the instrument picked back.
        val search = Robolectric.buildActivity(SearchPage::class.java, pick.intent).setup().get()
        search.findViewById<EditText>(R.id.actionBarEditText).setText("وسپه")
        val results = search.findViewById<RecyclerView>(R.id.searchListView)
        MarketTesting.layout(results)
        // Tapping the first result's row is what makes the search, in return mode, finish with the
        // picked instrument.
        results.getChildAt(0).findViewById<View>(R.id.mainLayout).performClick()
        assertTrue(search.isFinishing)
        shadowOf(page).receiveResult(pick.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        // Blank texts in the rows are dropped, so only the picked name is compared.
        assertEquals(listOf("وسپه"), texts(page.findViewById(R.id.instrumentsLayout)).filter { it.isNotEmpty() })

        page.findViewById<View>(R.id.saveButton).performClick()
        waitFor("the watch list saved") { page.isFinishing }
        val saved = watches.single { it.title == "نفتی" }
        // The picked instrument is stored by its id, which is 3 on the fake server.
        assertEquals(listOf(3), saved.instrumentIds)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
    }

    @Test
    fun aWatchListIsEditedFromTheManagementPage() {
        val mine = watch("خودرویی", 1, 2)
        val page = managementPage()
        val list = page.findViewById<RecyclerView>(R.id.watchListRecyclerView)
        // Tapping the row starts the edit page for a result.
        list.getChildAt(0).findViewById<View>(R.id.marketWatchItemLayout).performClick()
        val edit = shadowOf(page).nextStartedActivityForResult
        // The management page uses request code 100 for edits.
        assertEquals(100, edit.requestCode)

        // The edit page is built from the intent the management page sent, so it loads that
        // watch's two instruments.
        val editPage = Robolectric.buildActivity(EditMarketWatchPage::class.java, edit.intent).setup().get()
        val rows = editPage.findViewById<android.widget.LinearLayout>(R.id.instrumentsLayout)
        waitFor("the watch's instruments") { rows.childCount == 2 }
        val fold = (0 until rows.childCount).map { rows.getChildAt(it) }.single { texts(it).contains("فولاد") }
        // Removal takes two taps: the remove button first, then the delete button on the same row.
        fold.findViewById<View>(R.id.removeButton).performClick()
        fold.findViewById<View>(R.id.deleteButton).performClick()
        waitFor("the row removed") { rows.childCount == 1 }
        editPage.findViewById<EditText>(R.id.nameEditText).setText("خودرو")
        editPage.findViewById<View>(R.id.saveButton).performClick()
        waitFor("the edit saved") { editPage.isFinishing }
        // mine is the object kept in the server's list, so the save is seen through it without
        // reading the list again.
        assertEquals("خودرو", mine.title)
        assertEquals(listOf(2), mine.instrumentIds)

        // Returns RESULT_OK with no data; the management page then reloads and shows the new
        // title.
        shadowOf(page).receiveResult(edit.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("خودرو"), titles(page))
    }

    @Test
    fun aWatchListIsDeletedAfterConfirming() {
        watch("اول", 1); watch("دوم", 2)
        val page = managementPage()
        assertEquals(listOf("اول", "دوم"), titles(page))
        val row = page.findViewById<RecyclerView>(R.id.watchListRecyclerView).getChildAt(1)
        row.findViewById<View>(R.id.removeMarketWatchImageView).performClick()
        row.findViewById<View>(R.id.deleteMarketWatchImageView).performClick()
        // The deletion waits for the yes button in the confirm dialog.
        dialog()!!.findViewById<View>(R.id.yesTextView).performClick()
        // Waits for both the server and the list, so the reload after deleting has finished too.
        waitFor("the deletion") { watches.none { it.title == "دوم" } && titles(page) == listOf("اول") }
    }

    @Test
    fun watchListsAreReordered() {
        watch("اول", 1); watch("دوم", 2)
        val page = managementPage()
        // The shuffle icon puts the list into drag mode.
        icon(page, R.drawable.icon_shuffle_white).performClick()
        val list = page.findViewById<RecyclerView>(R.id.watchListRecyclerView)
        // What the drag of the second row's handle above the first does, step by step.
        (list.adapter as MarketWatchesManagementPage.AdapterListDrag).onItemMove(1, 0)
        // The done button is what sends the new order to the server.
        page.findViewById<View>(R.id.actionBarDoneButton).performClick()
        waitFor("the new order saved") { watches.map { it.title } == listOf("دوم", "اول") }
        assertEquals(listOf("دوم", "اول"), titles(page))
    }
}
