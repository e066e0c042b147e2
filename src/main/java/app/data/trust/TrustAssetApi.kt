/*
 * One-call Retrofit client for the trust asset status, whose reply is wrapped in NewApiResponse.
 */
package app.data.trust

import app.dto.CustomerTrustAssetDto
import app.dto.NewApiResponse
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET

/** Whether the customer's assets are in the trust. */
class TrustAssetApi {
    interface Api {
        @GET("trust/assetStatus")
        suspend fun getStatus(): Response<NewApiResponse<CustomerTrustAssetDto>>
    }

    /**
     * Creates a new Api proxy on every call instead of keeping one in a field.
     */
    suspend fun getStatus() = ApiServiceFactory.createAuthorizedService(Api::class.java).getStatus()
}
