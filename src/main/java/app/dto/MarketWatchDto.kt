/*
 * Serializable market watch list: an id, a type taken from the companion constants, and the
 * instruments it holds.
 */
package app.dto

import java.io.Serializable

data class MarketWatchDto(
    var id: Int = 0,
    var type: Int = 0,
    val priority: Int = 0,
    var title: String = "",
    var includeAssetInstruments: Boolean = false,
    var priorityHasChanged: Boolean = false,
    var instruments: ArrayList<StockInfo> = arrayListOf<StockInfo>()
) : Serializable {
    /**
     * Only the list with id -1 counts as the assets watch.
     */
    val isAssetsMarketWatch: Boolean get() = id == ASSETS_MARKET_WATCH_ID

    /**
     * Removes only the first instrument with a matching ISIN; the `break` right after `remove`
     * stops the loop before the iterator can see the changed list and throw.
     */
    fun removeInstrument(isin: String) {
        instruments.run {
            for (it in this) {
                if (it.isin == isin) {
                    remove(it)
                    break
                }
            }
        }
    }

    companion object {
        /**
         * Values for `type`.
         */
        const val PUBLIC_MARKET_WATCH = 0

        const val USER_MARKET_WATCH = 1

        const val BONDS_MARKET_WATCH = 2

        /**
         * Id of the market watch holding the user's asset instruments.
         */
        const val ASSETS_MARKET_WATCH_ID = -1
    }

}
