/*
 * Signs in through PortfolioTesting before each test and drives the landscape AssetsPage and the
 * AssetDetailPage it starts. assetPageIntent opens AssetsPage, waits for its two-entry table, taps
 * the holding's info icon and returns the Intent the page started. The tests build AssetDetailPage
 * from that Intent. They check the holding's figures and the eye button's start of
 * MicroTransactionsPage, and the candle strip that a touch on the price bar opens. They also check
 * a second holding bought after sign-in, and that an asset page for an ISIN not held finishes at
 * once.
 */
package com.cylaren.trader.controller.asset

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.ViewIds
import asset.candle.CandleAdapter
import app.portfolio.assets.AssetDetailFragment
import app.portfolio.assets.AssetsListFragment
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.PortfolioTesting.FOLD
import app.portfolio.assets.PortfolioTesting.amount
import app.portfolio.assets.PortfolioTesting.state
import app.portfolio.assets.fragments
import app.portfolio.assets.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.waitFor

/**
 * The landscape assets page (the table on a page of its own), the asset page it opens for a holding, and the
 * transactions of the security that page's eye button opens.
 */
@RunWith(AppTestRunner::class)
class AssetPagesTest {
    /**
     * Each test starts from signedIn's state: one holding of FOLD, its trades placed fresh and the
     * received log emptied.
     */
    @Before
    fun signIn() = PortfolioTesting.signedIn()

    /** AssetsPage's row of the holding, tapped on its info icon: the Intent of the asset page it starts. */
    private fun assetPageIntent(): Intent {
        val page = PortfolioTesting.start(AssetsPage::class.java)
        waitFor("the table") { fragments(page).any { it is AssetsListFragment && (it.view?.findViewById<ListView>(ViewIds.listView)?.adapter?.count ?: 0) == 2 } }
        val list = fragments(page).first { it is AssetsListFragment }.requireView().findViewById<ListView>(ViewIds.listView)
        val row = list.adapter.getView(0, null, list)
        assertTrue(texts(row).toString(), amount(1_000) in texts(row))
        row.findViewById<View>(ViewIds.infoImageView).performClick()
        // The started Intent must name AssetDetailPage; also checks that before handing it back.
        return shadowOf(page).nextStartedActivity.also { assertEquals(AssetDetailPage::class.java.name, it.component?.className) }
    }

    @Test
    fun landscapeTableOpensTheAssetPageOfTheHolding() {
        val page = Robolectric.buildActivity(AssetDetailPage::class.java, assetPageIntent()).setup().get()
        waitFor("the asset page") { fragments(page).any { it is AssetDetailFragment && it.view != null } }
        val detail = fragments(page).first { it is AssetDetailFragment }.requireView()
        val cost = state.costs[FOLD]!!
        // Waits until the cost shows, and reads the other figures only after that.
        waitFor("the holding's figures") { detail.findViewById<TextView>(ViewIds.calculatedAssetCostTextView).text.toString() == amount(cost) }
        assertEquals(amount(1_000), detail.findViewById<TextView>(ViewIds.csdiOnTimeNumberOfSharesTextView).text.toString())
        assertEquals(amount(5_000_000), detail.findViewById<TextView>(ViewIds.calculatedTodayCostTextView).text.toString())
        // The eye opens the transactions of the security.
        val actions = detail.findViewById<LinearLayout>(ViewIds.actionBarLeftBox)
        // The eye button is taken as the last child of the action bar's left box.
        actions.getChildAt(actions.childCount - 1).performClick()
        val transactions = shadowOf(page).nextStartedActivity
        assertEquals(MicroTransactionsPage::class.java.name, transactions.component?.className)
        // The security's id goes to MicroTransactionsPage as a long extra; 0 is what getLongExtra
        // returns when it is absent.
        assertEquals(state.instrument(FOLD)!!.id.toLong(), transactions.getLongExtra("securityId", 0))
        // A refresh while the assets service is out ends with the spinner stopped.
        PortfolioTesting.pullWhileTheAssetsFail(detail.findViewById(ViewIds.swipeLayout))
    }

    @Test
    fun aTouchOnThePriceBarOpensTheCandleStripWithEachPriceInItsPlace() {
        val page = Robolectric.buildActivity(AssetDetailPage::class.java, assetPageIntent()).setup().get()
        waitFor("the asset page") { fragments(page).any { it is AssetDetailFragment && it.view != null } }
        val detail = fragments(page).first { it is AssetDetailFragment }.requireView()
        val bar = detail.findViewById<View>(ViewIds.candleBarView)
        waitFor("the price bar laid out") { bar.width > 0 }
        // A single ACTION_DOWN at the bar's centre, sent once the bar has a width.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.width / 2f, bar.height / 2f, 0))
        // Once laid out, the strip is padded with empty places, so that its first and last prices can reach the middle.
        val strip = detail.findViewById<RecyclerView>(ViewIds.candleRecycler)
        // The strip counts as padded when its first item has view type 0.
        fun padded() = strip.adapter?.let { a -> a.itemCount > 0 && a.getItemViewType(0) == 0 } == true
        waitFor("the padded strip laid out") { padded() && !strip.isLayoutRequested && strip.childCount > 0 }
        val adapter = strip.adapter as CandleAdapter
        // Only children whose tag is a Long are checked, and each tag must equal the value the
        // adapter resolves for that child's position.
        val shown = (0 until strip.childCount).map { strip.getChildAt(it) }.filter { it.tag is Long }
        assertTrue(shown.isNotEmpty())
        shown.forEach { assertEquals(adapter.resolveValueAt(strip.getChildAdapterPosition(it)), it.tag) }
    }

    @Test
    fun landscapeTableStartedOnItsOwnLoadsTheHoldings() {
        // Bought after the app last loaded the assets.
        val ikco = state.instrument("IRO1IKCO0001")!!
        // Trades 100 shares of IKCO at its listed price after signedIn has loaded the assets, so
        // only a fresh load can show it.
        state.trade(0, ikco, 1, ikco.price, 100)
        val page = PortfolioTesting.start(AssetsPage::class.java)
        // Three entries, where the single holding gave two.
        waitFor("both holdings and the totals") { fragments(page).any { it is AssetsListFragment && (it.view?.findViewById<ListView>(ViewIds.listView)?.adapter?.count ?: 0) == 3 } }
    }

    @Test
    fun assetPageOfAnIsinNotHeldCloses() {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), AssetDetailPage::class.java).putExtra("isin", "IRO1IKCO0001")
        // isFinishing right after setup shows that the page closed itself while being created.
        assertTrue(Robolectric.buildActivity(AssetDetailPage::class.java, intent).setup().get().isFinishing)
    }
}
