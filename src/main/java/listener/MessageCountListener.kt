package listener

/** Told the new unread count of a message tab (null when none is unread). */
fun interface MessageCountListener {
    /**
     * The count is passed as text; callers must take null to mean nothing is unread.
     */
    fun onCountChanged(count: String?)
}
