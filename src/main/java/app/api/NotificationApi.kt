/*
 * Retrofit client for the customer's notifications over the authorized service. The three paged
 * lists share one path-templated endpoint, the instant messages come as a plain list, and
 * markAsRead posts one id. Every method returns the raw Response.
 */
package app.api

import app.dto.Notification
import app.dto.NotificationItem
import app.dto.PaginationList
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The customer's messages: personal, broker and market lists a page at a time, the instant ones, and marking one read. */
class NotificationApi {
    interface Api {
        /**
         * One endpoint serves all three lists; Retrofit fills {kind} from the Path parameter,
         * which the wrappers below set.
         */
        @GET("notification/{kind}")
        suspend fun getMessages(
            @retrofit2.http.Path("kind") kind: String,
            @Query("sort") sort: String,
            @Query("filter") filter: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int,
        ): Response<PaginationList<NotificationItem>>

        @GET("notification/instance")
        suspend fun getInstanceMessages(): Response<List<Notification>>

        /**
         * The id goes as a query parameter with no body, and the reply has no typed body, so
         * callers learn the outcome only from the response status.
         */
        @POST("notification/read")
        suspend fun markAsRead(@Query("notificationId") notificationId: Long): Response<Unit>
    }

    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    /**
     * The three list wrappers differ only in the kind string, personal, broker or market, that
     * they put into the path.
     */
    suspend fun getPersonalMessages(sort: String, filter: String, page: Int, limit: Int) = api.getMessages("personal", sort, filter, page, limit)
    suspend fun getBrokerMessages(sort: String, filter: String, page: Int, limit: Int) = api.getMessages("broker", sort, filter, page, limit)
    suspend fun getMarketMessages(sort: String, filter: String, page: Int, limit: Int) = api.getMessages("market", sort, filter, page, limit)
    suspend fun getInstanceMessages() = api.getInstanceMessages()
    suspend fun markAsRead(notificationId: Long) = api.markAsRead(notificationId)
}
