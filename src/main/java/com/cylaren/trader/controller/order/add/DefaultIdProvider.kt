/*
 * Shared instance that returns 1 every time it is called.
 */
package com.cylaren.trader.controller.order.add

class DefaultIdProvider : () -> Long{
    companion object{
        val DEFAULT = DefaultIdProvider()
    }

    override fun invoke(): Long {
        return 1L
    }
}
