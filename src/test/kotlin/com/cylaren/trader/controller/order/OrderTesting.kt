package com.cylaren.trader.controller.order

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.media.DateUtils
import com.cylaren.trader.controller.search.SearchPage
import java.util.Calendar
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
        // The server's orders, trades, holdings and costs, its drafts and requests, and the app's
        // own order requests are all cleared, so no test sees what an earlier one left.
        state.orders.clear(); state.trades.clear(); state.holdings.clear(); state.costs.clear()
        OrderRoutes.state(server).drafts.clear(); OrderRoutes.state(server).requests.clear()
        OrderRequestManager.orderRequests.clear()
        MarketTesting.load()
        // The send and delete sounds: Robolectric's MediaPlayer has no audio to play.
        AppSettings().setPlaySound(false)
        // Cleared last, so tests see only the requests they cause.
        server.received.clear()
    }

    /** An Activity of [type] started with [intent] (its own extras), as the app starts it. */
    fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    /** The order ticket as the market watch and the instrument page open it: the instrument's isin and the side (1 buy, 2 sell). */
    fun ticket(isin: String = FOLD, side: Int = 1): AddOrderPage =
        ready(start(AddOrderPage::class.java, Intent().putExtra("instrument", isin).putExtra("orderSide", side)))

    /** Waits until [page] is ready: it shows the day's price range of the instrument's figures (asked for as it opens). */
    fun ready(page: AddOrderPage): AddOrderPage = page.also {
        // A digit from 1 to 9 is needed, so a "0" placeholder doesn't count as loaded.
        waitFor("the ticket") { page.findViewById<TextView>(ViewIds.lowerPriceThresholdTextView).text.any { it in '1'..'9' } }
    }

    /** Types [price] and [quantity] into the ticket (when given) and presses its buy or sell button. */
    fun submit(page: AddOrderPage, price: Long? = null, quantity: Long? = null) {
        price?.let { page.findViewById<EditText>(ViewIds.priceEditText).setText(it.toString()) }
        quantity?.let { page.findViewById<EditText>(ViewIds.quantityEditText).setText(it.toString()) }
        // Runs the work the text changes posted before the button reads the fields.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        page.findViewById<View>(ViewIds.submitButton).performClick()
    }

    /** The text of the newest toast with a text (the app's toasts carry their own text view; Robolectric also lists a blank one). */
    fun toast(): String? = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.mapNotNull { (it.view as? TextView)?.text?.toString() }.lastOrNull { it.isNotBlank() }

    /** Types and sends an order from a new ticket: [submit], the send panel listing it, [slideToSend]. */
    fun send(price: Long, quantity: Long, side: Int = 1): AddOrderPage = ticket(side = side).also { page ->
        submit(page, price, quantity)
        // A child in the send panel means the order passed the ticket's checks.
        waitFor("the send panel") { page.findViewById<ViewGroup>(ViewIds.orderListLayout).childCount > 0 }
        slideToSend(page)
    }

    /** Slides the ticket's send panel down, as the customer does to send what it lists. */
    fun slideToSend(page: AddOrderPage) {
        // Collapsing the panel is what sends the order.
        page.findViewById<SlidingUpPanelLayout>(ViewIds.sendLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    /** The home page on its orders tab with [filter] (0 live, 1 today, 4 errors, 5 drafts), as the order status bar opens it. */
    fun ordersTab(filter: Int): HomePage = start(HomePage::class.java, Intent().putExtra("tabNumber", 2).putExtra("filter", filter))
        .also { home -> waitFor("the orders list") { list(home) != null } }

    /** Shows page [index] of the orders tab (R.array.order_types), picked from the list its title opens. */
    fun showPage(home: HomePage, index: Int) {
        // The title opens the list, and the entry is picked by its label.
        home.findViewById<View>(ViewIds.selectLayout).performClick()
        MarketTesting.pick(home.resources.getStringArray(com.cylaren.asatrader.R.array.order_types)[index])
    }

    /** Picks [name] on the instrument search that [home] started for a result, and hands the result back. */
    fun pickInstrument(home: HomePage, name: String) {
        // nextStartedActivityForResult hands each request over once.
        val request = shadowOf(home).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchPage::class.java, request.intent).setup().get()
        search.findViewById<EditText>(ViewIds.actionBarEditText).setText(name)
        // The results are laid out so that they have child views to click.
        val results = search.findViewById<RecyclerView>(ViewIds.searchListView).also { MarketTesting.layout(it) }
        results.getChildAt(0).findViewById<View>(ViewIds.mainLayout).performClick()
        // Hands the search's result back to [home], as the platform would on return.
        shadowOf(home).receiveResult(request.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
    }

    /** Picks the day [days] days ago on the date wheels that [field] opens (day, month and year, as the dialog shows them). */
    fun pickDate(field: View, days: Int) {
        field.performClick()
        waitFor("the date picker") { AppTesting.dialog() is AlertDialog }
        val dialog = AppTesting.dialog() as AlertDialog
        // Collects the wheels in view order. The zip below then takes them as day, month and year.
        fun wheels(v: View): List<NumberPicker> = if (v is NumberPicker) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { wheels(v.getChildAt(it)) } else listOf()
        // The wheels show the Jalali calendar, so the date is converted first.
        val date = DateUtils.convertToJalali(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days) })
        wheels(dialog.window!!.decorView).zip(listOf(date.getDay(), date.getMonth(), date.getYear())).forEach { (wheel, value) -> wheel.value = value }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the picked date reach the field before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The orders list [home] shows now (the tab replaces its first one as it starts). */
    fun list(home: HomePage): OrdersFragment? = fragments(home).filterIsInstance<OrdersFragment>().lastOrNull { it.isResumed && it.view != null }

    /** The rows the orders list shows once it holds [count] orders and its load is done. */
    fun rows(home: HomePage, count: Int): List<View> {
        var rows = listOf<View>()
        waitFor("$count order rows") {
            // Keeps waiting while the list's view is not made yet.
            val view = list(home)?.view ?: return@waitFor false
            val list = view.findViewById<ListView>(ViewIds.listView)
            ((list.adapter as? RecyclingListAdapter<*>)?.items?.size == count && !view.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing)
                .also { if (it) rows = (0 until count).map { list.adapter.getView(it, null, list) } }
        }
        return rows
    }
}
