/*
 * Loads one page of personal notifications through PersonalNotificationRepository, filtered by
 * title and body and sorted newest first by EntryDate. The filter is built as a JSON string, and
 * the request runs on the fragment's coroutineScope with failures logged. On success, the unread
 * type 3 count decides whether the activity's mark-all-read action is enabled, and then the page
 * goes to the list. Any failure reaches the list as null through ErrorHandler.
 */
package app.messages

import com.cylaren.trader.controller.message.MessagesPage
import app.data.repository.ErrorLogger
import app.data.repository.MessageRepository
import app.network.FailureResult
import notification.repository.PersonalNotificationRepository
import org.json.JSONObject
import app.ui.PaginatedListAdapter
import listener.MessageCountListener

class PersonalMessagesFragment(mainParams: MessageCountListener?) : BaseMessageFragment(mainParams) {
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
        // Asks for 30 items per page. For example, title "a" and empty text give the filter
        // {"Title":"a","Body":""}.
        PersonalNotificationRepository().getMessages(orderBy, searchBody.toString(), page, 30)
            .addHandler(ErrorLogger("personalMessageFragment"))
            .runOn(coroutineScope, null)
            .onSuccess {
                // The enable state comes from the repository's count of unread type 3 messages,
                // not from the received page. A count of 0 disables the action.
                val count = MessageRepository.countUnreadType3()
                (activity as MessagesPage).setMarkAllReadEnabled(count != 0)
                onReceivedData(it)
            }
            .onResult(ErrorHandler(onReceivedData))
    }

    /**
     * Passes null to the list callback for every failure and ignores its details.
     */
    class ErrorHandler(val onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) : (FailureResult) -> Unit {
        override fun invoke(p1: FailureResult) {
            onReceivedData(null)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
