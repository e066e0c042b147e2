/*
 * Opens HomePage on the market-watch tab against MarketTesting's server and drives the quick-order
 * dialog that a long press on the row of خودرو opens. openDialog waits for the watch's list and
 * builds its rows from the adapter. It then long-presses the matching row and waits for the
 * DrameVoDialog among the watch's child fragments. One test fills in price and quantity, taps
 * quick buy and checks the single order the server received. The other recreates the activity and
 * expects the dialog back for the same instrument.
 */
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
    /**
     * The watch is looked up afresh on each call, so after a recreation it finds the new fragment.
     * It is null while there is no watch fragment, or more than one.
     */
    private fun watch(home: HomePage) = home.supportFragmentManager.fragments.filterIsInstance<MarketWatchFragment>().singleOrNull()

    /** The quick-order dialog of خودرو, as a long press on its row opens it. */
    private fun openDialog(home: HomePage): DrameVoDialog {
        waitFor("the market watch") { (watch(home)?.view?.findViewById<ListView>(R.id.listView)?.adapter?.count ?: 0) == 3 }
        val list = watch(home)!!.requireView().findViewById<ListView>(R.id.listView)
        // Rows come from the adapter's getView rather than from laid-out children; first throws
        // when no row is named خودرو.
        val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.nameTextView).text.toString() == "خودرو" }
        row.findViewById<View>(R.id.mainLayout).performLongClick()
        // Waits for the dialog's view and not just the fragment, so the caller's requireView
        // succeeds.
        waitFor("the quick-order dialog") { watch(home)!!.childFragmentManager.fragments.any { it is DrameVoDialog && it.view != null } }
        return watch(home)!!.childFragmentManager.fragments.filterIsInstance<DrameVoDialog>().single()
    }

    @Test
    fun aQuickBuyIsSentFromTheWatchRow() {
        // The host's part: the sent-order sound plays (for a moment) as a device's player would.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val home = Robolectric.buildActivity(HomePage::class.java, MarketTesting.load().putExtra("tabNumber", 1)).setup().get()
        val dialog = openDialog(home).requireView()
        dialog.findViewById<EditText>(R.id.priceEditText).setText("2,300")
        dialog.findViewById<EditText>(R.id.quantityEditText).setText("40")
        dialog.findViewById<View>(R.id.fastBuyButton).performClick()

        waitFor("the order placed") { server.state.orders.isNotEmpty() }
        val order = server.state.orders.single()
        assertEquals("خودرو", order.instrument.name)
        // Side 1 is the buy that the fast-buy button sends, and the price typed with its grouping
        // comma must arrive as 2300.
        assertEquals(1, order.side)
        assertEquals(2_300L, order.price)
        assertEquals(40L, order.quantity)
    }

    @Test
    fun theQuickOrderDialogIsShownAgainAfterARotation() {
        val controller = Robolectric.buildActivity(HomePage::class.java, MarketTesting.load().putExtra("tabNumber", 1)).setup()
        openDialog(controller.get())
        controller.recreate()
        val home = controller.get()
        waitFor("the dialog of the same instrument") {
            watch(home)?.childFragmentManager?.fragments.orEmpty().any { it is DrameVoDialog && it.view != null && it.instrument.name == "خودرو" }
        }
    }
}
