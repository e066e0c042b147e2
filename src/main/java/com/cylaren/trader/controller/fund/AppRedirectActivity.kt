/*
 * Routes an incoming link by the host of its data URI. A host containing "fund-orders" opens
 * FundRequestsPage, passing the last payment id as JSON. Any other host, or no data at all, opens
 * PaymentsPage at page index 3. The activity finishes right after, so it never stays on the back
 * stack.
 */
package com.cylaren.trader.controller.fund

import android.os.Bundle
import androidx.core.os.bundleOf
import activity.BaseActivity
import com.google.gson.Gson
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.payment.PaymentsPage
import app.data.fund.MakeOnlineFundRepository

class AppRedirectActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = this.intent?.data?.host
        if (host != null && host.contains("fund-orders")) {
            startActivity(createIntent(FundRequestsPage::class.java, bundleOf(
                "id" to Gson().toJson(MakeOnlineFundRepository.lastPaymentId)
            )))
            // Cleared after use so that a later redirect does not pass the same id again.
            MakeOnlineFundRepository.lastPaymentId = null
        } else {
            startActivity(createIntent(PaymentsPage::class.java, bundleOf(
                "pageIndex" to 3
            )))
        }
        this.finish()
    }
}
