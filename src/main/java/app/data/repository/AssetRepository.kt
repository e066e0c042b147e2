/*
 * Keeps the most recently fetched portfolio in process-wide companion fields, and fetchAsset
 * refreshes them. Its data mapper copies the response's items, sector positions and summary into
 * those fields and stamps the fetch time. The lookup helpers read only the cached list, so they
 * find nothing until a fetch has succeeded.
 */
package app.data.repository

import portfolio.PortfolioRepository as OfflinePortfolioRequests
import app.dto.AssetDto
import app.dto.AssetItem
import app.dto.AssetSummary
import app.dto.SectorAsset
import app.media.DateUtils
import app.network.FailureResult

class AssetRepository {
    companion object {
        var settings: AssetSummary? = null

        var assets: ArrayList<AssetItem> = ArrayList()

        /**
         * Stays -1 until the first successful fetch, so calling formatLastUpdated before then
         * formats that sentinel and not a real fetch time.
         */
        var lastUpdated: Long = -1

        var initialized: Boolean = false

        var positions: ArrayList<SectorAsset> = ArrayList()

        fun findAsset(isin: String) = assets.find { it.instrumentIsin == isin }

        fun findTradableAsset(isin: String) =
            assets.find { it.instrumentIsin == isin && it.csdiOnTimeNumberOfShares > 0 }

        fun getActiveAssets() = ArrayList(assets.filter { it.csdiOnTimeNumberOfShares > 0 })

        fun formatLastUpdated() =
            DateUtils.formatTime(DateUtils.calendarFromMillis(lastUpdated))
    }

    fun fetchAsset(
        hideZeroAssets: Boolean,
        isLastPrice: Boolean,
        calcByTotalShares: Boolean,
        markInitialized: Boolean = false
    ): RequestState<AssetDto, FailureResult> =
        TimedRequestFlow<AssetDto> {
            OfflinePortfolioRequests().getAsset(
                markInitialized,
                hideZeroAssets,
                isLastPrice,
                calcByTotalShares
            )
        }.withDataMapper {
            initialized = markInitialized
            lastUpdated = DateUtils.currentMillis()
            assets = it.result
            positions = it.assetBySector
            settings = it.summary
            it
        }.collect()
}
