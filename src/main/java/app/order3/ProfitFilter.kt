/*
 * Serializable profit filter whose fields are all private, so outside code sees them only through
 * toString, equals, hashCode and serialization.
 */
package app.order3

import java.io.Serializable

data class ProfitFilter(
    private var securityTitle: String = "",
    private var afterPeriodProfit: String = "",
    private var netIncomeLoss: String = "",
    private var shareProfit: String = "",
    private var saleableNumberOfShares: String = "",
    private var profitAmount: String = "",
    private var receivedProfitAmount: String = "",
    private var isCleared: Boolean? = null
) : Serializable
