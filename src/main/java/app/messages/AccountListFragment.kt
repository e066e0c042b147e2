/*
 * Builds the account message list from local data. It keeps only the active entries from the
 * aliased repository and converts each one with toAccountModel. It returns everything in one
 * PageResult, whatever title, text or page is asked for.
 */
package app.messages

import app.dto.NotificationItem
import app.dto.VelbeVexDto
import velbevex.VelbeVexRepository as TypicalMessageManager
import app.ui.PaginatedListAdapter

class AccountListFragment : BaseMessageFragment() {
    fun VelbeVexDto.toAccountModel(): NotificationItem {
        return NotificationItem().apply {
            // The message is expected to hold the "*****" separator: "A*****B" gives title A and
            // body B, and any later segments are dropped.
            val texts = message.split("*****")
            title = texts[0]
            body = texts[1]
            isExpandable = false
            isExpanded = true
        }
    }

    override fun loadMessages(
        title: String,
        text: String,
        page: Int,
        onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit
    ) {
        val messages: List<NotificationItem> =
            TypicalMessageManager.messages.filter { it.isActive }
                .map { it.toAccountModel() }
        onReceivedData(PaginatedListAdapter.PageResult(false, ArrayList<Any>(messages)))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
