package app.dto

import java.io.Serializable

/**
 * Asset Summary.
 *
 * DTO containing information about user's general state.
 *
 * @property csdiOnTimeNumberOfShares       number of shares available on CSDI.
 * @property gain                           general yield value.
 * @property cashGain                       general cash yield value.
 * @property calculatedGain                 calculated general yield value.
 * @property calculatedGainPercent          percentage of calculated general yield value.
 * @property calculatedTodayCost            Asset's calculated today price.
 * @property calculatedAssetCost            Asset's calculated price.
 * @property guaranteeValue                 current guarantee value.
 */
data class AssetSummary(
    val calculatedAssetCost: Double = 0.0,
    val calculatedAverageBuyPrice: Double = 0.0,
    val calculatedGain: Double = 0.0,
    val calculatedGainPercent: Double = 0.0,
    val calculatedPercentageByCost: Double = 0.0,
    val calculatedPercentageByTodayPrice: Double = 0.0,
    val calculatedTodayCost: Double = 0.0,
    val cashGain: Double = 0.0,
    val csdiOnTimeNumberOfShares: Long = 0L,
    val gain: Double = 0.0,
    val guaranteeValue: Double = 0.0,
    val numberOfShares: Long = 0L,
) : Serializable
