/*
 * Declares Retrofit POST calls under the pusher path, each suspending and sending its query as the
 * request body; the raw Response is returned, so callers must check success themselves.
 */
package app.pusher

import app.dto.PusherMarketDepthQuery
import app.dto.PusherQuery
import app.dto.PusherTypeQuery
import app.dto.RequestResponseDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface  PusherApi {
    @POST("pusher/otherDataNewPush")
    suspend fun registerOtherData(
        @Body pusherQuery: PusherQuery,
    ): Response<RequestResponseDto>

    @POST("pusher/registerForMarketDepthNewPush")
    suspend fun registerMarketDepth(
        @Body pusherQuery: PusherMarketDepthQuery,
    ): Response<RequestResponseDto>

    /**
     * The type value fills the last path segment, for example "abc" posts to pusher/abc, and
     * Retrofit URL-encodes it.
     */
    @POST("pusher/{type}")
    suspend fun postPusher(
        @Path("type") type: String,
        @Body pusherQuery: PusherTypeQuery,
    ): Response<RequestResponseDto>
}
