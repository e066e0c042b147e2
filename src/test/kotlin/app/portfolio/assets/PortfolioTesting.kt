package app.portfolio.assets

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.data.instrument.InstrumentRepository
import app.data.repository.AssetRepository
import backend.PortfolioRoutes
import backend.State
import com.cylaren.trader.controller.loading.LoadingPage
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.RuntimeEnvironment
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor

/** The portfolio screens' tests: a signed-in customer with the instruments loaded who holds 1,000 shares of فولاد bought at 5,000. */
object PortfolioTesting {
    val state: State get() = server.state
    const val FOLD = "IRO1FOLD0001"

    fun signedIn() {
        state.trades.clear(); state.holdings.clear(); state.costs.clear(); state.ledger.clear()
        PortfolioRoutes.manuals(server).clear(); PortfolioRoutes.societies(server).clear()
        state.twoFactor = false
        // The loading page's animations repeat for ever: their frames follow the test clock.
        ShadowChoreographer.setPaused(true)
        // Held before the loading page runs, so its prefetch of the assets (which the portfolio screens reuse for 15 s) holds them.
        state.trade(0, state.instrument(FOLD)!!, 1, 5_000, 1_000)
        val loading = Robolectric.buildActivity(LoadingPage::class.java, AppTesting.signIn()).create().start().resume()
        waitFor("the instruments and assets") { InstrumentRepository.findByIsin(FOLD) != null && AssetRepository.findAsset(FOLD) != null }
        loading.pause().stop().destroy()
        server.received.clear()
    }

    fun <T : Activity> start(type: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type).apply(extras)).setup().get()

    /** The rows a paged list shows once its first page came (drawing the loading row loads a page, as on screen). */
    fun rows(list: ListView): List<View> {
        waitFor("the list's rows") {
            val a = list.adapter
            if (a != null && a.count > 0) a.getView(a.count - 1, null, list)
            a != null && (0 until a.count).any { a.getItem(it) !is String }
        }
        return (0 until list.adapter.count).filter { list.adapter.getItem(it) !is String }.map { list.adapter.getView(it, null, list) }
    }

    /**
     * Pulls [layout] down while the assets service is out: the pull hands the page's refresh listener the work, as a
     * swipe does; returns once the failed fetch has come back and the spinner has stopped.
     */
    fun pullWhileTheAssetsFail(layout: SwipeRefreshLayout) {
        val path = "/api/v1/myPortfolio/asset"
        val before = server.received.count { it.path == path }
        state.failing.add(path)
        try {
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            assertTrue(layout.isRefreshing)
            waitFor("the failed fetch and the spinner stopped", 20_000) { server.received.count { it.path == path } > before && !layout.isRefreshing }
        } finally {
            state.failing.remove(path)
        }
    }

    /** "1,234" as the app writes amounts. */
    fun amount(value: Long) = "%,d".format(java.util.Locale.US, value)
}

/** The texts a view tree shows, list rows included (drawn from the list's adapter, as the screen draws them). */
fun texts(view: View?): List<String> = when (view) {
    is ListView -> (0 until (view.adapter?.count ?: 0)).flatMap { texts(view.adapter.getView(it, null, view)) }
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    is TextView -> listOf(view.text.toString())
    else -> listOf()
}

/** Every fragment the activity shows, nested ones included. */
fun fragments(activity: FragmentActivity): List<Fragment> {
    fun all(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
    return all(activity.supportFragmentManager.fragments)
}
