/*
 * Models one market instrument as a SortableItem. parseData fills its static details from a
 * comma-separated line. parseBestBidAsk, parseBidAskLevels and parseTradeStats overwrite live
 * quotes and trade figures from split message arrays. Values taken from the portfolio are looked
 * up in AssetRepository by isin on every read, so they change with the repository and not with
 * this object. getValue lets the sorter read any property by name, and the URL getters build
 * external links from isin, name and tseId and a bearer token.
 */
package app.dto

import android.content.Context
import app.data.repository.AssetRepository
import app.network.ApiServiceFactory
import app.settings3.AppSettings
import app.order3.SortableItem
import com.cylaren.asatrader.R
import kotlin.math.roundToLong

class StockInfo : SortableItem() {
    var agrementId: Long? = null
    var baseQuantity = 0L

    var finalPrice = 0L
        private set

    var finalPriceChange = 0L
        private set

    var finalPricePercentChange = 0.0
        private set

    var previousDayPrice = 0L
        private set

    var firstTradePrice = 0L
        private set

    var lowerPriceThreshold = 0L
        private set

    var upperPriceThreshold = 0L
        private set

    var lowestTradePrice = 0L
        private set

    var highestTradePrice = 0L
        private set

    var lastTradePrice = 0L
        private set

    var lastTradeChange = 0L
        private set

    var lastTradePercentChange = 0.0
        private set

    var company = ""
        private set

    var tseId: String = ""

    var name: String = ""

    var nscId = ""

    var securityId = 0
        private set

    var instrumentId = 0

    var maximumOrderQuantity = 0L

    var fixedPriceTick = 0.0
        private set

    /** The price step of the order ticket's +/- buttons: the price tick, at least 1. */
    val stepPrice: Long
        get() = maxOf(fixedPriceTick.toLong(), 1L)

    /** The price stepping starts from: the previous day's price, or the final price when that is 0. */
    val validPreviousPrice: Long
        get() = if (previousDayPrice > 0) previousDayPrice else finalPrice

    var totalTradeValue = 0L
        private set

    var tradeNumber = 0L
        private set

    var tradesQuantity = 0L
        private set
    private var corporationBuyQuantity = 0L
    private var corporationSellQuantity = 0L
    private var individualSellCount = 0L
    private var corporationSellCount = 0L
    private var individualBuyCount = 0L
    private var corporationBuyCount = 0L
    private var individualBuyQuantity = 0L
    private var individualSellQuantity = 0L
    private var asset: Long = 0
    /**
     * Builds a new TradeVolumeDto on each read, passing the eight private quantities and counts
     * positionally in exactly this order.
     */
    val tradeSummary: TradeVolumeDto
        get() = TradeVolumeDto(individualBuyQuantity, individualSellQuantity, corporationBuyQuantity, corporationSellQuantity, corporationBuyCount, corporationSellCount, individualBuyCount, individualSellCount)

    var isin: String = ""

    /** The hour the instrument's trading session ends in (at half past): 12:30 for shares. */
    val displayHeight: Int
        get() = 12

    var market = 0
    var securityTypeId = 0
    var sectorId = -1
    var sectorTitle: String = ""
    var note: String = ""

    var companyName: String = ""
        private set

    private var stateId = 0

    var lastTradeDateTime: String = ""
        private set

    var updateTime: Long = 0

    /**
     * Used by getExchangeName as an index into the exchanges string array; starts at 1 and is
     * replaced by column 7 in parseData.
     */
    private var exchange = 1

    var stateTitle: String = ""
        private set

    /**
     * Compares against state id 8; stateId starts at 0, so a newly created instance is not active.
     */
    val isActiveState: Boolean
        get() = stateId == 8

    /**
     * Takes the second element of the primary bearer header and strips the "Bearer " prefix to get
     * the raw token. With no header the login URL is returned instead. Otherwise the isin, the
     * token and "dark" or "light" (from the night mode setting) fill the three placeholders of the
     * chart template.
     */
    fun getTradingViewUrl(): String {
        val header = ApiServiceFactory.primaryBearerHeader
        val token = header?.second?.replace("Bearer ", "")
        if (token == null) {
            return TRADING_VIEW_LOGIN_URL
        } else {
            return TRADING_VIEW_URL.replace("#", isin)
                    .replace(":token", token)
                    .replace(":mode", if(AppSettings().isNightModeEnabled()) "dark" else "light")
        }
    }

