/*
 * Requests one page of personal messages through TimedStreamFlow and converts the response into
 * the PageResult the paginated list uses. Whether more pages exist is judged from the response
 * against the requested page number.
 */
package notification.repository

import app.api.NotificationApi
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.network.FailureResult
import app.ui.PaginatedListAdapter

class PersonalNotificationRepository {

    fun getMessages(
        sort: String,
        filter: String,
        pageNumber: Int,
        itemsPerPage: Int
    ): RequestState<PaginatedListAdapter.PageResult, FailureResult> {
        return TimedStreamFlow<_, PaginatedListAdapter.PageResult> {
            // A new NotificationApi is built for each call, with the paging arguments passed
            // straight through.
            NotificationApi().getPersonalMessages(sort, filter, pageNumber, itemsPerPage)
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
