/*
 * Holds an order book snapshot: an identifier, the last message sequence number and the list of
 * bid and ask quotes. Instances are compared and hashed by all three.
 */
package app.dto

import java.io.Serializable

class MarketDepth : Serializable {
    /**
     * ncsId and bidAskData are lateinit, so toString, equals and hashCode throw until both are
     * assigned. ncsId is private but still decides equality.
     */
    private lateinit var ncsId: String
    var lastMessageSequenceNumber = 0
        private set
    lateinit var bidAskData: List<OrderBookQuote>
        private set

    override fun toString(): String {
        return "MarketDepthDto(ncsId=$ncsId, lastMessageSequenceNumber=$lastMessageSequenceNumber, bidAskData=$bidAskData)"
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MarketDepth) return false

        if (ncsId != other.ncsId) return false
        if (lastMessageSequenceNumber != other.lastMessageSequenceNumber) return false
        if (bidAskData != other.bidAskData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ncsId.hashCode()
        result = 31 * result + lastMessageSequenceNumber
        result = 31 * result + bidAskData.hashCode()
        return result
    }
}
