/*
 * Declares suspending Retrofit endpoints to create a ticket, post a reply to it, page through
 * tickets and fetch a ticket's reply thread. Each call returns the raw Response, so HTTP error
 * statuses arrive as values to check, not as exceptions.
 */
package app.ticketing

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import app.dto.ChatReply
import app.dto.PaginationList
import app.dto.RequestResponseDto
import app.dto.Ticket

/**
 * Keeps Kotlin from emitting wildcard generics such as Map<String, ? extends RequestBody> in the
 * Java signatures that Retrofit reads.
 */
@JvmSuppressWildcards
interface TicketingApi {
    @Multipart
    @POST("ticketing/add")
    suspend fun add(@Part part: MultipartBody.Part?, @PartMap params: Map<String, RequestBody>): Response<RequestResponseDto>

    @GET("ticketing/details")
    suspend fun details(@Query("ticketId") ticketId: Int): Response<ArrayList<ChatReply>>

    @Multipart
    @POST("ticketing/addDetail")
    suspend fun addDetail(@Part part: MultipartBody.Part?, @PartMap params: Map<String, RequestBody>): Response<RequestResponseDto>

    @GET("ticketing/list")
    suspend fun list(@Query("sort") sort: String, @Query("page") page: Int, @Query("limit") limit: Int): Response<PaginationList<Ticket>>
}
