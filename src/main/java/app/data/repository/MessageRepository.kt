package app.data.repository

import app.api.NotificationApi
import app.network.FailureResult

/**
 * The unread personal (type 3) and broker (type 1) messages of this session, as keys "type|id".
 * Nothing is stored until a message list or a pushed message came in.
 */
object MessageRepository {
    /**
     * Null means no list or push has arrived yet; an empty set means nothing is unread.
     */
    private var unread: Set<String>? = null

    val unreadCount2 get() = countUnreadType1() + countUnreadType3()

    fun saveUnread(keys: Set<String>) { unread = keys }

    /**
     * Works from null as from empty; duplicate keys collapse in the set.
     */
    fun mergeUnread(keys: Set<String>) { unread = unread.orEmpty() + keys }

    fun clearUnread() { unread = null }

    fun hasStoredUnreadCount() = unread != null

    fun isUnreadCountPositive() = unreadCount2 > 0

    /**
     * Compares only the part after '|', so a message id matches under any type.
     */
    fun isUnread(id: Long) = unread.orEmpty().any { it.substringAfter('|') == id.toString() }

    fun countUnreadType1() = unread.orEmpty().count { it.startsWith("1|") }

    fun countUnreadType3() = unread.orEmpty().count { it.startsWith("3|") }

    /** Drops the message from the unread ones at once and tells the server it was read. */
    fun markAsRead(id: Long): RequestState<Unit, FailureResult> {
        // Removed locally before the server call, so the count drops even if that call fails; a
        // null set stays null.
        unread = unread?.filterNot { it.substringAfter('|') == id.toString() }?.toSet()
        return TimedRequestFlow { NotificationApi().markAsRead(id) }.collect()
    }
}
