/*
 * Fetches one page of market messages, sorted and filtered as requested, and wraps the items in a
 * PageResult. hasMorePages gets the current page number to tell the adapter whether to offer the
 * next page.
 */
package notification.repository

import app.api.NotificationApi
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.network.FailureResult
import app.ui.PaginatedListAdapter

class MarketNotificationRepository {

    fun getMessages(
        sort: String,
        filter: String,
        pageNumber: Int,
        itemsPerPage: Int
    ): RequestState<PaginatedListAdapter.PageResult, FailureResult> {
        return TimedStreamFlow<_, PaginatedListAdapter.PageResult> {
            // A fresh NotificationApi instance serves each page request.
            NotificationApi().getMarketMessages(sort, filter, pageNumber, itemsPerPage)
        }
            .withDataMapper { messages ->
                PaginatedListAdapter.PageResult(
                    messages.hasMorePages(pageNumber),
                    messages.data as ArrayList<Any>
                )
            }
            .collect()
    }
}
