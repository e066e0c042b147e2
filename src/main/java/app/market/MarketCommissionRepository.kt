/*
 * Keeps commission parameters in a list shared through the companion object, backed by JSON in
 * preferences and refreshed from the network when the saved copy is empty or older than 12 hours.
 * refreshIfStale either starts fetchCommissionParameters, whose mapper stamps the call time and
 * saves the data, or reloads the saved JSON into memory. findCoefficient reads only the in-memory
 * list, so it returns nulls until one of those paths has filled it.
 */
package app.market

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.CommissionParameterDto
import app.dto.StockInfo
import app.market2.MarketRepository
import app.media.DateUtils
import app.media.PrefsHelper
import app.network.FailureResult
import app.settings2.SettingsStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope

class MarketCommissionRepository {

    fun fetchCommissionParameters(): RequestState<Unit, FailureResult> {
        return TimedStreamFlow<_, Unit> {
            MarketRepository().getCommissionParameters()
        }
            .withDataMapper { data ->
                SettingsStore.lastCommissionParameterCallTime =
                    DateUtils.currentMillis()
                // Runs only on a successful response and fills cachedParameters as well as the
                // saved JSON.
                saveParameters(data)
            }
            .collect()
    }

    fun refreshIfStale(lifecycleScope: CoroutineScope) {
        if (isCacheExpired()) {
            // The in-memory list is not filled here; it is filled later by saveParameters inside
            // the data mapper.
            fetchCommissionParameters().runOn(lifecycleScope, null)
        } else {
            // Wraps the saved list in a new ArrayList before storing it in the shared field.
            cachedParameters = ArrayList(loadSavedParameters())
        }
    }

    private class CommissionParameterListType : TypeToken<List<CommissionParameterDto>>()

    fun loadSavedParameters(): List<CommissionParameterDto> {
        return try {
            val json = PrefsHelper.getStringOrDefault(
                KEY_COMMISSION_PARAMETER_LIST,
                ""
            )
            // An empty string means nothing is saved, so Gson is skipped and an empty list is
            // returned.
            if (json.isEmpty()) emptyList()
            else Gson().fromJson<List<CommissionParameterDto>>(json, CommissionParameterListType().type)
        } catch (e: Exception) {
            // Malformed JSON also gives an empty list, which isCacheExpired treats as expired.
            emptyList()
        }
    }

    fun saveParameters(data: List<CommissionParameterDto>) {
        try {
            cachedParameters = ArrayList(data)
            val json = Gson().toJson(data)
            PrefsHelper.putString(KEY_COMMISSION_PARAMETER_LIST, json)
        } catch (_: Exception) {}
    }

    fun isCacheExpired(): Boolean {
        // Example: a call stamped at 1,000 ms stays valid until 43,201,000 ms and is expired from
        // then on; an empty saved list is expired at any time.
        return loadSavedParameters().isEmpty() ||
                DateUtils.currentMillis() >=
                SettingsStore.lastCommissionParameterCallTime + CACHE_VALID_TIME
    }

    companion object {
        private const val KEY_COMMISSION_PARAMETER_LIST = "commission_parameter_list"

        // 12 hours in milliseconds
        private const val CACHE_VALID_TIME = 43_200_000L

        /**
         * Shared by every instance, and getParameters returns this same list, not a copy.
         */
        private var cachedParameters: ArrayList<CommissionParameterDto> = ArrayList()

        fun getParameters(): ArrayList<CommissionParameterDto> = cachedParameters

        fun findCoefficient(instrument: StockInfo): CommissionCoefficient {
            val marketId = instrument.market
            val securityType = instrument.securityTypeId
            val matches = getParameters().filter {
                it.marketId == marketId && it.securitiesTypeId == securityType
            }
            // Trade side 1 fills buy and 2 fills sell; if several entries match, the last one
            // wins, and no match gives null.
            return CommissionCoefficient(
                buy = matches.lastOrNull { it.tradeSideId == 1 }?.totalCoefficient,
                sell = matches.lastOrNull { it.tradeSideId == 2 }?.totalCoefficient
            )
        }
    }
}
