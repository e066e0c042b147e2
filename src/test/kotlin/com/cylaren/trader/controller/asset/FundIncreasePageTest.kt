/*
 * Checks that FundIncreasePage lists a capital increase for a share the user holds. A society for
 * FOLD with a gain of 30.0 is added on the server before the page starts, and its single row must
 * show the instrument's name and the applied gain of 300.
 */
package com.cylaren.trader.controller.asset

import android.widget.ListView
import android.widget.TextView
import app.context.ViewIds
import app.portfolio.assets.PortfolioTesting
import app.portfolio.assets.PortfolioTesting.FOLD
import app.portfolio.assets.PortfolioTesting.start
import app.portfolio.assets.PortfolioTesting.state
import backend.PortfolioRoutes
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import testing.AppTesting.server

@RunWith(AppTestRunner::class)
class FundIncreasePageTest {
    @Before
    fun signIn() = PortfolioTesting.signedIn()

    @Test
    fun capitalIncreasesOfTheSharesHeldAreListed() {
        // The 300 expected below matches 30 per cent of 1,000 FOLD shares, the holding the other
        // portfolio tests see after signedIn.
        PortfolioRoutes.societies(server).add(PortfolioRoutes.Society(7, state.instrument(FOLD)!!, "2026-11-20T00:00:00", 0, 30.0))
        val list = start(FundIncreasePage::class.java).findViewById<ListView>(ViewIds.listView)
        val row = PortfolioTesting.rows(list).single()
        assertEquals("فولاد", row.findViewById<TextView>(ViewIds.instrumentTextView).text.toString())
        assertEquals("300", row.findViewById<TextView>(ViewIds.appliedGainTextView).text.toString())
    }
}
