/*
 * Adapts an optional no-argument callback into a failure handler that ignores the FailureResult.
 */
package com.cylaren.trader.controller.order.add

import app.network.FailureResult

class ActionCallbackWrapper2(private val callback: (() -> Unit)?) : (FailureResult) -> Unit {

    override fun invoke(p1: FailureResult) {
        callback?.invoke()
    }
}
