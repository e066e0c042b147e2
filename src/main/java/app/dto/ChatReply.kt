package app.dto

/** One message of a support ticket's conversation; isFromSide marks the customer's own. */
data class ChatReply(
    val reply: String = "",
    val dateTime: String = "",
    val isFromSide: Boolean = false
)
