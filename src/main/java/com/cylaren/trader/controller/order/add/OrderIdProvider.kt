package com.cylaren.trader.controller.order.add

import jl.y_2

/**
 * Reads the id from the wrapped object at each call, so later changes are seen.
 */
class OrderIdProvider(private val ref: y_2) : () -> Long {
    override fun invoke(): Long = ref.o
}
