/*
 * Lists tickets page by page and creates new ones with a file upload. It uses the same pattern as
 * TicketDetailsRepository: a timed flow over a fresh TicketingRepository, collected into a
 * RequestState.
 */
package ticket

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.Ticket
import app.dto.PaginationList
import app.dto.RequestResponseDto as UploadResponse
import app.network.FailureResult
import app.network.UploadFileQuery
import app.ticketing.TicketingRepository as TicketApi

class TicketRepository {
    fun getTickets(ticketSort: String, page: Int, limit: Int): RequestState<PaginationList<Ticket>, FailureResult> {
        return TimedRequestFlow<PaginationList<Ticket>>(
            serviceFlow = {
                TicketApi().list(ticketSort, page, limit)
            }
        ).collect()
    }

    /**
     * Sends the upload's filePart and queryMap as part and params; callers only ever see the
     * reply's isSuccess flag.
     */
    fun addTickets(uploadQuery: UploadFileQuery): RequestState<Boolean, FailureResult> {
        return TimedStreamFlow<UploadResponse, Boolean>(
            serviceFlow = {
                TicketApi().add(
                    part = uploadQuery.filePart,
                    params = uploadQuery.queryMap,
                )}
        ).withDataMapper { it.isSuccess }
            .collect()
    }
}
