/*
 * Shows a paged, pull-to-refresh list of messages, builds one row view per message and tracks
 * which messages are read. onRefresh creates the coroutine scope and a new MessageAdapter. The
 * adapter passes each page request, with search terms from a MessagesPage host, to loadMessages,
 * and builds each row through createMessageView. Tapping a collapsed long message expands it,
 * marks it read if unread and redraws the list. onRefresh must run before any message is marked
 * read or the view is destroyed, because both use the lateinit scope.
 */
package app.messages

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.data.repository.MessageRepository
import app.dto.NotificationItem as MessageDto
import app.media.DateUtils
import app.ui.PaginatedListAdapter
import app.ui.PaginatedListAdapter.PageResult
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.animateBackgroundColor
import com.cylaren.trader.controller.helper.extension.getFragmentColor
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.htmlToLinkedText
import com.cylaren.trader.controller.helper.extension.localizeNumber
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.view.JustifiedTextView
import com.cylaren.trader.controller.message.MessagesPage
import co.belnetro.helper.ui.fragment.BaseFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import listener.MessageCountListener

/**
 * countListener is optional; when null, unread counts still update the host's mark-all control but
 * are sent nowhere else.
 */
open class BaseMessageFragment(private val countListener: MessageCountListener? = null) : BaseFragment() {

    companion object {
        private fun bindMessage(fragment: BaseMessageFragment, message: MessageDto) =
            fragment.createMessageView(message)

        /**
         * onRefresh replaces the adapter, so paging starts again from scratch; the spinner is
         * stopped afterwards. requireView throws if the fragment has no view.
         */
        private fun refreshData(fragment: BaseMessageFragment) {
            fragment.onRefresh()
            fragment.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        }

        /**
         * Acts only on a message that is expandable and not yet expanded, so a second tap does
         * nothing. The row view is passed as thisWith so its unread indicator can be hidden.
         */
        private fun onMessageClick(message: MessageDto, fragment: BaseMessageFragment, thisWith: View, view: View) {
            if (!message.isExpanded && message.isExpandable) {
                message.isExpanded = true

                // Type 3 messages are tracked by notificationId and all others by id; the same
                // choice is made wherever read state is checked.
                if (MessageRepository.isUnread(if (message.notificationType == 3) message.notificationId else message.id)) {
                    fragment.markMessageRead(thisWith, message)
                }

                // Redrawing rebuilds the rows through createMessageView, which reads the new
                // isExpanded flag and shows the full text without the more button.
                val listView = fragment.view?.findViewById<ListView>(ViewIds.listView)
                (listView?.adapter as MessageAdapter).notifyDataSetChanged()
            }
        }
    }

    /**
     * Assigned in onRefresh; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var coroutineScope : CoroutineScope

    /**
     * Cancelling stops pending mark-as-read work that was started on this scope.
     */
    override fun onDestroyView() {
        coroutineScope.cancel()
        super.onDestroyView()
    }

    override fun getLayoutId(): Int = R.layout.layout_messages

