/*
 * Opens the "url" extra in a WebView with JavaScript enabled. The back key steps through the page
 * history before leaving the screen.
 */
package com.cylaren.trader.controller.notification

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import activity.BaseActivity
import com.cylaren.asatrader.R

/** Shows the web page (extra "url") that an "open in web view" push points at. */
class NotificationPage : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        setActionBarTitleRes(R.string.messages)
        val url = intent.getStringExtra("url")
        // A missing or blank URL closes the screen at once, before anything is loaded.
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            // Setting a WebViewClient keeps navigation to links inside this view instead of
            // handing it to another app.
            webViewClient = WebViewClient()
            loadUrl(url)
        }
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)
        // Back goes through the web history first and closes the screen only when there is no page
        // to go back to.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
