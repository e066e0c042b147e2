/*
 * Passes each commission result unchanged to the wrapped callback, as a named class.
 */
package com.cylaren.trader.controller.order.add

import app.dto.CommissionDto

class ResultCallbackWrapper2(private val callback: (CommissionDto) -> Unit) : (CommissionDto) -> Unit {

    override fun invoke(p1: CommissionDto) {
        callback(p1)
    }
}
