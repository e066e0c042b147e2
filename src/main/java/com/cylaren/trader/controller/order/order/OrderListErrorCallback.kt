/*
 * Tells the paged adapter that a history load failed by passing it a null page.
 */
package com.cylaren.trader.controller.order.order

import widget.ReceiptPagedAdapter
import network.Error

class OrderListErrorCallback(
    private val onReceivedData: (ReceiptPagedAdapter.Page?) -> Unit
) : (Error) -> Unit {
    override fun invoke(it: Error) {
        onReceivedData(null)
    }
}
