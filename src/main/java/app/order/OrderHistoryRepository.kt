/*
 * Fetches one page of order history in a timed request flow, passing includeCancelled and status
 * as strings, so true and 3 become "true" and "3".
 */
package app.order

import app.data.repository.TimedRequestFlow
import app.order.api.OrderApi

class OrderHistoryRepository {

    fun getList(
        fromDate: String?,
        toDate: String?,
        sort: String,
        includeCancelled: Boolean,
        status: Int,
        page: Int,
        pageSize: Int
    ) = TimedRequestFlow {
        OrderApi().fetchOrderList(
            fromDate, toDate, sort, includeCancelled.toString(),
            status.toString(), page, pageSize
        )
    }.collect()
}
