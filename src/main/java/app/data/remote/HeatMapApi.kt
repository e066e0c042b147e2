package app.data.remote

import app.dto.HeatMapCellDto
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** Market map: one cell per instrument, or one per sector, sized by trade value or market value. */
class HeatMapApi {
    interface Api {
        /**
         * byMarketValue false sizes cells by trade value; both endpoints return the same cell
         * type.
         */
        @GET("market/heatMap/instruments")
        suspend fun getInstrumentsMap(@Query("byMarketValue") byMarketValue: Boolean): Response<ArrayList<HeatMapCellDto>>

        @GET("market/heatMap/sectors")
        suspend fun getSectorsMap(@Query("byMarketValue") byMarketValue: Boolean): Response<ArrayList<HeatMapCellDto>>
    }

    /**
     * Built once per instance with the factory's authorized service.
     */
    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    suspend fun getInstrumentsMap(byMarketValue: Boolean) = api.getInstrumentsMap(byMarketValue)
    suspend fun getSectorsMap(byMarketValue: Boolean) = api.getSectorsMap(byMarketValue)
}
