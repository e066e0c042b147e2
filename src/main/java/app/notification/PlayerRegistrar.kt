package app.notification

import app.dto.PlayerInfoQuery
import app.dto.RequestResponseDto
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** Registers this install's push ids (OneSignal player id, FCM token) for the signed-in customer. */
class PlayerRegistrar {
    interface Api {
        @POST("notification/registerPlayerId")
        suspend fun register(@Body query: PlayerInfoQuery): Response<RequestResponseDto>
    }

    /**
     * The service is requested from the factory on every call.
     */
    suspend fun register(query: PlayerInfoQuery) = ApiServiceFactory.createAuthorizedService(Api::class.java).register(query)
}
