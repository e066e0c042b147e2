package com.cylaren.trader.controller.order

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
        ready(start(AddOrderPage::class.java, Intent().putExtra("instrument", isin).putExtra("orderSide", side)))

    /** Waits until [page] shows its instrument's figures and takes a price, as the customer sees it before typing. */
    fun ready(page: AddOrderPage): AddOrderPage = page.also {
        waitFor("the ticket") { page.findViewById<TextView>(ViewIds.lastTradePriceTextView).text.isNotEmpty() && page.findViewById<EditText>(ViewIds.priceEditText).isEnabled }
    }

    /** Types [price] and [quantity] into the ticket (when given) and presses its buy or sell button. */
    fun submit(page: AddOrderPage, price: Long? = null, quantity: Long? = null) {
        price?.let { page.findViewById<EditText>(ViewIds.priceEditText).setText(it.toString()) }
        quantity?.let { page.findViewById<EditText>(ViewIds.quantityEditText).setText(it.toString()) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        page.findViewById<View>(ViewIds.submitButton).performClick()
    }

    /** The text of the newest toast with a text (the app's toasts carry their own text view; Robolectric also lists a blank one). */
    fun toast(): String? = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.mapNotNull { (it.view as? TextView)?.text?.toString() }.lastOrNull { it.isNotBlank() }

    /** Types and sends an order from a new ticket: [submit], the send panel listing it, [slideToSend]. */
    fun send(price: Long, quantity: Long, side: Int = 1): AddOrderPage = ticket(side = side).also { page ->
        submit(page, price, quantity)
        waitFor("the send panel") { page.findViewById<ViewGroup>(ViewIds.orderListLayout).childCount > 0 }
        slideToSend(page)
    }

    /** Slides the ticket's send panel down, as the customer does to send what it lists. */
    fun slideToSend(page: AddOrderPage) {
        page.findViewById<SlidingUpPanelLayout>(ViewIds.sendLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    /** The home page on its orders tab with [filter] (0 live, 1 today, 4 errors, 5 drafts), as the order status bar opens it. */
    fun ordersTab(filter: Int): HomePage = start(HomePage::class.java, Intent().putExtra("tabNumber", 2).putExtra("filter", filter))
        .also { home -> waitFor("the orders list") { list(home) != null } }

    /** The orders list [home] shows now (the tab replaces its first one as it starts). */
    fun list(home: HomePage): OrdersFragment? = fragments(home).filterIsInstance<OrdersFragment>().lastOrNull { it.isResumed && it.view != null }

    /** The rows the orders list shows once it holds [count] orders and its load is done. */
    fun rows(home: HomePage, count: Int): List<View> {
        var rows = listOf<View>()
        waitFor("$count order rows") {
            val view = list(home)?.view ?: return@waitFor false
            val list = view.findViewById<ListView>(ViewIds.listView)
            ((list.adapter as? RecyclingListAdapter<*>)?.items?.size == count && !view.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing)
                .also { if (it) rows = (0 until count).map { list.adapter.getView(it, null, list) } }
        }
        return rows
    }
}
