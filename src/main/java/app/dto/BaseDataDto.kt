package app.dto

import java.io.Serializable

/**
 * Whole snapshot is Serializable, so every field type, including Account, MarketWatchDto and
 * PusherAddress, must be serializable too or writing it fails at runtime.
 */
data class BaseDataDto(
    val customerAccountModel: UserAccountDto,
    val bankAccountList: ArrayList<Account>,
    val marketWatches: ArrayList<MarketWatchDto>,
    val publicMarketWatches: ArrayList<MarketWatchDto>,
    val newPusherUrls: ArrayList<PusherAddress>,
    val featureAccess: ArrayList<String>,
    val instrumentLastVersion: Int,
    val assetCriticalRange: String,
    val assetOtherRange: String,
    val isDisclosedQuantityEnable: Boolean,
    val showMarketDepth: Boolean,
    val marketDepthRefreshIntervalBySecond: Int,
    val marketDepthMaxTryToFillGap: Int,
) : Serializable {
    // Each check tells whether the given feature code is among the granted ones.
    fun hasSj01Feature(): Boolean = !featureAccess.none { it == "SJ01" }

    fun hasSj02Feature(): Boolean = !featureAccess.none { it == "SJ02" }

    /**
     * Codes are compared case-sensitively and exactly: "Ds01" and "Tr01" use lowercase letters, so
     * "DS01" or "TR01" would not match.
     */
    fun hasDs01Feature(): Boolean = !featureAccess.none { it == "Ds01" }

    fun hasTr01Feature(): Boolean = !featureAccess.none { it == "Tr01" }
}
