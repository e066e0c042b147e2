/*
 * Fetches market index data and the index list through MarketRepository and keeps the latest
 * results in companion state shared by all instances. Both index-data calls map the response into
 * a MarketIndexData, store it with a timestamp, and return the stored value. The index list is
 * kept only in memory.
 */
package app.market

import app.data.repository.PreferencesStore
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.MarketIndexItemDto as MarketIndexItem
import app.market2.MarketRepository
import app.network.FailureResult
import com.cylaren.trader.controller.helper.extension.nowMillis
import preferencekey.PreferenceKeyImpl
import defaults.withDefault
import java.util.Date
import prefs.longPreference

class MarketIndexRepository {
    companion object MarketIndexDatabase : PreferencesStore (name = "market_index.db") {
        var marketIndexData : MarketIndexData? by PreferenceKeyImpl<MarketIndexData>("market_index_data", MarketIndexData::class.java)
        /**
         * Stays 0 until an index-data fetch succeeds.
         */
        var marketIndexUpdateTime : Long by longPreference("market_index_update_time").withDefault(0L)
        /**
         * A plain field, not a preference; it is null until getIndexList succeeds.
         */
        var indexList : List<MarketIndexItem>? = null
    }

    fun getIndexData(): RequestState<MarketIndexData?, FailureResult>{
        return TimedStreamFlow<_, MarketIndexData?> {
            MarketRepository().getIndexData()
        }.withDataMapper {
            MarketIndexDatabase.marketIndexUpdateTime = Date().nowMillis()
            // The response needs at least two entries: index 0 becomes bourseMarket and index 1
            // becomes faraBourseMarket.
            MarketIndexDatabase.marketIndexData =
                MarketIndexData(
                    bourseMarket = it[0],
                    faraBourseMarket = it[1]
                )
            // Returns the value read back from the store rather than the object built above.
            MarketIndexDatabase.marketIndexData
        }
        .collect()
    }

    fun getIndexList(): RequestState<ArrayList<MarketIndexItem>, FailureResult>{
        return TimedStreamFlow<_, ArrayList<MarketIndexItem>> {
            MarketRepository().getIndexList()
        }.withDataMapper {
            MarketIndexDatabase.indexList = it
            it
        }
            .collect()
    }

    fun getUnAuthorizedIndexData(): RequestState<MarketIndexData?, FailureResult>{
        return TimedStreamFlow<_, MarketIndexData?> {
            MarketRepository().getUnauthorizedIndexData()
        }.withDataMapper {
            // Uses the same mapping as getIndexData, so both calls overwrite the same stored data
            // and time.
            MarketIndexDatabase.marketIndexUpdateTime = Date().nowMillis()
            MarketIndexDatabase.marketIndexData =
                MarketIndexData(
                    bourseMarket = it[0],
                    faraBourseMarket = it[1]
                )
            MarketIndexDatabase.marketIndexData
        }
            .collect()
    }
}
