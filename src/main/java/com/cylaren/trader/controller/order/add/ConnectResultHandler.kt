/*
 * Given a picked date, sets the page's order type to priceType and its picked text to the
 * formatted date, then refreshes the order form.
 */
package com.cylaren.trader.controller.order.add

import com.cylaren.trader.controller.helper.extension.toDateString
import calendar.JalaliCalendar

class ConnectResultHandler(private val page: AddOrderPage,
                           private val priceType: Int
) : (JalaliCalendar) -> Unit {

    override fun invoke(p1: JalaliCalendar) {
        page.apply {
            orderType = priceType
            pickedText = p1.toDateString()
            updateOrderForm()
        }
    }
}
