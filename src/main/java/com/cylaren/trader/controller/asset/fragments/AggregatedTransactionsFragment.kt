/*
 * Loads one page of aggregated transactions for the fragment's securityId, sorted by transaction
 * date descending, 30 rows per page. The result goes back through the paged adapter's callback,
 * and null signals a failed request.
 */
package com.cylaren.trader.controller.asset.fragments

import analytics.AnalyticsEvent
import api.TransactionApi
import com.cylaren.trader.controller.helper.extension.toRequestDate
import common.ReceiptPagedAdapter
import java.util.Calendar

class AggregatedTransactionsFragment : BaseTransactionsFragment() {

    override fun fetchTransactions(page: Int, startDate: Calendar?, endDate: Calendar?, receivedData: (ReceiptPagedAdapter.PageData?) -> Unit) {
        // A null date is sent as null, which leaves that end of the range unset in the request.
        val start = if (startDate != null) startDate.toRequestDate() else null
        val end = if (endDate != null) endDate.toRequestDate() else null
        TransactionApi()
                .aggregatedTransactions(start, end, securityId, "{\"TransactionDate\":\"desc\"}", page, 30)
                .bindTo(coroutineScope, requireActivity())
                .withAnalytics(AnalyticsEvent("aggregatedTransactionsFragment"))
                .execute()
                .onSuccess {
                    // hasNextPage is judged from the page just requested, and the items are cast
                    // to match the PageData list type.
                    receivedData(ReceiptPagedAdapter.PageData(it.hasNextPage(page), it.items as ArrayList<Any>))
                }
                .onError { receivedData(null) }
    }

}
