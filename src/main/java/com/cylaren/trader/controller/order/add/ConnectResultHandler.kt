package com.cylaren.trader.controller.order.add

import com.cylaren.trader.controller.helper.extension.toDateString
import rh.b_2

/**
 * Applies the chosen price type, shows the picked value as a date, then refreshes the quote, in
 * that order.
 */
class ConnectResultHandler(private val page: AddOrderPage,
                           private val priceType: Int
) : (b_2) -> Unit {

    override fun invoke(p1: b_2) {
        page.apply {
            setPriceType(priceType)
            setPickedText(toDateString(p1))
            refreshQuote()
        }
    }
}
