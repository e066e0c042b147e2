/*
 * Shows a web chart whose URL comes from the host activity and sends the primary bearer header
 * with the request. It also reports a "technical" analytics event once the screen has stayed up
 * for thirty seconds. onRefresh triggers loadChart. onViewCreated schedules the event on the
 * fragment's Handler, and onPause clears everything queued on it.
 */
package app.instrument.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.context.ViewIds
import app.network.ApiServiceFactory
import app.ui.ColumnFragment
import app.ui.AnalyticsTracker
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.instrument.`interface`.UrlProvider

class TradingViewFragment : ColumnFragment() {

    /**
     * The no-argument Handler binds to the creating thread's Looper and holds the delayed
     * analytics runnable.
     */
    private var handler: Handler? = Handler()

    /**
     * Nested rather than inner, so it keeps no reference to the fragment.
     */
    class DelayedTechnicalRunnable : Runnable {
        override fun run() {
            AnalyticsTracker.completeEvent("technical")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_trading_view
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Reports the "technical" event after the chart has been shown for 30 seconds
        if (bundle == null) {
            // Clears anything already queued so only one event is pending.
            handler?.removeCallbacksAndMessages(null)
            handler?.postDelayed(DelayedTechnicalRunnable(), 30.secondsToMillis())
        }
    }

    override fun onPause() {
        // Drops the pending event, so leaving after 20 seconds cancels the report, and nothing
        // reschedules it on resume.
        handler?.removeCallbacksAndMessages(null)
        super.onPause()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadChart() {
        // Extra request headers for loadUrl; stays empty when no bearer header is available.
        val map: MutableMap<String?, String?> = HashMap()
        val authHeader = ApiServiceFactory.primaryBearerHeader
        if (authHeader != null) {
            // The pair's first value is used as the header name and the second as its value.
            map[authHeader.first] = authHeader.second
        }
        requireView().findViewById<WebView?>(ViewIds.webView)!!.settings.setJavaScriptEnabled(true)
        requireView().findViewById<WebView?>(ViewIds.webView)!!.settings
            .setJavaScriptCanOpenWindowsAutomatically(true)
        // The spinner stays visible until the page finishes loading or reports an error.
        requireView().findViewById<ProgressBar?>(ViewIds.progressBar)!!
            .setVisibility(View.VISIBLE)
        requireView().findViewById<WebView?>(ViewIds.webView)!!
            .setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(webView: WebView, url: String) {
                    val progressBar = this@TradingViewFragment.view?.findViewById<ProgressBar?>(ViewIds.progressBar)
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE)
                    }
                }

                // Hides the spinner on a load failure too, so it does not stay up when the page
                // cannot load.
                override fun onReceivedError(
                    webView: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    val progressBar = this@TradingViewFragment.view?.findViewById<ProgressBar?>(ViewIds.progressBar)
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE)
                    }
                }

                // Loads each followed link in the same WebView and returns true to mark it
                // handled; these follow-up loads are sent without the extra headers.
                override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                    webView.loadUrl(url)
                    return true
                }
            })
        // The host activity must implement UrlProvider, or the cast throws.
        requireView().findViewById<WebView?>(ViewIds.webView)!!
            .loadUrl((activity as UrlProvider).getUrl(), map)
    }

    override fun onRefresh() {
        loadChart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