    override fun onRefresh() {
        coroutineScope = CoroutineScope(Dispatchers.Main);

        view?.findViewById<ListView>(ViewIds.listView)?.adapter = MessageAdapter(requireActivity())
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)?.setOnRefreshListener { refreshData(this) }
    }

    /**
     * Counts only unread messages of the tapped message's kind. A count of 0 disables mark-all and
     * sends null so the listener clears its badge; a count of 12 is sent as a localized string.
     * The host activity must be a MessagesPage, or the cast throws.
     */
    private fun updateUnreadCount(message: MessageDto) {
        val count = if (message.notificationType == 3) MessageRepository.countUnreadType3() else MessageRepository.countUnreadType1()
        (this.activity as MessagesPage).setMarkAllReadEnabled(count != 0)
        countListener?.onCountChanged(if (count > 0) count.localizeNumber() else null)
    }

    /**
     * Hook for subclasses. The default does nothing, so onReceivedData is never called and no page
     * arrives.
     */
    open fun loadMessages(title: String, text: String, page: Int, onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
    }

    open fun onEmptyStateChanged(isEmpty: Boolean) {
    }


    inner class MessageAdapter constructor(activity: Activity) : PaginatedListAdapter(activity) {
        override fun loadPage(page: Int, onReceivedData: (PageResult?) -> Unit) {
            // If the host is not a MessagesPage, both search terms stay empty.
            var text = ""
            val title : String
            if (this@BaseMessageFragment.activity is MessagesPage) {
                title = (this@BaseMessageFragment.activity as MessagesPage).searchTitle
                text = (this@BaseMessageFragment.activity as MessagesPage).searchText
            } else {
                title = ""
            }
            loadMessages(title, text, page, onReceivedData)
        }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            // The list counts as empty only when it holds exactly one item equal to "empty".
            onEmptyStateChanged(this.count == 1 && getItem(0) == "empty")
        }

        override fun createItemView(item: Any?, position: Int) = bindMessage(this@BaseMessageFragment, item as MessageDto)
    }

    /**
     * If inflation fails, a blank View is returned and the message is not shown.
     */
    fun createMessageView(message: MessageDto): View {
        val myView : View
        try {
            myView = inflateView(R.layout.layout_message_item)
        } catch (e: Exception) {
            return View(context)
        }

        myView.findViewById<TextView>(ViewIds.titleTextView).text = message.title
        myView.findViewById<TextView>(ViewIds.dateTextView).setVisibilityState(!message.entryDate.isBlank())
        myView.findViewById<TextView>(ViewIds.dateTextView).text = DateUtils.formatDateTime(message.entryDate)

        var dis = message.body.htmlToLinkedText(1)?.trim()?.trim()

        // long bodies are cut to three lines or 100 characters until expanded
        var k = ""
        if (dis != null) {
            // This is checked on every rebuild, so the isExpandable flag is set anew each time. A
            // 250-character body with two newlines is cut to its first 100 characters. A body with
            // five newlines keeps its first three lines, each ending in a newline. Both then get
            // "..." appended. When dis is null, the flag keeps its earlier value.
            if (dis.length > 100 || dis.count { ch -> ch == '\n' } > 3) {
                message.isExpandable = true
                val count = dis.count { ch -> ch == '\n' }
                if (count > 3) {
                    for (line in dis.lines().subList(0, 3)) k += line + "\n"
                } else {
                    k = dis.subSequence(0, dis.length.coerceAtMost(100)).toString()
                }
            } else {
                message.isExpandable = false
            }
        }

        myView.findViewById<JustifiedTextView>(ViewIds.descriptionTextView).text = if (!message.isExpanded && message.isExpandable) k + "..." else dis

        myView.findViewById<Button>(ViewIds.moreButton).setVisibilityState(message.isExpandable && !message.isExpanded)
        val messageId = if (message.notificationType == 3) message.notificationId else message.id
        // An unread row flashes from the flash colour to the page background over one second. A
        // short message counts as read as soon as it is shown, while an expandable one waits for a
        // tap.
        if (MessageRepository.isUnread(messageId)) {
            myView.findViewById<View>(ViewIds.itemLayout).animateBackgroundColor(getFragmentColor(R.color.flashBackgroundColor), getFragmentColor(R.color.pageBackground), 1.secondsToMillis())
            myView.findViewById<TextView>(ViewIds.unreadIndicatorTextView).show()
            if (!message.isExpandable) {
                markMessageRead(myView, message)
            }
        } else {
            myView.findViewById<TextView>(ViewIds.unreadIndicatorTextView).hide()
        }

        // Tapping either the more button or the body text expands the message.
        for (view in listOf(myView.findViewById<Button>(ViewIds.moreButton), myView.findViewById<JustifiedTextView>(ViewIds.descriptionTextView)))
            view.setOnClickListener { onMessageClick(message, this, myView, it) }

        return myView
    }


    /**
     * Hides the indicator at once. The repository update runs on coroutineScope with failures
     * logged under "messageDB", and the unread count is then refreshed.
     */
    private fun markMessageRead(view: View, message: MessageDto) {
        val messageId = if (message.notificationType == 3) message.notificationId else message.id
        view.findViewById<TextView>(ViewIds.unreadIndicatorTextView).hide()
        MessageRepository.markAsRead(messageId).runOn(coroutineScope, null).addHandler(ErrorLogger("messageDB"))
        updateUnreadCount(message)
    }

}
