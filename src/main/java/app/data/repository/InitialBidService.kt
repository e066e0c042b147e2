package app.data.repository

import app.dto.InitialBid
import app.dto.NewApiResponse
import app.instruments.InstrumentsRepository
import app.network.FailureResult

/** The initial public offerings open now, as a request state. */
class InitialBidService {
    /**
     * A getter, so every read starts a new fetch; a null data list becomes an empty one.
     */
    val initialBids: RequestState<List<InitialBid>, FailureResult>
        get() = TimedStreamFlow<NewApiResponse<List<InitialBid>>, List<InitialBid>> { InstrumentsRepository().fetchInitialBids() }
            .withDataMapper { it.data.orEmpty() }
            .collect()
}
