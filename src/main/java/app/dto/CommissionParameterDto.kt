/*
 * Serializable, fully mutable record of one commission parameter, pairing market, securities type,
 * trade side and trade type ids with their titles, plus rank, release type and a total
 * coefficient.
 */
package app.dto

import java.io.Serializable

/**
 * No field has a default, so each value must be given at construction.
 */
data class CommissionParameterDto(
    var id: Int,
    var effectiveDate: String,
    var marketCode: String,
    var marketId: Int,
    var marketTitle: String,
    var rank: Int,
    var releaseType: Int,
    var securitiesTypeId: Int,
    var securitiesTypeTitle: String,
    var totalCoefficient: Double,
    var tradeSideId: Int,
    var tradeSideTitle: String,
    var tradeTypeId: Int,
    var tradeTypeTitle: String
) : Serializable
