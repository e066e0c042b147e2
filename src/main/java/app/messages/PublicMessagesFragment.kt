/*
 * Loads one page of broker notifications through BrokerNotificationRepository, filtered by title
 * and body and sorted newest first by EntryDate. It uses 30 items per page and runs on the
 * fragment's coroutineScope, with failures logged. On success, the unread type 1 count toggles the
 * activity's mark-all-read action before the page goes to the list. Failures reach the list as
 * null. Whether the list is empty also drives tab selection on the hosting MessagesPage.
 */
package app.messages

import com.cylaren.trader.controller.message.MessagesPage
import app.data.repository.ErrorLogger
import app.data.repository.MessageRepository
import app.network.FailureResult
import notification.repository.BrokerNotificationRepository
import org.json.JSONObject
import app.ui.PaginatedListAdapter
import listener.MessageCountListener

class PublicMessagesFragment(mainParams: MessageCountListener?) : BaseMessageFragment(mainParams) {

    /**
     * An empty list sends the activity back to its default tab. A non-empty list ends the
     * tab-changing state.
     */
    override fun onEmptyStateChanged(isEmpty: Boolean) {
        // With no attached activity there is no MessagesPage to update, and the casts below would
        // fail on null.
        if (activity == null) {
            return
        }
        if (isEmpty) {
            (activity as MessagesPage).selectDefaultTab()
        } else {
            (activity as MessagesPage).setTabChanging(false)
        }
    }

    override fun loadMessages(
        title: String,
        text: String,
        page: Int,
        onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit
    ) {
        val orderBy = "{\"EntryDate\":\"desc\"}"
        // Values are quoted so they cannot change the structure of the JSON filter
        val searchBody = StringBuilder()
            .append("{\"Title\":")
            .append(JSONObject.quote(title))
            .append(",\"Body\":")
            .append(JSONObject.quote(text))
            .append("}")
        // For example, title "x" and text "y" give the filter {"Title":"x","Body":"y"}, which is
        // passed with the desc EntryDate ordering.
        BrokerNotificationRepository().getMessages(
            orderBy,
            searchBody.toString(),
            page,
            30,
        ).addHandler(ErrorLogger("publicMessageFragment"))
            .runOn(coroutineScope, null)
            .onSuccess {
                // Uses the repository's count of unread type 1 messages, not the received page.
                // The action is enabled only when the count is non-zero.
                val count = MessageRepository.countUnreadType1()
                (activity as MessagesPage).setMarkAllReadEnabled(count != 0)
                onReceivedData(it)
            }
            .onResult(ErrorHandler(onReceivedData))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Maps every failure to a null page for the list callback and discards the failure value.
     */
    class ErrorHandler(val onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) :
        (FailureResult) -> Unit {
        override fun invoke(e: FailureResult) {
            onReceivedData(null)
        }
    }
}