    /**
     * Reads columns 0 to 4 and 6 to 10 and ignores column 5. A missing column or a non-numeric
     * number throws inside the try and yields null, but fields assigned before the failure keep
     * their new values. For example, "ABC  ,12,IR1,1,ABC,x,55,1,300,27,Bank" gives company "ABC",
     * instrumentId 12 and exchange 1.
     */
    fun parseData(data: String): StockInfo? {
        val dataArray = data.split(",")
        var length = dataArray[0].length
        try {
            // Only trailing spaces are dropped from the company column; leading spaces stay.
            while (length > 0
                    && dataArray[0][length - 1] == ' ') {
                --length
            }
            company = dataArray[0].substring(0, length)
            instrumentId = dataArray[1].toInt()
            isin = dataArray[2]
            market = dataArray[3].toInt()
            name = dataArray[4]
            tseId = dataArray[6]
            exchange = Integer.parseInt(dataArray[7])
            securityTypeId = Integer.parseInt(dataArray[8])
            sectorId = Integer.parseInt(dataArray[9])
            // Trims the sector title, then replaces every character with code 1610 by the
            // character with code 1740.
            sectorTitle = dataArray[10].trim().replace((1610).toChar().toString() + "", 1740.toChar().toString() + "")
        } catch (e: Exception) {
            return null
        }

        return this
    }

    // 18 when the security type is one of the SecurityType entries, otherwise 15
    fun getColumnCount(): Int {
        return if (SecurityType.values().any { it.securityTypeId == securityTypeId }) 18 else 15
    }

    /**
     * For the five computed keys, the non-null result ends the lookup. Any other name goes to a
     * reflective lookup of a declared field on StockInfo. Any exception in that path, such as an
     * unknown name or a field that cannot be read, is swallowed and leaves the result null.
     */
    override fun getValue(name: String): Any? {
        var value: Any? = null

        try {
            when(name) {
                "calculatedHeadLinePrice" -> calculatedHeadLinePrice
                "tradesQuantity" -> tradesQuantity
                "bestBidQuantity" -> bidAskList[0]?.bidQuantity
                "bestAskQuantity" -> bidAskList[0]?.askQuantity
                "assetNumberOfShares" -> numberOfShares
                else -> null
            }?.let { value = it }?: run {
                val field = StockInfo::class.java.getDeclaredField(name)
                value = field.get(this)
            }
        } catch (e : Exception) {
            // names without a matching field yield null
        }

        return value
    }

    /**
     * Skips the first two entries and reads positions 2 to 7 into the top order book row. The bid
     * number and ask number go to the separate best-number properties, not into the row.
     */
    fun parseBestBidAsk(data: Array<String>) {
        bestBidNumber = data[2].toLong()
        bidAskList?.get(0)?.bidQuantity = data[3].toLong()
        bidAskList?.get(0)?.bidPrice = data[4].toLong()
        bidAskList?.get(0)?.askPrice = data[5].toLong()
        bidAskList?.get(0)?.askQuantity = data[6].toLong()
        bestAskNumber = data[7].toLong()
    }

    /**
     * After two leading entries the data comes in groups of seven: a 1-based level, then bid
     * number, quantity and price, then ask price, quantity and number. For example, level "3"
     * writes row 2. A level outside 1 to 5 on the default list, or an incomplete last group,
     * throws.
     */
    fun parseBidAskLevels(data: Array<String>) {
        var i = 2
        while (i < data.size) {
            val index = data[i].toInt() - 1
            bidAskList?.get(index)?.bidNumber = data[i + 1].toLong()
            bidAskList?.get(index)?.bidQuantity = data[i + 2].toLong()
            bidAskList?.get(index)?.bidPrice = data[i + 3].toLong()
            bidAskList?.get(index)?.askPrice = data[i + 4].toLong()
            bidAskList?.get(index)?.askQuantity = data[i + 5].toLong()
            bidAskList?.get(index)?.askNumber = data[i + 6].toLong()
            i += 7
        }
    }

