package app.marketwatch

import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.home.HomePage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.AppTesting.waitFor

@RunWith(RobolectricTestRunner::class)
class MarketWatchFragmentTest {
    private fun watch(home: FragmentActivity) = home.supportFragmentManager.fragments.filterIsInstance<MarketWatchFragment>().single()
    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.nameTextView).text.toString() }

    @Test
    fun publicWatchListsTheMarket() {
        val home = Robolectric.buildActivity(HomePage::class.java, MarketTesting.load().putExtra("tabNumber", 1)).setup().get()
        waitFor("the market watch") { home.supportFragmentManager.fragments.any { it is MarketWatchFragment && (it.view?.findViewById<ListView>(R.id.listView)?.adapter?.count ?: 0) == 3 } }
        val view = watch(home).requireView()
        val list = view.findViewById<ListView>(R.id.listView)
        assertEquals(setOf("فولاد", "خودرو", "وسپه"), names(list).toSet())
    }
}
