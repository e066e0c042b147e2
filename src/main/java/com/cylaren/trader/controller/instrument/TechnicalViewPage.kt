/*
 * Hosts TradingViewFragment for one instrument, gives it the instrument's URL through UrlProvider,
 * and lets the user switch screen orientation. onCreate needs "isin" and "from" extras. On first
 * creation it logs an open event when "from" is "index", then adds the fragment. An action bar
 * icon switches requestedOrientation and logs switches to landscape.
 */
package com.cylaren.trader.controller.instrument

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import app.ui.AnalyticsLogger

import activity.BaseActivity

import com.cylaren.asatrader.R

import com.cylaren.trader.controller.instrument.`interface`.UrlProvider

import app.instrument.detail.TradingViewFragment

import app.dto.StockInfo

import util.ViewUtils

class TechnicalViewPage : BaseActivity(), UrlProvider {
    /**
     * Builds a StockInfo with only isin set. isin is lateinit, so this call must come after
     * readIsinArgs has run.
     */
    override fun getUrl(): String {
        val stock = StockInfo().apply { isin = this@TechnicalViewPage.isin }
        return stock.getTradingViewUrl()
    }

    private fun onOrientationClick(view: View) {
        // Requests the opposite of the current orientation.
        requestedOrientation =
            if (ViewUtils.isLandscape(this@TechnicalViewPage)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Only switches to landscape are logged.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            AnalyticsLogger.logWithParam("landscape_button_clicked", "source", "technical")
    }

    private lateinit var isin: String
    private lateinit var openedFrom: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trading_view)
        if (!readIsinArgs()) {
            finish()
            return
        }
        // savedInstanceState is null only on first creation, so recreations such as rotation do
        // not log the event again.
        if (savedInstanceState == null && openedFrom == "index")
            AnalyticsLogger.logWithParam("technical_page_opened", "source", openedFrom)
        initContent(savedInstanceState)
    }

    private fun readIsinArgs(): Boolean = try {
        isin = intent.extras!!.getString("isin")!!
        openedFrom = intent.extras!!.getString("from")!!
        true
    } catch (e: Exception) {
        false
    }

    private fun initContent(savedInstanceState: Bundle?) {
        setupOrientationButton()
        if (savedInstanceState == null)
            // On recreation the fragment manager restores the existing fragment. Replacing only on
            // first creation keeps a second instance from being added.
            supportFragmentManager.beginTransaction().replace(R.id.container, TradingViewFragment()).commit()
    }

    private fun setupOrientationButton() {
        setActionBarTitle("")
        // The icon shows the orientation a tap will switch to.
        val iconId = if (ViewUtils.isLandscape(this)) R.drawable.icon_portrait else R.drawable.icon_landscape
        addLeftIcon(iconId) { onOrientationClick(it) }
    }

    companion object
}
