/*
 * Loads one page of transactions for the fragment's securityId within the host page's optional
 * date range, newest first, 30 rows per page. On success the adapter callback receives the items;
 * on error it receives null.
 */
package com.cylaren.trader.controller.asset.fragments

import analytics.AnalyticsEvent
import api.TransactionApi
import com.cylaren.trader.controller.helper.extension.toRequestDate
import common.ReceiptPagedAdapter
import java.util.Calendar

class AssetTransactionsFragment : BaseTransactionsFragment() {

    override fun fetchTransactions(page: Int, startDate: Calendar?, endDate: Calendar?, receivedData: (ReceiptPagedAdapter.PageData?) -> Unit) {
        // Each missing date bound stays null rather than getting a default.
        val start = if (startDate != null) startDate.toRequestDate() else null
        val end = if (endDate != null) endDate.toRequestDate() else null
        TransactionApi()
                .assetTransactions(start, end, securityId, "{\"TransactionDate\":\"desc\"}", page, 30)
                .bindTo(coroutineScope, requireActivity())
                .withAnalytics(AnalyticsEvent("assetTransactionsFragment"))
                .execute()
                .onSuccess {
                    // The rows are later drawn as AssetTransactionDto, so the API items must be of
                    // that type.
                    receivedData(ReceiptPagedAdapter.PageData(it.hasNextPage(page), it.items as ArrayList<Any>))
                }
                .onError { receivedData(null) }
    }
}
