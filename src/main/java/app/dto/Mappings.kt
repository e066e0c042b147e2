/*
 * Builds a BidAskItem from either a quote's ask fields or its bid fields.
 */
package app.dto

internal fun OrderBookQuote.toSummary() = BidAskItem(askPrice, askQuantity, askNumber)
internal fun OrderBookQuote.toDetailSummary() = BidAskItem(bidPrice, bidQuantity, bidNumber)
