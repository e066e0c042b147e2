package backend

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The market: the customer's watch lists and their instruments, an instrument's figures, chart, note,
 * order book and trade history, the indices, the market map, bonds and the securities search.
 * The book is the market's standing quotes around the price (best ask at the price, best bid a tick
 * under it) with the customer's queued orders added at their prices.
 */
object MarketRoutes {
    private const val V1 = "api/v1"
    const val TICK = 10L

    class Watch(val id: Int, var title: String, val instrumentIds: MutableList<Int>, var includeAssets: Boolean)

    /** A bond of the debt market: [debtType] 1 pays interest every [payInterestInterval] months, 2 pays only at maturity. */
    class Bond(val isin: String, val symbol: String, val until: String, val price: Long, val previous: Long, val debtType: Int,
               val payInterestInterval: Int, val nominalInterest: Int, val ytm: Double)

    class MarketState {
        val watches = CopyOnWriteArrayList<Watch>()
        var nextWatchId = 1
        val bonds = CopyOnWriteArrayList<Bond>()
    }

    private val states = ConcurrentHashMap<BackEnd, MarketState>()
    fun state(b: BackEnd): MarketState = states.getOrPut(b) { MarketState() }

    /** Five levels of the book of [i]: (bid price, count, quantity) and (ask price, count, quantity). */
    fun book(s: State, i: State.Instrument): List<Map<String, Long>> = rows(s, i, (0 until 5).map { i.price - TICK * (it + 1) }, (0 until 5).map { i.price + TICK * it })

    /** The orders at [price] on [side] (1 buy): (quantity, count), the market's standing ones and the customer's live ones. */
    fun level(s: State, i: State.Instrument, side: Int, price: Long): Pair<Long, Long> {
        val k = if (side == 1) (i.price - price) / TICK - 1 else (price - i.price) / TICK
        // The standing orders are made up from the level's distance to the price alone: bid level
        // k holds 1,000×(k+1) over 3+k orders and ask level k holds 1,200×(k+1) over 2+k. A real
        // exchange's book holds the orders actually placed instead. For example, at price 1,000 a
        // bid at 990 gives k = 0, so 1,000 shares over 3 orders; an ask at 1,020 gives k = 2, so
        // 3,600 shares over 4 orders.
        val standing = if (k in 0..4 && (price - i.price) % TICK == 0L) (if (side == 1) 1_000L else 1_200L) * (k + 1) to (if (side == 1) 3L else 2L) + k else 0L to 0L
        val own = s.orders.filter { it.live && it.instrument === i && it.side == side && it.price == price }
        return standing.first + own.sumOf { it.remaining } to standing.second + own.size
    }

    /** Rows of the app's OrderBookQuote from bid and ask prices, best first. */
    private fun rows(s: State, i: State.Instrument, bids: List<Long>, asks: List<Long>) = (0 until maxOf(bids.size, asks.size)).map { k ->
        val bid = bids.getOrNull(k)?.let { it to level(s, i, 1, it) }
        val ask = asks.getOrNull(k)?.let { it to level(s, i, 2, it) }
        mapOf("bidPrice" to (bid?.first ?: 0L), "bidQuantity" to (bid?.second?.first ?: 0L), "bidNumber" to (bid?.second?.second ?: 0L),
            "askPrice" to (ask?.first ?: 0L), "askQuantity" to (ask?.second?.first ?: 0L), "askNumber" to (ask?.second?.second ?: 0L))
    }

    /** [i] as the app's StockInfo. */
    fun stock(s: State, i: State.Instrument): Map<String, Any?> {
        val change = i.price - i.previous
        val percent = Math.round(change * 10_000.0 / i.previous) / 100.0
        val book = book(s, i)
        return mapOf("isin" to i.isin, "nscId" to i.isin, "instrumentId" to i.id, "securityId" to i.id, "tseId" to "${i.id}0000",
            "name" to i.name, "company" to i.company, "companyName" to i.company, "market" to 1, "exchange" to 1, "securityTypeId" to 1,
            "sectorId" to i.sectorId, "sectorTitle" to i.sectorTitle, "note" to i.note, "stateId" to if (i.suspended) 8 else 1,
            "stateTitle" to if (i.suspended) "ممنوع-متوقف" else "مجاز",
            "previousDayPrice" to i.previous, "firstTradePrice" to i.previous, "lowerPriceThreshold" to i.lowerThreshold,
            "upperPriceThreshold" to i.upperThreshold, "lowestTradePrice" to i.low, "highestTradePrice" to i.high,
            "lastTradePrice" to i.price, "lastTradeChange" to change, "lastTradePercentChange" to percent,
            "finalPrice" to i.price, "finalPriceChange" to change, "finalPricePercentChange" to percent,
            "totalTradeValue" to i.tradedValue, "tradeNumber" to i.tradeCount, "tradesQuantity" to i.tradedQuantity,
            "maximumOrderQuantity" to 100_000, "baseQuantity" to 1, "fixedPriceTick" to TICK.toDouble(),
            "lastTradeDateTime" to i.lastTradeTime, "asset" to (s.holdings[i.isin] ?: 0L),
            "individualBuyQuantity" to i.tradedQuantity, "individualSellQuantity" to i.tradedQuantity,
            "bidAskList" to book, "bestBidNumber" to book[0]["bidNumber"], "bestAskNumber" to book[0]["askNumber"])
    }

