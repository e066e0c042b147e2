package util

import app.watch.MarketWatchRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Keeps the stored watch lists in step with changes made on other pages. */
object MarketWatchManager {
    /** Loads the user's watch lists again, as the watch-list management page does, into the stored list. */
    fun refreshMarketWatch() {
        // The stored list is cleared only inside onSuccess, so a failed load keeps the old watch
        // lists.
        MarketWatchRepository().getWatchList(false)
            .runOn(CoroutineScope(Dispatchers.Main), null)
            .onSuccess { list ->
                MarketWatchRepository.watchList.clear()
                // Items are sorted by ascending priority and each gets type 1 before they replace
                // the stored list.
                MarketWatchRepository.watchList.addAll(list.sortedBy { it.priority }.onEach { it.type = 1 })
            }
    }
}
