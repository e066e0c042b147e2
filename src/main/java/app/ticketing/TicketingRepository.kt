/*
 * Forwards each ticket call unchanged to a TicketingApi built by
 * ApiServiceFactory.createAuthorizedPublicService. It adds no caching, mapping or error handling,
 * so callers receive the Retrofit Response as is.
 */
package app.ticketing

import app.network.ApiServiceFactory
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import app.dto.ChatReply
import app.dto.PaginationList
import app.dto.RequestResponseDto
import app.dto.Ticket

class TicketingRepository {
    /**
     * Built once, when the repository is constructed, and shared by every method below.
     */
    val api: TicketingApi = ApiServiceFactory
        .createAuthorizedPublicService(TicketingApi::class.java)

    suspend fun add(part: MultipartBody.Part?, params: Map<String, RequestBody>): Response<RequestResponseDto> {
        return api.add(part, params)
    }

    suspend fun addDetail(part: MultipartBody.Part?, params: Map<String, RequestBody>): Response<RequestResponseDto> {
        return api.addDetail(part, params)
    }

    suspend fun list(sort: String, page: Int, limit: Int): Response<PaginationList<Ticket>> {
        return api.list(sort, page, limit)
    }

    suspend fun details(ticketId: Int): Response<ArrayList<ChatReply>> {
        return api.details(ticketId)
    }
}
