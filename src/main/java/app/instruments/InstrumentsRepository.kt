/*
 * Builds the instruments service from the authorized factory on construction and forwards
 * fetchInitialBids to it, returning the raw Retrofit response unchanged.
 */
package app.instruments

import app.dto.InitialBid
import app.dto.NewApiResponse
import app.network.ApiServiceFactory
import retrofit2.Response

class InstrumentsRepository {
    val api = ApiServiceFactory.createAuthorizedService(InstrumentsApi::class.java)

    suspend fun fetchInitialBids(
    ): Response<NewApiResponse<List<InitialBid>>> {
        return api.fetchInitialBids()
    }
}
