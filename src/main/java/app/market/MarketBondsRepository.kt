/*
 * Fetches bonds for the bond, watch-list and coupon filters by wrapping a MarketRepository call in
 * a TimedRequestFlow and returning the RequestState that collect() produces.
 */
package app.market

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.MarketBond
import app.market2.MarketRepository
import app.network.FailureResult

class MarketBondsRepository {
    fun getBonds(
        isForBonds: Boolean,
        isInWatchList: Boolean,
        coupondType: Int
    ): RequestState<ArrayList<MarketBond>, FailureResult>{
        return TimedRequestFlow {
            // A new MarketRepository is created on each call, and the three filters pass through
            // unchanged.
            MarketRepository().getBonds(
                isForBonds,
                isInWatchList,
                coupondType
            )
        }
            .collect()
    }
}
