/*
 * Returns the stock's scaled maximum order quantity each time it is invoked.
 */
package com.cylaren.trader.controller.order.add

import app.dto.StockInfo

class DurationProvider(private val stockInfo: StockInfo) : () -> Long {
    override fun invoke(): Long {
        return stockInfo.scaledMaximumOrderQuantity
    }
}
