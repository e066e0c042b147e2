/*
 * Trampoline activity with no UI. It reads a "url" extra, opens it with ACTION_VIEW in a new task
 * and forwards any browser headers extra. It then finishes whether or not the launch worked.
 */
package com.cylaren.trader.controller.helper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class NotificationRouterActivity : Activity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val productUrl = intent?.getStringExtra("url")
            val headers = intent?.getStringExtra("com.android.browser.headers")
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(productUrl))
            if (headers != null) browserIntent.putExtra(
                "com.android.browser.headers",
                headers
            )
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(browserIntent)
        } catch (ex: Exception) {
            finish()
        }
        finish()
    }
}
