/*
 * Data-class exception whose message defaults to an empty string when none is given.
 */
package com.cylaren.trader.data.repository.order

data class OrderFail(
    override val message: String = ""
) : Exception()
