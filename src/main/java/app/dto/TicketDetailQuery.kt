package app.dto

import java.io.Serializable

/** A reply to a support ticket: the ticket's support code and the reply text. */
data class TicketDetailQuery(
    val supportCode: String,
    val text: String
) : Serializable
