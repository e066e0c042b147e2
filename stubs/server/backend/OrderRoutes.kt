package backend

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Orders: place (checked against the price range, the cash or the shares free), edit, cancel; an order
 * that meets the book's best quote trades at once and moves the portfolio, else it waits in the queue.
 * Each step goes to the push hub as the app's order messages (code 100). Also drafts, commissions,
 * queue position, trades and the off-market order requests of the broker API (snake_case).
 */
object OrderRoutes {
    private const val V1 = "api/v1"

    class OrderState {
        val drafts = CopyOnWriteArrayList<MutableMap<String, Any?>>()
        /** Off-market order requests, as the app's OfflineOrderRequestDto. */
        val requests = CopyOnWriteArrayList<MutableMap<String, Any?>>()
    }

    private val states = ConcurrentHashMap<BackEnd, OrderState>()
    fun state(b: BackEnd): OrderState = states.getOrPut(b) { OrderState() }

    fun cost(s: State, price: Long, quantity: Long) = price * quantity + Math.round(price * quantity * s.commissionRate)

    /** Cash held for queued buys. */
    fun blocked(s: State) = s.orders.filter { it.live && it.side == 1 }.sumOf { cost(s, it.price, it.remaining) }

    /** The account as the app's UserAccountDto. */
    fun account(s: State) = mapOf("creditAmount" to 0L, "tradableAmount" to s.cash - blocked(s), "availableAmount" to s.cash, "bankBlockedAmount" to 0L)

    private fun freeShares(s: State, i: State.Instrument) =
        (s.holdings[i.isin] ?: 0L) - s.orders.filter { it.live && it.side == 2 && it.instrument === i }.sumOf { it.remaining }

    /** [o] as the app's Order. */
    fun json(o: State.Order): Map<String, Any?> = mapOf("id" to o.id.toString(), "decisionId" to o.id, "requestId" to o.request, "requestType" to 1,
        "side" to o.side, "orderSide" to o.side, "instrumentId" to o.instrument.id, "instrumentName" to o.instrument.name,
        "bankAccountId" to (o.bankAccountId ?: 0), "price" to o.price, "quantity" to o.quantity, "disclosedQuantity" to o.disclosed,
        "remainingQuantity" to o.remaining, "tradedQuantity" to o.traded, "hostOrderNumber" to o.id,
        "decisionStatus" to o.status,
        "requestState" to when (o.status) { 8 -> 8; 9 -> 9; 6 -> 6; else -> 5 }, "validityType" to o.validityType,
        "validityDate" to o.validityDate.orEmpty(), "expirationDate" to o.validityDate.orEmpty(), "creationDate" to persian(o.created),
        "dateTime" to o.updated, "requestTime" to o.created, "responseTime" to o.updated, "errorText" to o.errorText)

    /** The order message's details: |request type|instrument|name|side|quantity|disclosed|price|validity|expiry|account|date. */
    private fun details(o: State.Order, requestType: Int) = listOf("", requestType, o.instrument.id, o.instrument.name, o.side, o.quantity,
        o.disclosed, o.price, o.validityType, o.validityDate.orEmpty(), o.bankAccountId ?: "", o.updated.replace('T', ' ')).joinToString("|")

    /** The book of [o]'s instrument changed at [price]: the level and the quotes go out. */
    private fun changed(b: BackEnd, o: State.Order, price: Long) {
        PushRoutes.depth(b, o.instrument, o.side, price)
        PushRoutes.instrument(b, o.instrument)
    }

    private fun push(b: BackEnd, vararg fields: Any?) = PushRoutes.send(b, PushRoutes.ORDERS, fields.joinToString(",") { it?.toString().orEmpty() })

