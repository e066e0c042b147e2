/*
 * Shows a page from the host activity's URL in an embedded WebView, so the host must implement
 * UrlProvider. onRefresh loads the page with an optional extra header and shows a progress bar
 * until the page finishes or an error is reported. A Handler posts a screen-tracking task 30
 * seconds after a first view creation and cancels it on pause.
 */
package com.cylaren.trader.controller.instrument.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import views.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import analytics.ScreenTracker
import provider.UrlProvider
import web.WebHeaders

class InstrumentTechnicalViewFragment : ListFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_trading_view
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun loadTradingView() {
        val headers = HashMap<String, String>()
        // The header is added only when headerPair returns a pair. Otherwise the page loads
        // without extra headers.
        val headerPair = WebHeaders.headerPair()
        if (headerPair != null)
            headers[headerPair.first] = headerPair.second

        val webView = findCachedView(ViewIds.webView) as WebView
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        (findCachedView(ViewIds.progressBar) as ProgressBar).visibility = View.VISIBLE

        (findCachedView(ViewIds.webView) as WebView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                (findCachedView(ViewIds.progressBar) as ProgressBar?)?.visibility = View.GONE
            }

            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                (findCachedView(ViewIds.progressBar) as ProgressBar?)?.visibility = View.GONE
            }


            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Every navigation loads in this same WebView, and returning true stops the
                // default handling.
                view.loadUrl(url)
                return true
            }
        }

        (findCachedView(ViewIds.webView) as WebView).loadUrl((hostActivity() as UrlProvider).getUrl(), headers)

    }

    private var handler: Handler? = Handler()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Runs only on a first creation, not on a restore. Any pending callbacks are removed first
        // so that one task is queued.
        if (savedInstanceState == null) {
            handler?.let { it.removeCallbacksAndMessages(null) }
            handler?.postDelayed(TechnicalLoadTask(), secondsToMillis(30))
        }
    }

    class TechnicalLoadTask : Runnable {
        override fun run() {
            ScreenTracker.trackScreen("technical")
        }
    }

    override fun onPause() {
        // Pausing within the 30 seconds cancels tracking, and nothing re-posts the task on resume.
        handler?.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onRefresh() {
        loadTradingView()
    }

    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun findCachedView(id: Int): View? {
        return viewCache[id]
                ?: view?.findViewById<View>(id)
                        ?.let { viewCache[id] = it;it }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
