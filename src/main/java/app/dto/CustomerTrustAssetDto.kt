/*
 * Groups today's calculated cost with the calculated gain and gain percent.
 */
package app.dto

import java.io.Serializable

data class CustomerTrustAssetDto(
    var calculatedTodayCost: Double,
    var calculatedGain: Double,
    var calculatedGainPercent: Double
): Serializable
