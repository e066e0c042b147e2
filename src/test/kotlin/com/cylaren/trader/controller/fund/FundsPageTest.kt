/*
 * Checks the funds hub. There is one list row per fund in the server's money state, and tapping a
 * fund opens a list dialog. Its first option starts FundRequestsPage and its second starts
 * FundTransactionsPage, both for the fund tapped. Row 1 is tapped both times, and both pages get
 * fund id "2".
 */
package com.cylaren.trader.controller.fund

import android.widget.ListView
import app.context.ViewIds
import com.cylaren.trader.controller.fund.MoneyTesting.money
import com.cylaren.trader.controller.fund.MoneyTesting.pick
import com.cylaren.trader.controller.fund.MoneyTesting.rows
import com.cylaren.trader.controller.fund.MoneyTesting.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class FundsPageTest {
    @Before
    fun signIn() = MoneyTesting.signIn()

    @Test
    fun hubListsTheFundsAndOpensTheRequestsAndTurnoverOfOne() {
        val page = start(FundsPage::class.java)
        val list = page.findViewById<ListView>(ViewIds.listView)
        // The adapter can be null until the funds load, so it counts as zero until then.
        waitFor("the funds") { (list.adapter?.count ?: 0) == money.funds.size }
        assertEquals(money.funds.map { it.name }, rows(list))

        shadowOf(list).performItemClick(1)
        pick(0)
        // follow first checks that the started intent names FundRequestsPage, then builds that
        // screen from it.
        val requests = MoneyTesting.follow(shadowOf(page).nextStartedActivity, FundRequestsPage::class.java)
        assertEquals("2", requests.fundId)

        // The same row is tapped again to reach the dialog's second option.
        shadowOf(list).performItemClick(1)
        pick(1)
        val turnover = shadowOf(page).nextStartedActivity
        assertEquals(FundTransactionsPage::class.java.name, turnover.component?.className)
        // The transactions page gets the fund as the "typeId" extra.
        assertEquals("2", turnover.getStringExtra("typeId"))
    }
}
