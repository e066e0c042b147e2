/*
 * Robolectric tests of the home screen after sign-in, run against the test server with two-factor
 * off. home signs in, runs LoadingPage, takes the HomePage Intent it starts and builds that
 * activity. The tests then switch bottom-navigation tabs, clearing the one-time hint overlays with
 * tapHints before and after each switch, or read dialogs found through shown. The logout test
 * checks both sides: the activities started locally and the token the server received and then
 * dropped.
 */
package com.cylaren.trader.controller.home

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.ViewIds
import app.login2.ProfileFragment
import app.marketwatch.MarketTesting
import app.marketwatch.MarketWatchFragment
import app.settings.TradingSettings
import app.orders.ui.OrderTabsFragment
import app.portfolio.assets.AssetsFragment
import backend.MessageRoutes
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.loading.LoadingPage
import com.cylaren.trader.controller.user.LoginPage
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowChoreographer
import testing.AppTesting
import showcase.ShowcaseView
import testing.AppTesting.waitFor
import user.UserRepository
import java.time.Duration

/** Home after sign-in: its four tabs, the instant messages and the announcement; log out from the More tab. */
@RunWith(AppTestRunner::class)
class HomeTest {
    private val server = AppTesting.server

    /**
     * Two-factor off lets sign-in finish without a code.
     */
    @Before
    fun plainSignIn() { server.state.twoFactor = false; framesOnClock() }

    /** The stars of LoadingPage fall for ever: frames run only as the clock moves, or idling the looper never ends. */
    private fun framesOnClock() = ShadowChoreographer.setPaused(true)

    /** Signs in, runs LoadingPage as the app does, and starts the HomePage it opens (on the app's default tab). */
    private fun home(): HomePage {
        // signIn returns the Intent that LoadingPage is built from.
        val loading = Robolectric.buildActivity(LoadingPage::class.java, AppTesting.signIn()).setup().get()
        var next: Intent? = null
        waitFor("HomePage") {
            // Drains the started activities up to the first HomePage one; any other Intent read on
            // the way is dropped.
            next = generateSequence { shadowOf(loading).nextStartedActivity }.firstOrNull { it.component?.className == HomePage::class.java.name }
            next != null
        }
        // HomePage is built from the very Intent LoadingPage sent, extras included.
        return Robolectric.buildActivity(HomePage::class.java, next).setup().get()
    }

