/*
 * Reads the shared reference on each call, so later writes are seen.
 */
package com.cylaren.trader.controller.order.add

import kotlin.jvm.internal.Ref

class OrderIdProvider(private val ref: Ref.LongRef) : () -> Long {
    override fun invoke(): Long = ref.element
}
