package backend

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The portfolio: assets (shares held, what they cost, today's value and gain, by sector), an asset's
 * transactions (the trades), the turnover of a period, the account (balances, status, statement),
 * manual transactions (trades done elsewhere, added then applied to the portfolio), the general meetings of
 * companies (dividends per share, capital increases) and an instrument's price range of a day.
 * A manual transaction's state is the app's manual_transaction_states: 0 registered (a sale of more than
 * is held, waiting), 1 applied, 2 refused, 3 waiting to be applied, 4 cancelled.
 */
object PortfolioRoutes {
    private const val V1 = "api/v1"

    class Manual(val id: Long, val instrument: State.Instrument, val side: Int, val price: Long, val quantity: Long, val commission: Long,
                 val date: String, val requested: String) {
        var state = 3
        var applied: String? = null
    }

    /** A general meeting of [instrument]'s company: a dividend of [dps] a share and/or a capital increase of [increasePercent]. */
    class Society(val id: Long, val instrument: State.Instrument, val date: String, val dps: Long, val increasePercent: Double = 0.0) {
        var received = 0L
        var cleared = false
    }
    private val societies = ConcurrentHashMap<BackEnd, CopyOnWriteArrayList<Society>>()
    fun societies(b: BackEnd): CopyOnWriteArrayList<Society> = societies.getOrPut(b) { CopyOnWriteArrayList() }

    private val manuals = ConcurrentHashMap<BackEnd, CopyOnWriteArrayList<Manual>>()
    fun manuals(b: BackEnd): CopyOnWriteArrayList<Manual> = manuals.getOrPut(b) { CopyOnWriteArrayList() }

    private fun percent(part: Double, whole: Double) = if (whole == 0.0) 0.0 else Math.round(part * 10_000 / whole) / 100.0

    /** The customer's assets as the app's AssetDto. */
    fun asset(b: BackEnd, call: Call): Map<String, Any> {
        val s = b.state
        val hideZero = call.query["HideZeroAsset"] == "true"
        val held = s.holdings.filter { !hideZero || it.value != 0L }.mapNotNull { (isin, qty) -> s.instrument(isin)?.let { it to qty } }
        val totalCost = held.sumOf { (i, _) -> (s.costs[i.isin] ?: 0L).toDouble() }
        val totalValue = held.sumOf { (i, qty) -> (i.price * qty).toDouble() }
        val items = held.map { (i, qty) ->
            val cost = (s.costs[i.isin] ?: 0L).toDouble()
            val value = (i.price * qty).toDouble()
            mapOf("instrumentIsin" to i.isin, "securityId" to i.id, "securityTitle" to i.name, "companyName" to i.company,
                "instrumentStateTitle" to "مجاز", "numberOfShares" to qty, "csdiOnTimeNumberOfShares" to qty, "hasManualTransaction" to
                    manuals(b).any { it.instrument === i && it.state == 1 }, "calculatedTodayPrice" to i.price.toDouble(),
                "calculatedHeadLinePrice" to i.price.toDouble(), "calculatedTodayCost" to value, "calculatedAssetCost" to cost,
                "calculatedAverageBuyPrice" to if (qty == 0L) 0.0 else cost / qty, "calculatedGain" to value - cost, "gain" to value - cost,
                "calculatedGainPercent" to percent(value - cost, cost), "calculatedPercentageByCost" to percent(cost, totalCost),
                "calculatedPercentageByTodayPrice" to percent(value, totalValue), "cashGain" to 0.0, "guaranteeValue" to 0.0)
        }
        val sectors = held.groupBy { it.first.sectorTitle }.map { (title, list) ->
            mapOf("sectorTitle" to title, "calculatedTodayCost" to list.sumOf { (i, q) -> (i.price * q).toDouble() },
                "calculatedAssetCost" to list.sumOf { (i, _) -> (s.costs[i.isin] ?: 0L).toDouble() })
        }
        val shares = held.sumOf { it.second }
        return mapOf("assetBySector" to sectors, "result" to items, "summary" to mapOf("calculatedTodayCost" to totalValue,
            "calculatedAssetCost" to totalCost, "calculatedGain" to totalValue - totalCost, "gain" to totalValue - totalCost,
            "calculatedGainPercent" to percent(totalValue - totalCost, totalCost), "calculatedAverageBuyPrice" to 0.0,
            "calculatedPercentageByCost" to 100.0, "calculatedPercentageByTodayPrice" to 100.0, "cashGain" to 0.0, "guaranteeValue" to 0.0,
            "numberOfShares" to shares, "csdiOnTimeNumberOfShares" to shares))
    }

    fun register(b: BackEnd) {
        val s = b.state
        fun long(q: JsonObject, name: String) = q.get(name)?.takeIf { !it.isJsonNull }?.asLong ?: 0L

        /** The trades of an instrument, each with the shares held after it, as the app's StockTransaction. */
        fun transactions(call: Call): List<Map<String, Any>> {
            var held = 0L
            var cost = 0L
            return s.trades.filter { call.query["securityId"].let { id -> id == null || id == "0" || id == it.instrument.id.toString() } }.map { t ->
                val before = cost
                if (t.side == 1) { held += t.quantity; cost += t.value + t.commission } else { cost -= if (held == 0L) 0L else cost * t.quantity / held; held -= t.quantity }
                val gain = if (t.side == 2) (t.value - t.commission) - (before - cost) else 0L
                mapOf("assetTransactionType" to t.side, "channelType" to 1, "transactionDate" to t.date, "salableNumberOfShare" to held,
                    "nonSalableNumberOfShare" to 0L, "numberOfSharesTotal" to held, "price" to t.price.toDouble(),
                    "cost" to (t.value + t.commission).toDouble(), "transactionValue" to t.value.toDouble(),
                    "averageBuyPriceByCommision" to if (held == 0L) 0.0 else cost.toDouble() / held, "gain" to gain.toDouble(), "cashGain" to 0.0)
            }
        }
        b.signedIn("GET", "$V1/myPortfolio/assetTransactions") { call -> b.ok(b.page(call, transactions(call).reversed())) }
        b.signedIn("GET", "$V1/myPortfolio/aggregateTransactions") { call -> b.ok(b.page(call, transactions(call).reversed())) }
        // The meetings of the companies held: capital increases give new shares, dividends cash per share held.
        fun held(m: Society) = s.holdings[m.instrument.isin] ?: 0L
        fun profit(m: Society) = mapOf("id" to m.id, "securityTitle" to m.instrument.name, "societyDate" to m.date, "financialYear" to m.date.take(4),
            "afterPeriodProfit" to "0", "netIncomeLoss" to "0", "shareProfit" to "${m.dps}", "saleableNumberOfShares" to "${held(m)}",
            "profitAmount" to "${m.dps * held(m)}", "receivedProfitAmount" to "${m.received}", "pdfUrl" to "", "isCleared" to m.cleared)
        b.signedIn("GET", "$V1/myPortfolio/gainSociety") { call ->
            b.ok(b.page(call, societies(b).filter { it.increasePercent > 0 && held(it) > 0 }.map {
                mapOf("id" to it.id, "securityId" to it.instrument.id, "securityTitle" to it.instrument.name, "societyDate" to it.date,
                    "societyIncreaseType" to 2, "totalGainPercent" to it.increasePercent, "giftRecapPercent" to it.increasePercent,
                    "appliedGainQuantity" to Math.round(held(it) * it.increasePercent / 100), "buyNumberOfShares" to held(it))
            }))
        }
        b.signedIn("GET", "$V1/myPortfolio/receivedProfit") { call -> b.ok(b.page(call, societies(b).filter { it.dps > 0 && held(it) > 0 }.map(::profit))) }
        b.signedIn("POST", "$V1/myPortfolio/addReceivedProfit") { call ->
            val q = call.json()
            val m = societies(b).firstOrNull { it.id == long(q, "societyId") && it.dps > 0 }
                ?: return@signedIn Reply.json(b, mapOf("message" to "مجمعی با این شناسه نیست."), 400)
            if (long(q, "amount") !in 0..m.dps * held(m)) return@signedIn Reply.json(b, mapOf("message" to "مبلغ دریافتی از سود سهام بیشتر است."), 400)
            m.received = long(q, "amount"); m.cleared = q.get("isCleared")?.asBoolean == true
            b.ok(b.page(call, societies(b).filter { it.dps > 0 && held(it) > 0 }.map(::profit)))
        }
        b.signedIn("GET", "$V1/myPortfolio/getInstrumentPriceRangeByDate") { call ->
            val i = s.instrument(call.query["instrumentIsin"]) ?: return@signedIn Reply.json(b, mapOf("message" to "نماد یافت نشد."), 404)
            b.ok(mapOf("closingTradePrice" to i.price.toDouble(), "highestTradePrice" to i.upperThreshold.toDouble(),
                "lowestTradePrice" to i.lowerThreshold.toDouble(), "priceDate" to call.query["date"].orEmpty()))
        }
        // The period's turnover: every trade so far (the account opened empty).
        b.signedIn("GET", "$V1/myPortfolio/turnOver") {
            val rows = s.trades.groupBy { it.instrument }.map { (i, list) ->
                val buys = list.filter { it.side == 1 }; val sells = list.filter { it.side == 2 }
                val end = s.holdings[i.isin] ?: 0L
                val cost = s.costs[i.isin] ?: 0L
                val realized = sells.sumOf { it.value - it.commission } - (buys.sumOf { it.value + it.commission } - cost)
                mapOf("securityTitle" to i.name, "securityId" to "${i.id}", "companyName" to i.company, "startNumberOfShares" to "0",
                    "startAverageBuyPrice" to "0", "startAssetValue" to "0", "startBuyPrice" to "0", "startAssetCost" to "0",
                    "startAssetPercentage" to "0", "startUnRealizedGain" to "0", "eraBuyQuantity" to "${buys.sumOf { it.quantity }}",
                    "eraAverageBuyPrice" to "${if (buys.isEmpty()) 0 else buys.sumOf { it.value } / buys.sumOf { it.quantity }}",
                    "eraTotalBuyPrice" to "${buys.sumOf { it.value + it.commission }}", "eraSaleQuantity" to "${sells.sumOf { it.quantity }}",
                    "eraAverageSalePrice" to "${if (sells.isEmpty()) 0 else sells.sumOf { it.value } / sells.sumOf { it.quantity }}",
                    "eraTotalSalePrice" to "${sells.sumOf { it.value - it.commission }}", "eraUnderwritingQuantity" to "0",
                    "eraTotalUnderwritingPrice" to "0", "eraCapitalIncreaseQuantity" to "0", "endNumberOfShares" to "$end",
                    "endBuyPrice" to "${if (end == 0L) 0 else cost / end}", "endAssetCost" to "$cost", "endAssetPercentage" to "0",
                    "endCapital" to "${i.price * end}", "endUnRealizedGain" to "${i.price * end - cost}", "eraUnRealizedGain" to "${i.price * end - cost}",
                    "eraCashGain" to "0", "eraGain" to "${realized + i.price * end - cost}", "eraRealizedGain" to "$realized")
            }
            fun sum(key: String) = "${rows.sumOf { (it[key] as String).toLong() }}"
            val keys = listOf("startAssetValue", "startAssetCost", "startAssetPercentage", "startUnRealizedGain", "eraTotalBuyPrice", "eraTotalSalePrice",
                "eraTotalUnderwritingPrice", "endAssetCost", "endAssetPercentage", "endCapital", "endUnRealizedGain", "eraUnRealizedGain", "eraCashGain",
                "eraGain", "eraRealizedGain", "startNumberOfShares", "eraSaleQuantity", "eraBuyQuantity", "eraCapitalIncreaseQuantity", "endNumberOfShares")
            b.ok(mapOf("result" to rows, "summary" to keys.associateWith { sum(it) }))
        }

        b.signedIn("GET", "$V1/account/details") { b.ok(OrderRoutes.account(s)) }
        b.signedIn("GET", "$V1/account/status") {
            val blocked = OrderRoutes.blocked(s).toDouble()
            b.ok(mapOf("id" to 1, "lastBalance" to s.cash.toDouble(), "futureCash3" to s.cash.toDouble(), "blockedBalance" to blocked,
                "bankBlockedBalance" to 0.0, "settlementDate" to s.now().substring(0, 10), "settlementDelay" to 0,
                "adjustedBalance" to s.cash.toDouble(), "availableBalance" to s.cash - blocked, "amountCustomers" to (0..2).map { day ->
                    // Today, and the next two settlement days (T+1, T+2): the cash moves of the trades settle by then.
                    mapOf("settlementDate" to java.time.LocalDate.parse(s.now().take(10)).plusDays(day.toLong()).toString(), "settlementDelay" to day,
                        "adjustedBalance" to s.cash.toDouble(), "availableBalance" to s.cash - blocked) }))
        }
        b.signedIn("GET", "$V1/account/transactions") { call ->
            val from = call.query["fromDate"].orEmpty(); val to = call.query["toDate"].orEmpty()
            b.ok(s.ledger.filter { (from.isEmpty() || it.date.take(10) >= from) && (to.isEmpty() || it.date.take(10) <= to) }.map { mapOf("transactionDate" to it.date, "transactionTypeId" to it.typeId, "transactionTypeTitle" to it.title,
                "description" to it.description, "debit" to it.debit, "credit" to it.credit, "lastBalance" to it.balance) })
        }

        // Manual transactions: checked, added (waiting), applied to the portfolio or deleted while waiting.
        b.signedIn("POST", "$V1/myPortfolio/checkForAddManualTradeAsset") { call ->
            val q = call.json()
            val value = long(q, "price") * long(q, "quantity")
            val commission = if (q.get("calculateCommission")?.asBoolean == true) Math.round(value * s.commissionRate) else 0L
            val held = s.instrument(q.get("instrumentIsin")?.asString)?.let { s.holdings[it.isin] } ?: 0L
            b.ok(mapOf("applyOnDemand" to (long(q, "tradeTransactionType") != 2L || long(q, "quantity") <= held), "commission" to commission, "totalAmount" to value + commission, "applyTime" to s.now()))
        }
        b.signedIn("POST", "$V1/myPortfolio/addManualTradeAsset") { call ->
            val q = call.json()
            val i = s.instrument(q.get("instrumentIsin")?.asString) ?: s.instrument(long(q, "securityId").toInt())
            val side = long(q, "tradeTransactionType").toInt()
            if (i == null || long(q, "price") <= 0 || long(q, "quantity") <= 0 || side !in 1..2) return@signedIn b.ok(mapOf("isSucceed" to false))
            val value = long(q, "price") * long(q, "quantity")
            val commission = if (q.get("calculateCommission")?.asBoolean == true) Math.round(value * s.commissionRate) else 0L
            manuals(b).add(Manual(s.nextNumber(), i, side, long(q, "price"), long(q, "quantity"), commission,
                "${q.get("tradeDate")?.asString.orEmpty()} ${q.get("tradeTime")?.asString.orEmpty()}".trim(), s.now())
                .apply { if (side == 2 && long(q, "quantity") > (s.holdings[i.isin] ?: 0L)) state = 0 })
            b.ok(mapOf("isSucceed" to true))
        }
        b.signedIn("GET", "$V1/myPortfolio/manualTradeAssets") { call ->
            b.ok(b.page(call, manuals(b).reversed().map {
                mapOf("id" to it.id, "transactionType" to it.side, "state" to it.state, "cost" to it.commission.toDouble(), "price" to it.price.toDouble(),
                    "totalAmount" to (it.price * it.quantity + it.commission).toDouble(), "numberOfShares" to it.quantity, "transactionDate" to it.date,
                    "requestDate" to it.requested, "securityTitle" to it.instrument.name, "applyDate" to it.applied)
            }))
        }
        b.signedIn("POST", "$V1/myPortfolio/applyManualTradeAsset") { call ->
            val m = manuals(b).firstOrNull { it.id.toString() == call.query["id"] && it.state == 3 }
            val held = m?.let { s.holdings[it.instrument.isin] ?: 0L } ?: 0L
            if (m == null || (m.side == 2 && m.quantity > held)) return@signedIn b.ok(mapOf("success" to false))
            synchronized(s) {
                val cost = s.costs[m.instrument.isin] ?: 0L
                if (m.side == 1) { s.holdings[m.instrument.isin] = held + m.quantity; s.costs[m.instrument.isin] = cost + m.price * m.quantity + m.commission }
                else { s.holdings[m.instrument.isin] = held - m.quantity; s.costs[m.instrument.isin] = cost - cost * m.quantity / held }
            }
            m.state = 1; m.applied = s.now()
            b.ok(mapOf("success" to true))
        }
        b.signedIn("DELETE", "$V1/myPortfolio/deleteManualTradeAsset") { call ->
            b.ok(mapOf("success" to manuals(b).removeIf { it.id.toString() == call.query["id"] && it.state == 0 }))
        }
        b.signedIn("DELETE", "$V1/myPortfolio/deleteManualTradeAssetByRefNo") { call ->
            // A waiting one is refused; an applied one is cancelled.
            val m = manuals(b).firstOrNull { it.id.toString() == call.query["refNo"] && it.state in listOf(1, 3) }
            m?.state = if (m?.state == 3) 2 else 4
            b.ok(mapOf("success" to (m != null)))
        }
    }
}
