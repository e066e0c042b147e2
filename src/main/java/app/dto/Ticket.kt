package app.dto

import java.io.Serializable

/**
 * A class which contains part of information of ticket.
 *
 * @property id Id of the ticket.
 * @property subject Subject of the ticket.
 * @property stateTitle State title of the ticket.
 * @property supportCode Support code of the ticket.
 * @property ticketDateTime Date time of the ticket.
 */
class Ticket(
    val id: Int = 0,
    val subject: String = "",
    val stateTitle: String = "",
    val supportCode: String = "",
    val ticketDateTime: String = ""
) : Serializable {
    /**
     * All five fields take part, so a ticket with the same id but another state is not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Ticket) return false

        if (id != other.id) return false
        if (subject != other.subject) return false
        if (stateTitle != other.stateTitle) return false
        if (supportCode != other.supportCode) return false
        if (ticketDateTime != other.ticketDateTime) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the raw id since it is already an Int.
        var result = id
        result = 31 * result + subject.hashCode()
        result = 31 * result + stateTitle.hashCode()
        result = 31 * result + supportCode.hashCode()
        result = 31 * result + ticketDateTime.hashCode()
        return result
    }

    override fun toString(): String {
        // Label reads TicketDto, not the class name.
        return "TicketDto(id=$id, subject=$subject, stateTitle=$stateTitle, supportCode=$supportCode, ticketDateTime=$ticketDateTime)"
    }
}
