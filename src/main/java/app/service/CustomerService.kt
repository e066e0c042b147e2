package app.service

import app.dto.BaseDataDto
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET

/** The customer's base data: account, watch lists, push hubs, feature codes. */
class CustomerService {
    interface Api {
        @GET("customer/baseData")
        suspend fun getBaseData(): Response<BaseDataDto>
    }

    /**
     * The service is requested from the factory on every call.
     */
    suspend fun getBaseData() = ApiServiceFactory.createAuthorizedService(Api::class.java).getBaseData()
}
