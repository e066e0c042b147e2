/*
 * Open base exception with a message, an optional RequestInfo and a mutable extra payload.
 */
package com.cylaren.trader.data.service

import app.network.RequestInfo

open class FailureException(
    override val message: String,
    val error: RequestInfo? = null,
    var extra: Any? = null
) : Exception()