    /**
     * Maps positions 2 to 13 one to one onto the trade fields; a short array throws before the
     * later fields are set.
     */
    fun parseTradeStats(data: Array<String>) {
        highestTradePrice = data[2].toLong()
        lowestTradePrice = data[3].toLong()
        lastTradePrice = data[4].toLong()
        lastTradeChange = data[5].toLong()
        lastTradePercentChange = data[6].toDouble()
        lastTradeDateTime = data[7]
        finalPrice = data[8].toLong()
        finalPriceChange = data[9].toLong()
        finalPricePercentChange = data[10].toDouble()
        totalTradeValue = data[11].toLong()
        tradeNumber = data[12].toLong()
        tradesQuantity = data[13].toLong()
    }

    // while the list is empty, it is filled with five blank rows
    var bidAskList: ArrayList<OrderBookQuote> = ArrayList()
        get() {
            // Because of this refill, the returned list is never empty, and on a fresh instance
            // rows 0 to 4 exist for the parse methods to index.
            if (field.isEmpty()) field.addAll(List(5) {
                OrderBookQuote(
                    0,
                    0,
                    0,
                    0,
                    0,
                    0
                )
            })
            return field
        }
        private set

    /**
     * Concatenates name into the Symbol query value as is, with no URL encoding.
     */
    val codalUrl: String
        get() = "https://codal.ir/ReportList.aspx?search&Symbol=" + name + "&LetterType=-1&AuditorRef=-1&PageNumber=1&Audited&NotAudited&IsNotAudited=false&Childs&Mains&Publisher=false&CompanyState=-1&Category=-1&CompanyType=-1&Consolidatable&NotConsolidatable"

    /**
     * Replaces the literal text "tseId" in the template with this instance's tseId.
     */
    val tseUrl: String
        get() = TSETMC_URL.replace("tseId", tseId)

    /**
     * Multiplies by MAX_QUANTITY_MULTIPLIER, so a maximum of 500 becomes 50000.
     */
    val scaledMaximumOrderQuantity: Long
        get() = maximumOrderQuantity * MAX_QUANTITY_MULTIPLIER
    var bestBidNumber: Long = 0
        private set
    var bestAskNumber: Long = 0
        private set

    /**
     * Looks up the asset by isin on every read and rounds its value with roundToLong, where ties
     * go up (1234.5 becomes 1235). The result is 0 when no asset matches.
     */
    val calculatedHeadLinePrice: Long
        get() {
            val it = AssetRepository.findAsset(isin)
            var calculatedHeadLinePrice: Long = 0
            it?.let {
                calculatedHeadLinePrice = it.calculatedHeadLinePrice.roundToLong()
            }?: run {
                calculatedHeadLinePrice = 0
            }


            return calculatedHeadLinePrice
        }

    /**
     * Reads the share count from the asset found by isin on every access, or 0 when there is none.
     */
    val numberOfShares: Long
        get() {
            val it = AssetRepository.findAsset(isin)
            var numberOfShares: Long = 0
            it?.let {
                numberOfShares = it.numberOfShares
            }?: run {
                numberOfShares = 0
            }


            return numberOfShares
        }

    /**
     * Throws if exchange is not a valid index into the exchanges array, for example a column 7
     * value larger than the array.
     */
    fun getExchangeName(context: Context): String {
        val exchanges = context.resources.getStringArray(R.array.exchanges)
        return exchanges[exchange]
    }

    companion object {
        const val NAME_COLUMN_INDEX = 12
        /**
         * Property names the sorter passes to getValue; sortKeys hands out this same list
         * instance, so any change a caller makes is seen everywhere.
         */
        private val SORT_KEYS: ArrayList<String> = arrayListOf(
                "lastTradePercentChange",
                "finalPricePercentChange",
                "bestAskQuantity",
                "bestBidQuantity",
                "totalTradeValue",
                "baseQuantity",
                "firstTradePrice",
                "calculatedHeadLinePrice",
                "assetNumberOfShares",
                "tradesQuantity",
                "tseURL",
                "codalUrl",
                "name")
        const val MAX_QUANTITY_MULTIPLIER = 100
        /**
         * The literal text "tseId" is the placeholder that tseUrl replaces.
         */
        const val TSETMC_URL = "https://www.tsetmc.com/instInfo/tseId"
        /**
         * getTradingViewUrl fills the "#", ":token" and ":mode" placeholders.
         */
        const val TRADING_VIEW_URL = "https://onlineapi.broker.example/api/v2/technical/chart?isin=#&token=:token&mode=:mode"
        const val TRADING_VIEW_LOGIN_URL = "https://online.broker.example/Auth/Login"

        val sortKeys: ArrayList<String>
            get() = SORT_KEYS
    }




}
