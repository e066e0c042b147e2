/*
 * Retrofit interface for market data: a filtered bond list, index data in authorized and
 * unauthorized forms, the index list and commission parameters. Each call suspends and returns the
 * raw Response, so callers check status and body themselves.
 */
package app.market2

import app.dto.CommissionParameterDto
import app.dto.MarketBond
import app.dto.MarketDto
import app.dto.MarketIndexItemDto as MarketIndexItem
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface MarketApi {

    @GET("market/bonds")
    suspend fun getBonds(
        @Query("profitable") isEnabledProfitableBonds: Boolean,
        @Query("nonProfitable") isEnabledNonProfitableBonds: Boolean,
        @Query("payInterestIntervalSelected") payInterestIntervalSelected: Int,
    ): Response<ArrayList<MarketBond>>

    @GET("market/indexData")
    suspend fun getIndexData(): Response<ArrayList<MarketDto>>

    @GET("market/unAuthorizedIndexData")
    suspend fun getUnauthorizedIndexData(): Response<ArrayList<MarketDto>>

    @GET("market/indexList")
    suspend fun getIndexList(): Response<ArrayList<MarketIndexItem>>

    @GET("market/commissionParameterList")
    suspend fun getCommissionParameters(): Response<ArrayList<CommissionParameterDto>>
}