    /**
     * The newest showing dialog that holds a view with the id.
     */
    private fun shown(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** Lays [list] out so its rows stand, and clicks the row showing [text]. */
    private fun clickRow(list: RecyclerView, text: String) {
        // 4000 pixels of height leave room for every menu row to lay out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Fails, naming the text, when no TextView shows it.
        var row: View? = find(list) ?: throw AssertionError("no row \"$text\"")
        // Climbs to the nearest ancestor with a click listener; if none is found, row ends null
        // and the !! below throws.
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        row!!.performClick()
    }

    /** Taps away the one-time hints shown over [home], as the customer does. */
    private fun tapHints(home: HomePage) = waitFor("the hints tapped away") {
        // Looks at each showing dialog's first content child; a clickable TextView there is the
        // hint that gets tapped.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) }
            .lastOrNull { it is TextView && it.hasOnClickListeners() }?.performClick()
        // waitFor runs the block again until no showcase is left, so hints shown one after another
        // are all tapped.
        !ShowcaseView.isShowing(home)
    }

    @Test
    fun eachTabOpensFromTheMarketWatchTab() {
        val home = home()
        val nav = home.findViewById<BottomNavigationViewEx>(ViewIds.bottomNavigation)
        waitFor("the market-watch tab") { (home.currentFragment as? MarketWatchFragment)?.isResumed == true }
        // Each tab's menu id paired with the fragment it must show.
        for ((tab, type) in listOf(R.id.action_orders to OrderTabsFragment::class.java, R.id.action_assets to AssetsFragment::class.java,
                R.id.action_more to ProfileFragment::class.java)) {
            // Cleared before each switch and again after it, as a newly shown tab may bring hints
            // of its own.
            tapHints(home)
            nav.selectedItemId = tab
            waitFor("the tab ${type.simpleName}") { type.isInstance(home.currentFragment) && home.currentFragment!!.isResumed }
            // A second of clock lets the tab's delayed hints come up before they are tapped away.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            tapHints(home)
            nav.selectedItemId = R.id.action_market_watch
            waitFor("back on the market-watch tab") { (home.currentFragment as? MarketWatchFragment)?.isResumed == true }
        }
    }

    @Test
    fun theMoreTabOpenedAgainAfterItsGuideLeavesTheTabsFree() {
        val home = home()
        val nav = home.findViewById<BottomNavigationViewEx>(ViewIds.bottomNavigation)
        waitFor("the market-watch tab") { (home.currentFragment as? MarketWatchFragment)?.isResumed == true }
        // The first visit shows the More tab's guide, seen once; the second has no guide to wait for.
        repeat(2) {
            tapHints(home)
            nav.selectedItemId = R.id.action_more
            waitFor("the More tab") { (home.currentFragment as? ProfileFragment)?.isResumed == true }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            tapHints(home)
            nav.selectedItemId = R.id.action_market_watch
            waitFor("back on the market-watch tab") { (home.currentFragment as? MarketWatchFragment)?.isResumed == true }
        }
    }

    @Test
    fun theStartAfterLoadingShowsTheAnnouncementAndAsksForSurveys() {
        // Not seen yet, as on a new install (the settings store outlives an earlier test's application).
        TradingSettings.setTimestamp(0)
        home()
        // Waits for the popup and the poll/list request together, as either may come first.
        waitFor("the announcement and the survey request") { shown(ViewIds.readButton) != null && server.received.any { it.path.endsWith("poll/list") } }
        val popup = shown(ViewIds.readButton)!!
        val list = popup.findViewById<RecyclerView>(ViewIds.recyclerView)
        // The popup's list is laid out so its rows are bound before their texts are read.
        MarketTesting.layout(list)
        // The version guide title carries the server's latest version code.
        assertTrue(MarketTesting.texts(list).toString(), "راهنمای نسخه ${server.state.latestVersionCode}" in MarketTesting.texts(list))
        popup.findViewById<View>(ViewIds.readButton).performClick()
        // Reading closes the popup.
        assertFalse(popup.isShowing)
    }

    @Test
    fun logOutFromMoreTabDropsTokenAndOpensLogin() {
        val home = home()
        // Tokens the server had issued before logout, copied so later removals do not change the
        // set.
        val issued = server.state.tokens.toSet()
        home.findViewById<BottomNavigationViewEx>(ViewIds.bottomNavigation).selectedItemId = R.id.action_more
        // Waits for the menu list itself, not only the fragment.
        waitFor("the More tab") { (home.currentFragment as? ProfileFragment)?.view?.findViewById<View>(ViewIds.menuRecyclerView) != null }
        clickRow(home.currentFragment!!.requireView().findViewById(ViewIds.menuRecyclerView), home.getString(R.string.logout))
        // The yes button of the confirmation dialog.
        shown(ViewIds.yesTextView)!!.findViewById<View>(ViewIds.yesTextView).performClick()

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Every activity the application started, drained into a list for the message below.
        val started = generateSequence { app.nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue("started: $started", LoginPage::class.java.name in started)
        assertTrue(home.isFinishing)
        waitFor("the logout call") { server.received.any { it.path.endsWith("users/logout") } }
        val bearer = server.received.last { it.path.endsWith("users/logout") }.bearer
        // The logout call carried one of the tokens issued at sign-in.
        assertTrue(bearer in issued)
        // The server then forgets that token.
        waitFor("the token dropped") { bearer !in server.state.tokens }
        // The app's own state is logged out too.
        assertFalse(UserRepository.isLoggedIn)
    }
}
