/*
 * Reads and posts ticket conversation details. Each call wraps a TicketingRepository call in a
 * timed flow and collects it into a RequestState that carries either data or a FailureResult.
 */
package ticket

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.ChatReply
import app.dto.RequestResponseDto as UploadResponse
import app.network.FailureResult
import app.network.UploadFileQuery
import app.ticketing.TicketingRepository as TicketApi

class TicketDetailsRepository {
    fun addDetails(uploadQuery: UploadFileQuery): RequestState<Boolean, FailureResult> {
        // Each time the lambda runs it creates a new TicketingRepository. The mapper reduces the
        // upload reply to its isSuccess flag.
        return TimedStreamFlow<UploadResponse, Boolean>(
            serviceFlow = {
                TicketApi().addDetail(
                    part = uploadQuery.filePart,
                    params = uploadQuery.queryMap,
                )}
        ).withDataMapper { it.isSuccess }
            .collect()
    }

    fun getDetails(ticketId: Int): RequestState<ArrayList<ChatReply>, FailureResult> {
        return TimedRequestFlow<ArrayList<ChatReply>>(
            serviceFlow = { TicketApi().details(ticketId) }
        ).collect()
    }
}
