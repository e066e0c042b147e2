/*
 * Data-class exception whose equality and toString cover the message and the nullable id.
 */
package com.cylaren.trader.data.repository.order

data class OrderAgreementError(
    override val message: String,
    val id: String?,
) : Exception()
