package app.dramevo

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.marketwatch.MarketTesting
import app.marketwatch.MarketTesting.server
import app.marketwatch.MarketWatchFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.home.HomePage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import testing.AppTesting.waitFor

/** The quick-order dialog, as a long press on a row of the market watch opens it. */
@RunWith(AppTestRunner::class)
class DrameVoDialogTest {
    @Test
    fun aQuickBuyIsSentFromTheWatchRow() {
        // The host's part: the sent-order sound plays (for a moment) as a device's player would.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // tabNumber 1 opens the home page on the market watch tab.
        val home = Robolectric.buildActivity(HomePage::class.java, MarketTesting.load().putExtra("tabNumber", 1)).setup().get()
        fun watch() = home.supportFragmentManager.fragments.filterIsInstance<MarketWatchFragment>().singleOrNull()
        // The list fills only after the data loads, so the test waits for all three rows.
        waitFor("the market watch") { (watch()?.view?.findViewById<ListView>(R.id.listView)?.adapter?.count ?: 0) == 3 }
        val list = watch()!!.requireView().findViewById<ListView>(R.id.listView)
        // Rows are bound by hand through the adapter and found by name, not by position.
        val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.nameTextView).text.toString() == "خودرو" }
        row.findViewById<View>(R.id.mainLayout).performLongClick()

        waitFor("the quick-order dialog") { watch()!!.childFragmentManager.fragments.any { it is DrameVoDialog && it.view != null } }
        val dialog = watch()!!.childFragmentManager.fragments.filterIsInstance<DrameVoDialog>().single().requireView()
        // The price is typed with a group separator and must still arrive as 2300.
        dialog.findViewById<EditText>(R.id.priceEditText).setText("2,300")
        dialog.findViewById<EditText>(R.id.quantityEditText).setText("40")
        dialog.findViewById<View>(R.id.fastBuyButton).performClick()

        waitFor("the order placed") { server.state.orders.isNotEmpty() }
        val order = server.state.orders.single()
        assertEquals("خودرو", order.instrument.name)
        // fastBuyButton sends side 1.
        assertEquals(1, order.side)
        assertEquals(2_300L, order.price)
        assertEquals(40L, order.quantity)
    }
}
