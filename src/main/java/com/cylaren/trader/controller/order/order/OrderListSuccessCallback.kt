/*
 * Wraps a successful order page into a ReceiptPagedAdapter.Page, with hasMore computed from the
 * result for the requested page index, and hands it to the adapter.
 */
package com.cylaren.trader.controller.order.order

import entity.PageResult
import model.Order
import widget.ReceiptPagedAdapter

class OrderListSuccessCallback(
    private val onReceivedData: (ReceiptPagedAdapter.Page?) -> Unit,
    private val position: Int
) : (PageResult<Order>) -> Unit {
    override fun invoke(it: PageResult<Order>) {
        val hasMore = it.hasMore(position)
        val orders = it.items as ArrayList<Any>
        onReceivedData(ReceiptPagedAdapter.Page(hasMore, orders))
    }
}
