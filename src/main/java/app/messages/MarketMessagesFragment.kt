/*
 * Loads one page of market notifications, newest first, filtered by title and body text, and
 * passes it to the list callback.
 */
package app.messages

import app.data.repository.ErrorLogger
import app.ui.PaginatedListAdapter.PageResult
import com.cylaren.trader.controller.message.MessagesPage
import notification.repository.MarketNotificationRepository
import org.json.JSONObject

class MarketMessagesFragment : BaseMessageFragment() {

    override fun loadMessages(title: String, text : String, page: Int, onReceivedData: (PageResult?) -> Unit) {
        val sortCriteria = """{"EntryDate":"desc"}"""
        // JSONObject.quote escapes and wraps each term, so quotes or backslashes typed by the user
        // keep the criteria valid JSON.
        val searchCriteria = """{"Title":${JSONObject.quote(title)},"Body":${JSONObject.quote(text)}}"""
        val count = 30
        // Requests 30 entries for the given page and logs failures under the
        // "marketMessageFragment" tag.
        MarketNotificationRepository().getMessages(sortCriteria, searchCriteria, page, count).addHandler(ErrorLogger("marketMessageFragment")).runOn(coroutineScope, null).onSuccess {
            (this.activity as MessagesPage).setMarkAllReadEnabled(false)
            onReceivedData(it)
        }.onResult {
            onReceivedData(null)
        }
    }

}
