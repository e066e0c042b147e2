package com.cylaren.trader.controller.order

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import adapter.RecyclingListAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.context.ViewIds
import app.marketwatch.MarketTesting
import app.order.item.OrdersFragment
import app.order2.OrderRequestManager
import app.portfolio.assets.fragments
import app.settings3.AppSettings
import backend.OrderRoutes
import backend.State
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.order.add.AddOrderPage
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.AppTesting.waitFor

/** The order tests: a signed-in customer with the instruments loaded, no orders, drafts or off-market requests yet. */
object OrderTesting {
    val server get() = AppTesting.server
    val state: State get() = server.state
    const val FOLD = "IRO1FOLD0001"

    fun signedIn() {
        state.orders.clear(); state.trades.clear(); state.holdings.clear(); state.costs.clear()
        OrderRoutes.state(server).drafts.clear(); OrderRoutes.state(server).requests.clear()
        OrderRequestManager.orderRequests.clear()
        MarketTesting.load()
        // The send and delete sounds: Robolectric's MediaPlayer has no audio to play.
        AppSettings().setPlaySound(false)
        server.received.clear()
    }

    /** An Activity of [type] started with [intent] (its own extras), as the app starts it. */
    fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    /** The order ticket as the market watch and the instrument page open it: the instrument's isin and the side (1 buy, 2 sell). */
    fun ticket(isin: String = FOLD, side: Int = 1): AddOrderPage =
        start(AddOrderPage::class.java, Intent().putExtra("instrument", isin).putExtra("orderSide", side)).also { page ->
            waitFor("the ticket") { page.findViewById<EditText>(ViewIds.priceEditText).isEnabled }
        }

    /** Types [price] and [quantity] into the ticket (when given) and presses its buy or sell button. */
    fun submit(page: AddOrderPage, price: Long? = null, quantity: Long? = null) {
        price?.let { page.findViewById<EditText>(ViewIds.priceEditText).setText(it.toString()) }
        quantity?.let { page.findViewById<EditText>(ViewIds.quantityEditText).setText(it.toString()) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        page.findViewById<View>(ViewIds.submitButton).performClick()
    }

    /** Slides the ticket's send panel down, as the customer does to send what it lists. */
    fun slideToSend(page: AddOrderPage) {
        page.findViewById<SlidingUpPanelLayout>(ViewIds.sendLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    /** The home page on its orders tab with [filter] (0 live, 1 today, 4 errors, 5 drafts), as the order status bar opens it. */
    fun ordersTab(filter: Int): OrdersFragment {
        val home = start(HomePage::class.java, Intent().putExtra("tabNumber", 2).putExtra("filter", filter))
        waitFor("the orders list") { fragments(home).any { it is OrdersFragment && it.view != null } }
        return fragments(home).filterIsInstance<OrdersFragment>().single()
    }

    /** The rows the orders list shows once it holds [count] orders and its load is done. */
    fun rows(fragment: OrdersFragment, count: Int): List<View> {
        val list = fragment.requireView().findViewById<ListView>(ViewIds.listView)
        val swipe = fragment.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
        waitFor("$count order rows") { (list.adapter as? RecyclingListAdapter<*>)?.items?.size == count && !swipe.isRefreshing }
        return (0 until count).map { list.adapter.getView(it, null, list) }
    }
}
