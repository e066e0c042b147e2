/*
 * Pairs the two market snapshots that MarketIndexRepository stores; either may be null.
 */
package app.market

import app.dto.MarketDto
import java.io.Serializable

data class MarketIndexData(
    var bourseMarket: MarketDto?,
    var faraBourseMarket: MarketDto?
) : Serializable
