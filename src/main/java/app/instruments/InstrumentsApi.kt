/*
 * Retrofit interface with one suspending GET call returning initial bids wrapped in
 * NewApiResponse.
 */
package app.instruments

import app.dto.InitialBid
import app.dto.NewApiResponse
import retrofit2.Response
import retrofit2.http.GET

interface InstrumentsApi {

    @GET("instruments/initial-bids")
    suspend fun fetchInitialBids(
    ): Response<NewApiResponse<List<InitialBid>>>

}