    /** Trades [o] if it meets the book's best quote: a buy at or above the best ask, a sell at or below the best bid. */
    private fun match(b: BackEnd, o: State.Order) {
        val s = b.state
        val i = o.instrument
        val quote = MarketRoutes.book(s, i)[0]
        val price = if (o.side == 1) quote["askPrice"]!!.takeIf { o.price >= it } else quote["bidPrice"]!!.takeIf { o.price <= it }
        if (price == null || !o.live) return
        val quantity = o.remaining
        s.trade(o.id, i, o.side, price, quantity)
        o.traded += quantity
        o.status = 8
        o.updated = s.now()
        push(b, 100, 8, o.id, o.request, quantity, price)
        // The price moved, so every standing level moved: those changes are counted, not sent one by one
        // (a depth view sees the gap in the numbers and reloads the whole depth).
        synchronized(i) { i.depthSequence += 10 }
        PushRoutes.depth(b, i, o.side, price)
        MessageRoutes.tell(b, "معامله سفارش", "${if (o.side == 1) "خرید" else "فروش"} $quantity سهم ${i.name} به قیمت $price ریال انجام شد.")
        PushRoutes.instrument(b, i)
    }

    fun register(b: BackEnd) {
        val s = b.state
        val st = state(b)
        fun fail(message: String) = Reply.json(b, mapOf("message" to message), 400)
        fun side(body: JsonObject) = when (body.get("orderSide")?.takeIf { !it.isJsonNull }?.asString?.lowercase()) { "buy", "1" -> 1; "sell", "2" -> 2; else -> 0 }
        fun long(body: JsonObject, name: String) = body.get(name)?.takeIf { !it.isJsonNull }?.asLong
        fun string(body: JsonObject, name: String) = body.get(name)?.takeIf { !it.isJsonNull }?.asString

        /** Why [price] and [quantity] can't stand for a [side] order of [i] (null: they can); [old] is the order edited. */
        fun refusal(i: State.Instrument, side: Int, price: Long, quantity: Long, old: State.Order?): String? {
            val held = if (old != null && old.live) old.remaining else 0L
            return when {
                price < i.lowerThreshold || price > i.upperThreshold -> "قیمت خارج از دامنه مجاز روز (${i.lowerThreshold} تا ${i.upperThreshold}) است."
                quantity <= 0 || quantity > 100_000 -> "تعداد سفارش درست نیست."
                side == 1 && cost(s, price, quantity) - (if (old != null) cost(s, old.price, held) else 0L) > s.cash - blocked(s) -> "مانده قابل معامله کافی نیست."
                side == 2 && quantity - held > freeShares(s, i) -> "دارایی شما از این نماد کافی نیست."
                else -> null
            }
        }

        b.signedIn("POST", "$V1/order/add") { call ->
            val q = call.json()
            val i = s.instrument(long(q, "instrumentId")?.toInt()) ?: return@signedIn fail("نماد یافت نشد.")
            val side = side(q).takeIf { it != 0 } ?: return@signedIn fail("سمت سفارش مشخص نیست.")
            val price = long(q, "price") ?: 0L
            val quantity = long(q, "quantity") ?: 0L
            val validityType = long(q, "validityType")?.toInt() ?: 0
            if (validityType == 2 && string(q, "validityDate").isNullOrBlank()) return@signedIn fail("تاریخ اعتبار سفارش را وارد کنید.")
            refusal(i, side, price, quantity, null)?.let { return@signedIn fail(it) }
            val o = State.Order(s.nextNumber(), i, side, price, quantity, long(q, "disclosedQuantity") ?: 0L, validityType,
                string(q, "validityDate"), long(q, "bankAccountId")?.toInt(), s.now())
            s.orders.add(o)
            string(q, "draftId")?.let { id -> st.drafts.removeIf { it["id"] == id } }
            push(b, 100, 2, o.id, o.id, "", details(o, 1))
            push(b, 100, 5, o.id, o.id, "", "")
            match(b, o)
            if (o.live) changed(b, o, o.price)
            b.ok(mapOf("result" to o.id, "isSuccess" to true))
        }
        b.signedIn("POST", "$V1/order/edit") { call ->
            val q = call.json()
            val o = s.orders.firstOrNull { it.id == long(q, "id") && it.live } ?: return@signedIn fail("سفارش فعالی با این شماره نیست.")
            val price = long(q, "price") ?: o.price
            val quantity = long(q, "quantity") ?: o.quantity
            if (quantity <= o.traded) return@signedIn fail("تعداد از معامله‌شده کمتر است.")
            refusal(o.instrument, o.side, price, quantity - o.traded, o)?.let { return@signedIn fail(it) }
            val old = o.price
            o.price = price; o.quantity = quantity; o.disclosed = long(q, "disclosedQuantity") ?: o.disclosed
            o.validityType = long(q, "validityType")?.toInt() ?: o.validityType
            o.validityDate = string(q, "validityDate"); o.updated = s.now()
            val request = s.nextNumber().also { o.request = it }
            push(b, 100, 2, o.id, request, "", details(o, 2))
            push(b, 100, 5, o.id, request, "", "")
            match(b, o)
            changed(b, o, old)
            if (o.live && o.price != old) changed(b, o, o.price)
            b.ok(mapOf("result" to o.id, "isSuccess" to true))
        }
        b.signedIn("DELETE", "$V1/order/delete") { call ->
            val o = s.orders.firstOrNull { it.id.toString() == call.query["orderId"] && it.live } ?: return@signedIn fail("سفارش فعالی با این شماره نیست.")
            o.status = 9; o.updated = s.now()
            val request = s.nextNumber()
            push(b, 100, 2, o.id, request, "", details(o, 3))
            push(b, 100, 5, o.id, request, "", "")
            changed(b, o, o.price)
            b.ok(mapOf("result" to o.id, "isSuccess" to true))
        }
        /** The orders created today, by the stand-in's own clock. */
        fun ofToday() = s.now().take(10).let { today -> s.orders.filter { it.created.take(10) == today } }
        b.signedIn("GET", "$V1/order/today") { b.ok(ofToday().map { json(it) }) }
        b.signedIn("GET", "$V1/order/live") { b.ok(s.orders.filter { it.live }.map { json(it) }) }
        b.signedIn("GET", "$V1/order/todayErrors") { b.ok(ofToday().filter { it.status == 6 }.map { json(it) }) }
        /** Whether [date] (the server's "yyyy-MM-ddTHH:mm:ss") is in the call's fromDate..toDate ("yyyy-MM-dd"; an end not sent is open). */
        fun within(call: Call, date: String) = date.take(10).let { d ->
            call.query["fromDate"].let { it.isNullOrEmpty() || d >= it } && call.query["toDate"].let { it.isNullOrEmpty() || d <= it } }
        b.signedIn("GET", "$V1/order/list") { call ->
            // The app sends its instrument filter as status (0: every instrument).
            val list = s.orders.filter { (call.query["includeCancelled"] == "true" || it.status != 9) && within(call, it.created) &&
                call.query["status"].let { id -> id.isNullOrEmpty() || id == "0" || id == it.instrument.id.toString() } }
            b.ok(b.page(call, list.sortedByDescending { it.id }.map { json(it) }))
        }
        b.signedIn("GET", "$V1/order/position") { call ->
            val o = s.orders.firstOrNull { it.id.toString() == call.query["hostOrderNumber"] && it.live }
                ?: return@signedIn fail("سفارش در صف نیست.")
            val book = MarketRoutes.book(s, o.instrument)
            val ahead = if (o.side == 1) book.filter { it["bidPrice"]!! >= o.price } else book.filter { it["askPrice"]!! <= o.price }
            val quantity = ahead.sumOf { if (o.side == 1) it["bidQuantity"]!! else it["askQuantity"]!! } - o.remaining
            b.ok(mapOf("eventDateTime" to s.now(), "ordersAheadQuantity" to quantity, "ordersAheadValue" to quantity * o.price,
                "position" to ahead.sumOf { if (o.side == 1) it["bidNumber"]!! else it["askNumber"]!! }))
        }

        b.signedIn("POST", "$V1/order/draft/add") { call ->
            val q = call.json()
            if (s.instrument(long(q, "instrumentId")?.toInt()) == null) return@signedIn fail("نماد یافت نشد.")
            val draft = mutableMapOf<String, Any?>("id" to s.nextNumber().toString(), "entryDate" to persian(s.now()))
            listOf("price", "quantity", "disclosedQuantity", "validityType", "bankAccountId", "instrumentId").forEach { draft[it] = long(q, it) }
            draft["validityDate"] = string(q, "validityDate")
            draft["orderSide"] = if (side(q) == 1) "Buy" else "Sell"
            st.drafts.add(draft)
            b.ok(mapOf("success" to true))
        }
        b.signedIn("DELETE", "$V1/order/draft/delete") { call -> b.ok(mapOf("success" to st.drafts.removeIf { it["id"] == call.query["orderId"] })) }
        b.signedIn("GET", "$V1/order/draft/list") { b.ok(st.drafts) }

        fun commission(q: JsonObject): Map<String, Long> {
            val value = (long(q, "price") ?: 0L) * (long(q, "quantity") ?: 0L)
            return mapOf("commission" to Math.round(value * s.commissionRate), "quantity" to (long(q, "quantity") ?: 0L))
        }
        b.signedIn("POST", "$V1/order/commission") { call -> b.ok(commission(call.json())) }
        b.signedIn("POST", "$V1/order/commissionList") { call ->
            b.ok(mapOf("result" to call.json().getAsJsonArray("list").map { commission(it.asJsonObject) }))
        }

        fun trade(t: State.Trade) = mapOf("price" to t.price, "quantity" to t.quantity, "tradedQuantity" to t.quantity, "creationDate" to t.date,
            "tradeDate" to t.date, "tradeSideId" to t.side, "orderSide" to t.side, "securityName" to t.instrument.name,
            "instrumentName" to t.instrument.name, "instrumentId" to t.instrument.id)
        b.signedIn("GET", "$V1/trade/today") { b.ok(s.trades.map { trade(it) }) }
        b.signedIn("GET", "$V1/trade/getTrades") { call -> b.ok(b.page(call, s.trades.reversed().filter { within(call, it.date) }.map { trade(it) })) }
        b.signedIn("GET", "$V1/trade/details") { call ->
            val side = if (call.query["tradeSide"].orEmpty().lowercase() in listOf("2", "sell")) 2 else 1
            b.ok(s.trades.filter { it.instrument.id.toString() == call.query["instrumentId"] && it.side == side }
                .map { mapOf("tradePrice" to it.price, "tradedQuantity" to it.quantity, "tradeDateTime" to it.date) })
        }

        // Off-market order requests (the broker API: API key, snake_case). The broker's desk handles them later.
        b.route("GET", "$V1/request/list") { call -> b.ok(b.snake(b.page(call, st.requests.reversed()))) }
        b.route("POST", "$V1/request/saveOrderRequest") { call ->
            val q = call.json()
            val i = s.instrument(long(q, "security_id")?.toInt()) ?: return@route b.ok(b.snake(mapOf("success" to false)))
            val side = long(q, "order_side")?.toInt() ?: 1
            val number = s.nextNumber()
            st.requests.add(mutableMapOf("id" to number.toString(), "date" to s.now(), "validityDate" to string(q, "validity_date").orEmpty(),
                "number" to number.toString(), "securityName" to i.name, "requestTypeTitle" to if (side == 1) "خرید" else "فروش",
                "detailStateId" to 1, "requestTypeId" to long(q, "request_type"), "reasonId" to null, "resultId" to null,
                "validityTypeId" to long(q, "validity_type"), "thresholdPrice" to long(q, "threshold_price")?.toFloat(),
                "quantity" to long(q, "quantity"), "fund" to long(q, "fund"), "cancelRequest" to true))
            b.ok(b.snake(mapOf("success" to true)))
        }
        b.route("DELETE", "$V1/request/cancel") { call ->
            val r = st.requests.firstOrNull { it["id"] == call.query["requestId"] && it["cancelRequest"] == true }
            r?.set("detailStateId", 3); r?.set("cancelRequest", false)
            b.ok(b.snake(mapOf("success" to (r != null))))
        }
    }
}
