/*
 * Holds two MarketApi instances built on construction, one from the authorized factory and one
 * from createV1Service. Every method passes its call straight through. Only
 * getUnauthorizedIndexData uses the second instance, and the other four use the authorized one.
 */
package app.market2

import app.dto.CommissionParameterDto
import app.dto.MarketBond
import app.dto.MarketDto
import app.dto.MarketIndexItemDto as MarketIndexItem
import app.network.ApiServiceFactory
import retrofit2.Response

class MarketRepository {

    val authorizedApi: MarketApi =
        ApiServiceFactory.createAuthorizedService(
            MarketApi::class.java
        )

    val unauthorizedApi: MarketApi =
        ApiServiceFactory.createV1Service(
            MarketApi::class.java
        )

    /**
     * The three arguments become the profitable, nonProfitable and payInterestIntervalSelected
     * query parameters, in that order.
     */
    suspend fun getBonds(
        isEnabledProfitableBonds: Boolean,
        isEnabledNonProfitableBonds: Boolean,
        payInterestIntervalSelected: Int,
    ): Response<ArrayList<MarketBond>> {
        return authorizedApi.getBonds(
            isEnabledProfitableBonds,
            isEnabledNonProfitableBonds,
            payInterestIntervalSelected
        )
    }

    suspend fun getIndexData(): Response<ArrayList<MarketDto>> {
        return authorizedApi.getIndexData()
    }

    suspend fun getUnauthorizedIndexData(): Response<ArrayList<MarketDto>> {
        return unauthorizedApi.getUnauthorizedIndexData()
    }

    suspend fun getIndexList(): Response<ArrayList<MarketIndexItem>> {
        return authorizedApi.getIndexList()
    }

    suspend fun getCommissionParameters(): Response<ArrayList<CommissionParameterDto>> {
        return authorizedApi.getCommissionParameters()
    }
}
