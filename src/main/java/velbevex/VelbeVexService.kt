/*
 * Lists typical messages with one GET and returns the raw Response, so the caller checks its
 * status.
 */
package velbevex

import app.dto.VelbeVexDto
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET

/** The typical messages the customer can turn on. */
class VelbeVexService {
    interface Api {
        @GET("notification/typicalMessages")
        suspend fun listTypicalMessages(): Response<List<VelbeVexDto>>
    }

    /**
     * A fresh service is built on every call.
     */
    suspend fun listTypicalMessages() = ApiServiceFactory.createAuthorizedService(Api::class.java).listTypicalMessages()
}
