package servertime

import app.dto.ServerTime
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET

/** The server's clock, to which the app keeps its offset. */
class ServerTimeApi {
    interface Api {
        @GET("serverTime")
        suspend fun fetchServerTime(): Response<ServerTime>
    }

    /**
     * A new service is made on each call. A Response return type leaves HTTP errors to the caller
     * instead of throwing.
     */
    suspend fun fetchServerTime() = ApiServiceFactory.createV1Service(Api::class.java).fetchServerTime()
}
