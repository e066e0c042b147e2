package app.dto

import java.io.Serializable

/**
 * A class which contains part of information from instrument chart.
 *
 * @property livePrices Last prices of live instrument chart.
 * @property askPrices Last ask prices of live instrument chart.
 * @property bidPrices Last bid prices of live instrument chart.
 */
class InstrumentChart : Serializable {
    /**
     * Live prices of instrument chart.
     */
    lateinit var livePrices: ArrayList<PriceItem>
        /**
         * The three lists are lateinit and filled only by deserialization; touching one earlier
         * throws.
         */
        private set
    /**
     * Ask prices of live instrument chart.
     */
    private lateinit var askPrices: ArrayList<PriceItem>
    /**
     * Bid prices of live instrument chart.
     */
    private lateinit var bidPrices: ArrayList<PriceItem>

    /**
     * Lists compare element by element in order, so equality depends on PriceItem's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstrumentChart) return false

        if (livePrices != other.livePrices) return false
        if (askPrices != other.askPrices) return false
        if (bidPrices != other.bidPrices) return false

        return true
    }

    /**
     * The same three lists feed the hash, so mutating a list after insertion into a hashed set
     * breaks lookup.
     */
    override fun hashCode(): Int {
        var result = livePrices.hashCode()
        result = 31 * result + askPrices.hashCode()
        result = 31 * result + bidPrices.hashCode()
        return result
    }

    override fun toString(): String {
        // Label reads InstrumentChartDto, not the class name.
        return "InstrumentChartDto(livePrices=$livePrices, askPrices=$askPrices, bidPrices=$bidPrices)"
    }


}