    /** The broker's public watch list: every instrument of the market. */
    const val PUBLIC_ID = 1000
    fun public(b: BackEnd) = Watch(PUBLIC_ID, "همه نمادهای بورس", b.state.instruments.map { it.id }.toMutableList(), false)

    /** A watch list as the app's MarketWatchDto. */
    fun watch(b: BackEnd, w: Watch, withInstruments: Boolean): Map<String, Any> = mapOf("id" to w.id, "type" to if (w.id == PUBLIC_ID) 0 else 1,
        "priority" to state(b).watches.indexOf(w), "title" to w.title, "includeAssetInstruments" to w.includeAssets,
        "instruments" to if (withInstruments) w.instrumentIds.mapNotNull { b.state.instrument(it) }.map { stock(b.state, it) } else listOf<Any>())

    /** The index of [list] against yesterday's prices, from a base of 1,000,000. */
    private fun index(list: List<State.Instrument>, today: Boolean) =
        if (list.isEmpty()) 1_000_000.0 else 1_000_000.0 * list.sumOf { if (today) it.price else it.previous } / list.sumOf { it.previous }

    fun register(b: BackEnd) {
        val s = b.state
        val m = state(b)
        fun watchJson(w: Watch, withInstruments: Boolean) = watch(b, w, withInstruments)
        fun ids(call: Call) = call.json().get("instrumentIdList")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()
            .filter { s.instrument(it) != null }.distinct()

        b.signedIn("GET", "$V1/marketWatch/list") { call -> b.ok(m.watches.map { watchJson(it, call.query["isEdit"] != "true") }) }
        b.signedIn("POST", "$V1/marketWatch/add") { call ->
            val title = call.json().get("title")?.asString.orEmpty().trim()
            if (title.isEmpty()) return@signedIn Reply.json(b, mapOf("message" to "نام دیده‌بان را وارد کنید."), 400)
            val w = Watch(m.nextWatchId++, title, ids(call).toMutableList(), call.json().get("includeAssetInstruments")?.asBoolean == true)
            m.watches.add(w)
            b.ok(mapOf("watchId" to w.id))
        }
        b.signedIn("POST", "$V1/marketWatch/edit") { call ->
            val body = call.json()
            val w = m.watches.firstOrNull { it.id == body.get("WatchId")?.takeIf { !it.isJsonNull }?.asInt }
                ?: return@signedIn Reply.json(b, mapOf("message" to "دیده‌بان یافت نشد."), 404)
            body.get("title")?.asString?.trim()?.takeIf { it.isNotEmpty() }?.let { w.title = it }
            w.includeAssets = body.get("includeAssetInstruments")?.asBoolean == true
            w.instrumentIds.clear(); w.instrumentIds.addAll(ids(call))
            b.ok(mapOf("watchId" to w.id))
        }
        b.signedIn("DELETE", "$V1/marketWatch/delete") { call ->
            b.ok(mapOf("isSuccess" to m.watches.removeIf { it.id == call.query["marketWatchLimitId"]?.toIntOrNull() }))
        }
        b.signedIn("POST", "$V1/marketWatch/setPriority") { call ->
            val body = call.json()
            val w = m.watches.firstOrNull { it.id == body.get("watchId")?.asInt }
            if (w != null) synchronized(m) {
                m.watches.remove(w)
                m.watches.add(body.get("index").asInt.coerceIn(0, m.watches.size), w)
            }
            b.ok(mapOf("isSuccess" to (w != null)))
        }
        b.signedIn("GET", "$V1/marketWatch/instruments") { call ->
            val id = call.query["marketWatchId"]?.toIntOrNull()
            val w = m.watches.firstOrNull { it.id == id } ?: public(b).takeIf { id == PUBLIC_ID }
            val held = s.holdings.filter { it.value != 0L }.keys.mapNotNull { s.instrument(it) }
            val list = when {
                id == -1 -> held
                w == null -> return@signedIn Reply.json(b, mapOf("message" to "دیده‌بان یافت نشد."), 404)
                else -> w.instrumentIds.mapNotNull { s.instrument(it) } +
                    if (w.includeAssets || call.query["includeAssets"] == "true") held.filter { it.id !in w.instrumentIds } else listOf()
            }
            b.ok(list.map { stock(s, it) })
        }
        b.signedIn("POST", "$V1/marketWatch/addInstrument") { call ->
            val body = call.json()
            val w = m.watches.firstOrNull { it.id == body.get("WatchId")?.asInt }
            val i = s.instrument(body.get("instrumentId")?.asInt)
            if (w != null && i != null && i.id !in w.instrumentIds) w.instrumentIds.add(i.id)
            b.ok(mapOf("isSuccess" to (w != null && i != null)))
        }

        b.signedIn("GET", "$V1/instrument/get") { call ->
            val i = s.instrument(call.query["isin"]) ?: return@signedIn Reply.json(b, mapOf("message" to "نماد یافت نشد."), 404)
            b.ok(stock(s, i))
        }
        b.signedIn("POST", "$V1/instrument/note") { call ->
            val body = call.json()
            val i = s.instrument(body.get("isin")?.asString)
            i?.note = body.get("note")?.asString.orEmpty()
            b.ok(mapOf("isSuccess" to (i != null)))
        }
        // The day's prices: yesterday's close at the day's start, then each trade of the customer's orders.
        b.signedIn("GET", "$V1/instrument/chart") { call ->
            val i = s.instrument(call.query["isin"]) ?: return@signedIn Reply.json(b, mapOf("message" to "نماد یافت نشد."), 404)
            val start = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Tehran")).atTime(9, 0).atZone(java.time.ZoneId.of("Asia/Tehran")).toInstant().toEpochMilli()
            val points = listOf(start to i.previous) + s.trades.filter { it.instrument === i }.map {
                java.time.LocalDateTime.parse(it.date).atZone(java.time.ZoneId.of("Asia/Tehran")).toInstant().toEpochMilli() to it.price
            }
            val book = book(s, i)[0]
            fun items(list: List<Pair<Long, Long>>) = list.map { (x, y) -> mapOf("x" to x, "y" to y, "name" to i.name) }
            b.ok(mapOf("livePrices" to items(points), "askPrices" to items(listOf(points.last().first to book["askPrice"]!!)),
                "bidPrices" to items(listOf(points.last().first to book["bidPrice"]!!))))
        }
        b.signedIn("GET", "$V1/instrument/marketDepth") { call ->
            val i = s.instrument(call.query["isin"]) ?: return@signedIn Reply.json(b, mapOf("message" to "نماد یافت نشد."), 404)
            // The whole depth: the standing levels and every price the customer's live orders stand at.
            fun prices(side: Int, standing: List<Long>) = (standing + s.orders.filter { it.live && it.instrument === i && it.side == side }.map { it.price }).distinct()
            val bids = prices(1, (0 until 5).map { i.price - TICK * (it + 1) }).sortedDescending()
            val asks = prices(2, (0 until 5).map { i.price + TICK * it }).sorted()
            b.ok(mapOf("ncsId" to i.isin, "lastMessageSequenceNumber" to i.depthSequence, "bidAskData" to rows(s, i, bids, asks)))
        }
        // The market's days from fromDate to toDate: today's figures, if today is in the range (earlier days stand nowhere here).
        b.signedIn("GET", "$V1/instrument/tradeHistory") { call ->
            val i = s.instrument(call.query["isin"]) ?: return@signedIn Reply.json(b, mapOf("message" to "نماد یافت نشد."), 404)
            val today = s.now().substring(0, 10)
            if (today < call.query["fromDate"].orEmpty() || today > (call.query["toDate"] ?: today)) return@signedIn b.ok(listOf<Any>())
            b.ok(listOf(mapOf("since" to s.now().substring(0, 10), "tradedCount" to i.tradeCount, "quantity" to i.tradedQuantity,
                "value" to i.tradedValue, "first" to i.previous, "high" to i.high, "low" to i.low, "last" to i.price, "close" to i.price,
                "closingYd" to i.previous, "changePrecent" to Math.round((i.price - i.previous) * 10_000.0 / i.previous) / 100.0)))
        }

        // The bourse (all instruments here are on it) then the fara-bourse (none), as the app reads them by position; the change in percent.
        val indexData: (Call) -> Reply = {
            b.ok(listOf(s.instruments, listOf<State.Instrument>()).map { list ->
                val today = index(list, true); val yesterday = index(list, false)
                mapOf("indexChange" to (today - yesterday) * 100 / yesterday, "indexLastValue" to today, "ydIndexLastValue" to yesterday,
                "lastTradeDate" to s.now(), "lastUpdateDate" to s.now(), "status" to 1,
                "marketValue" to list.sumOf { it.price * SHARES }, "totalTradeCount" to list.sumOf { it.tradeCount },
                "totalTradeQuantity" to list.sumOf { it.tradedQuantity }, "totalTradeValue" to list.sumOf { it.tradedValue }) })
        }
        b.signedIn("GET", "$V1/market/indexData", indexData)
        b.route("GET", "$V1/market/unAuthorizedIndexData", indexData)
        b.signedIn("GET", "$V1/market/indexList") {
            b.ok(listOf(mapOf("isin" to "IRX6XTPI0006", "name" to "شاخص کل")) +
                s.instruments.distinctBy { it.sectorId }.map { mapOf("isin" to "IRX6XS${it.sectorId}0006", "name" to "شاخص ${it.sectorTitle}") })
        }
        // The bonds of the kinds asked for (interest-paying, paying at maturity), of the interval asked for (0: any).
        b.signedIn("GET", "$V1/market/bonds") { call ->
            val interval = call.query["payInterestIntervalSelected"]?.toIntOrNull() ?: 0
            b.ok(m.bonds.filter { (if (it.debtType == 1) call.query["profitable"] else call.query["nonProfitable"]) == "true" &&
                (interval == 0 || it.payInterestInterval == interval) }.map {
                mapOf("instrumentIsin" to it.isin, "symbol" to it.symbol, "until" to it.until, "lastTradedPrice" to it.price,
                    "closingPriceYd" to it.previous, "ydYtm" to it.ytm, "todayYtm" to it.ytm, "debtType" to it.debtType,
                    "payInterestInterval" to it.payInterestInterval, "nominalInterest" to it.nominalInterest, "asset" to (s.holdings[it.isin] ?: 0L))
            })
        }

        fun cell(list: List<State.Instrument>, name: String, company: String, byMarketValue: Boolean): Map<String, Any?> {
            val value = list.sumOf { it.tradedValue }
            return mapOf("name" to name, "companyName" to company, "sectorName" to list[0].sectorTitle, "sectorId" to list[0].sectorId,
                "marketId" to BOURSE_MAP_ID, "value" to ((index(list, true) / 10_000.0) - 100).toFloat(),
                "size" to if (byMarketValue) list.sumOf { it.price * SHARES }.toDouble() else value.toDouble(),
                "totalTradeValue" to value, "tradesQuantity" to list.sumOf { it.tradedQuantity }, "tradesNumber" to list.sumOf { it.tradeCount },
                "lastTradePrice" to if (list.size == 1) list[0].price else null)
        }
        b.signedIn("GET", "$V1/market/heatMap/instruments") { call ->
            b.ok(s.instruments.map { cell(listOf(it), it.name, it.company, call.query["byMarketValue"] == "true") })
        }
        b.signedIn("GET", "$V1/market/heatMap/sectors") { call ->
            b.ok(s.instruments.groupBy { it.sectorId }.values.map { cell(it, it[0].sectorTitle, it[0].sectorTitle, call.query["byMarketValue"] == "true") })
        }

        // The broker API's searches (snake_case): instruments whose symbol or company holds the query.
        val search: (Call) -> Reply = { call ->
            val q = call.query["query"].orEmpty().trim()
            b.ok(b.snake(s.instruments.filter { q.isNotEmpty() && (it.name.contains(q) || it.company.contains(q)) }
                .take(call.query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE).map {
                    mapOf("id" to it.id, "name" to it.name, "companyName" to it.company, "marketId" to 1, "marketTitle" to "بورس",
                        "securityId" to it.id, "instrumentIsin" to it.isin, "isActive" to true)
                }))
        }
        b.route("GET", "$V1/request/searchBothMarketSecurities", search)
        b.route("GET", "$V1/request/searchNormalSecurities", search)
    }

    /** The bourse's market id in the market map (its markets are 2 bourse, 3 fara-bourse, 5 base, 8 funds, 7 bonds). */
    private const val BOURSE_MAP_ID = 2

    /** Shares of each company, for the market value. */
    private const val SHARES = 1_000_000_000L
}
