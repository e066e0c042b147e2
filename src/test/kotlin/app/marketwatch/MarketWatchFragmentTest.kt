/*
 * Tests the market-watch fragment on HomePage, opened with the intent from MarketTesting.load and
 * awaited until its list holds three rows. Rows are read by asking the adapter for each view
 * directly, so names and changes do not depend on layout. The column test instead lays out the
 * window and compares the on-screen positions of the header and the first row, then drives the
 * activity through pause and restart.
 */
package app.marketwatch

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.ui.ColumnFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.home.HomePage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class MarketWatchFragmentTest {
    /**
     * single throws unless HomePage holds exactly one MarketWatchFragment.
     */
    private fun watch(home: FragmentActivity) = home.supportFragmentManager.fragments.filterIsInstance<MarketWatchFragment>().single()
    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.nameTextView).text.toString() }
    private fun open() = Robolectric.buildActivity(HomePage::class.java, MarketTesting.load()).setup().also { home ->
        waitFor("the market watch") { home.get().supportFragmentManager.fragments.any { it is MarketWatchFragment && (it.view?.findViewById<ListView>(R.id.listView)?.adapter?.count ?: 0) == 3 } }
    }

    /** The change under the last price of each row (a suspended instrument shows none). */
    private fun changes(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.associate {
        // Keyed by the row's name; the value is the small text inside the first value column.
        it.findViewById<TextView>(R.id.nameTextView).text.toString() to it.findViewById<View>(ColumnFragment.columnIds[0]).findViewById<TextView>(R.id.smallTextView).text.toString()
    }

    @Test
    fun publicWatchListsTheMarket() {
        // One instrument is suspended so its row shows -- while the others show 0.00%.
        MarketTesting.server.state.instrument("IRO1SIPA0001")!!.suspended = true
        val home = open().get()
        val list = watch(home).requireView().findViewById<ListView>(R.id.listView)
        assertEquals(setOf("فولاد", "خودرو", "وسپه"), names(list).toSet())
        assertEquals(mapOf("فولاد" to "0.00%", "خودرو" to "0.00%", "وسپه" to "--"), changes(list))
    }

    /** Where each shown column of a header or row stands on screen: the name first, then the value columns. */
    private fun columns(line: View, name: Int) = (listOf(line.findViewById<View>(name)) + ColumnFragment.columnIds.map { line.findViewById<View>(it) }
        .filter { it.visibility == View.VISIBLE }).map { IntArray(2).apply { it.getLocationInWindow(this) }[0] to it.width }

    @Test
    fun headerLabelsStandOverTheirValuesAndIconsDoNotDoubleOnReturn() {
        val controller = open()
        val view = watch(controller.get()).requireView()
        MarketTesting.layout(controller.get().window.decorView)
        val list = view.findViewById<ListView>(R.id.listView)
        // Header and first row become lists of (left x, width) for the name and each visible
        // column, so equality means each label stands exactly over its value.
        assertEquals(columns(view.findViewById<View>(R.id.nameColumn).parent as View, R.id.nameColumn), columns(list.getChildAt(0), R.id.nameTextView))

        // Back from another page after a while, the tab refreshes: its three action-bar icons stay three.
        controller.pause().stop()
        // Sleeps 600 ms between stop and restart so the return counts as after a while.
        Thread.sleep(600)
        controller.restart().start().resume()
        // Exactly three children means the refresh did not add the icons a second time.
        assertEquals(3, view.findViewById<ViewGroup>(R.id.actionBarRightBox).childCount)
    }
}
