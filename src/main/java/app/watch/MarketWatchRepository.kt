/*
 * Runs market-watch requests through timed flows and keeps the watch lists in companion state that
 * all callers share. Add and edit reduce the response to its watchId. Delete maps the response to
 * its success flag and removes the id from watchList only when the delete succeeded. The companion
 * helpers read and change watchList by id, while containsMarketWatch and the public and user views
 * read groupedWatchLists instead.
 */
package app.watch

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.MarketPriorityQuery
import app.dto.MarketWatchDto as MarketWatch
import app.dto.MarketWatchQuery
import app.dto.WatchIdDto
import app.network.FailureResult
import app.service.watch.MarketWatchService
import com.google.gson.JsonObject

class MarketWatchRepository {
    fun addMarketWatch(query: MarketWatchQuery): RequestState<Int, FailureResult> =
        TimedStreamFlow<_, Int> { MarketWatchService().addMarketWatch(query) }
            .withDataMapper(MarketWatchIdMapper)
            .collect()

    fun editMarketWatch(query: MarketWatchQuery): RequestState<Int, FailureResult> =
        TimedStreamFlow<_, Int> { MarketWatchService().editMarketWatch(query) }
            .withDataMapper(EditIdMapper)
            .collect()

    fun getWatchList(isEdit: Boolean): RequestState<ArrayList<MarketWatch>, FailureResult> =
        TimedRequestFlow { MarketWatchService().getWatchList(isEdit) }.collect()

    fun deleteMarketWatch(marketWatchLimitId: Int): RequestState<Boolean, FailureResult> =
        TimedStreamFlow<_, Boolean> { MarketWatchService().deleteMarketWatch(marketWatchLimitId) }
            .withDataMapper {
                // A failed delete leaves watchList untouched, so the local copy only loses entries
                // that the service reported as deleted.
                if (it.isSuccess) {
                    removeMarketWatch(marketWatchLimitId)
                }
                it.isSuccess
            }
            .collect()

    fun setPriorityByIndex(query: MarketPriorityQuery): RequestState<JsonObject, FailureResult> =
        TimedRequestFlow { MarketWatchService().setPriorityByIndex(query) }.collect()

    private object MarketWatchIdMapper : (WatchIdDto) -> Int {
        override fun invoke(result: WatchIdDto): Int = result.watchId
    }

    private object EditIdMapper : (WatchIdDto) -> Int {
        override fun invoke(result: WatchIdDto): Int = result.watchId
    }

    companion object {
        var watchList = ArrayList<MarketWatch>()
        var watchListBackup = ArrayList<MarketWatch>()
        /**
         * Only the companion can replace this list, but callers can still change the lists it
         * holds.
         */
        var groupedWatchLists = ArrayList<ArrayList<MarketWatch>>()
            private set

        /** The public watch lists and the user's own, as grouped by type. */
        val publicMarketWatches: List<MarketWatch> get() = groupedWatchLists.getOrNull(MarketWatch.PUBLIC_MARKET_WATCH) ?: emptyList()
        val userMarketWatches: List<MarketWatch> get() = groupedWatchLists.getOrNull(MarketWatch.USER_MARKET_WATCH) ?: emptyList()

        fun upsertMarketWatch(marketWatch: MarketWatch) {
            // Matches on id. The first entry with the same id is replaced in place and keeps its
            // position; if there is no match, the item is added at the end.
            val targetIndex = watchList.indexOfFirst { it.id == marketWatch.id }
            if (targetIndex < 0) {
                watchList.add(marketWatch)
            } else {
                watchList[targetIndex] = marketWatch
            }
        }

        fun findMarketWatch(marketWatchId: Int): MarketWatch? = watchList.firstOrNull { it.id == marketWatchId }

        fun removeMarketWatch(marketWatchId: Int) {
            for (marketWatch in watchList) {
                if (marketWatch.id == marketWatchId) {
                    // Returning right after the removal ends the loop before the iterator moves on
                    // over the changed list, so only the first entry with this id is removed.
                    watchList.remove(marketWatch)
                    return
                }
            }
        }

        /**
         * Looks across every group, so it can still report an id that removeMarketWatch has
         * already taken out of watchList.
         */
        fun containsMarketWatch(marketWatchId: Int): Boolean =
            groupedWatchLists.flatten().any { it.id == marketWatchId }
    }
}
