/*
 * Holds one mutable order book row pairing bid and ask price, count and quantity.
 */
package app.dto

import java.io.Serializable

class OrderBookQuote(
    var bidPrice: Long,
    var bidNumber: Long,
    var bidQuantity: Long,
    var askPrice: Long,
    var askNumber: Long,
    var askQuantity: Long
) : Serializable
