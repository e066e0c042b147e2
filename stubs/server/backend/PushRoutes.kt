package backend

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The live-price hub that the base data names (`{url}/push`): ASP.NET Core SignalR's JSON protocol over
 * the long-polling transport (the JDK server has no WebSocket; negotiate offers long polling alone and
 * the app's client takes it). The app sends its subscriptions over REST (pusher/...) with the connection
 * id; the hub then calls the app's method "m" with the app's comma-separated messages: 100 order steps,
 * 1 trade figures, 6 best quote, 3 the book's levels.
 */
object PushRoutes {
    private const val V1 = "api/v1"
    const val ORDERS = "orders"
    private const val RS = '\u001e'

    class Connection(val id: String) {
        val outbox = LinkedBlockingQueue<String>()
        val topics: MutableSet<String> = ConcurrentHashMap.newKeySet()
        var polled = false
        @Volatile var closed = false
    }

    private val hubs = ConcurrentHashMap<BackEnd, ConcurrentHashMap<String, Connection>>()
    /** The open connections by their token. */
    fun connections(b: BackEnd): ConcurrentHashMap<String, Connection> = hubs.getOrPut(b) { ConcurrentHashMap() }

    /** Calls the app's "m" with [message] on every connection subscribed to [topic]. */
    fun send(b: BackEnd, topic: String, message: String) {
        val frame = b.gson.toJson(mapOf("type" to 1, "target" to "m", "arguments" to listOf(message))) + RS
        connections(b).values.filter { !it.closed && topic in it.topics }.forEach { it.outbox.add(frame) }
    }

    /** The figures, best quote and book of [i] to its subscribers. */
    fun instrument(b: BackEnd, i: State.Instrument) {
        val stock = MarketRoutes.stock(b.state, i)
        send(b, i.isin, listOf(1, i.isin, i.high, i.low, i.price, stock["lastTradeChange"], stock["lastTradePercentChange"], i.lastTradeTime,
            i.price, stock["finalPriceChange"], stock["finalPricePercentChange"], i.tradedValue, i.tradeCount, i.tradedQuantity).joinToString(","))
        val book = MarketRoutes.book(b.state, i)
        val best = book[0]
        send(b, i.isin, listOf(6, i.isin, best["bidNumber"], best["bidQuantity"], best["bidPrice"], best["askPrice"], best["askQuantity"], best["askNumber"]).joinToString(","))
        send(b, i.isin, (listOf<Any?>(3, i.isin) + book.flatMapIndexed { k, l ->
            listOf(k + 1, l["bidNumber"], l["bidQuantity"], l["bidPrice"], l["askPrice"], l["askQuantity"], l["askNumber"])
        }).joinToString(","))
    }

    /** A change of the level at [price] on [side] (1 buy) of [i]'s book to its depth subscribers (code 7, numbered). */
    fun depth(b: BackEnd, i: State.Instrument, side: Int, price: Long) {
        val (quantity, count) = MarketRoutes.level(b.state, i, side, price)
        val number = synchronized(i) { ++i.depthSequence }
        send(b, i.isin, listOf(7, i.isin, number, if (side == 1) "Buy" else "Sell", price, quantity, count).joinToString(","))
    }

    fun register(b: BackEnd) {
        val hub = connections(b)
        fun connection(call: Call) = hub[call.query["id"]]

        b.route("POST", "push/negotiate") {
            val c = Connection(b.state.newId())
            val token = b.state.newId()
            hub[token] = c
            b.ok(mapOf("negotiateVersion" to 1, "connectionId" to c.id, "connectionToken" to token,
                "availableTransports" to listOf(mapOf("transport" to "LongPolling", "transferFormats" to listOf("Text")))))
        }
        // A poll: the first returns at once; later ones wait for messages, and send a ping after 10 s so the client's timeout holds off.
        b.route("GET", "push") { call ->
            val c = connection(call) ?: return@route Reply(404, "")
            if (!c.polled) return@route Reply(200, "").also { c.polled = true }
            // ASP.NET Core holds a long poll for up to 90 s by default and then answers with an
            // empty 200. This stub waits 10 s and answers with a ping frame instead.
            val first = if (c.closed) null else c.outbox.poll(10, TimeUnit.SECONDS)
            if (c.closed) return@route Reply(204, ByteArray(0))
            val frames = StringBuilder(first ?: "{\"type\":6}$RS")
            while (true) frames.append(c.outbox.poll() ?: break)
            Reply(200, frames.toString().toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")
        }
        // What the client sends: the handshake (answered with an empty one), pings, invocations, close.
        b.route("POST", "push") { call ->
            val c = connection(call) ?: return@route Reply(404, "")
            // Only the handshake and close frames are acted on here. Pings and invocations are
            // dropped without reply, whereas a SignalR hub runs each invocation and answers one
            // that carries an invocationId with a completion.
            call.text.split(RS).filter { it.isNotBlank() }.forEach { frame ->
                val json = com.google.gson.JsonParser.parseString(frame).asJsonObject
                when {
                    json.has("protocol") -> c.outbox.add("{}$RS")
                    json.get("type")?.asInt == 7 -> c.closed = true
                }
            }
            Reply(200, ByteArray(0), "text/plain")
        }
        b.route("DELETE", "push") { call ->
            connection(call)?.closed = true
            hub.remove(call.query["id"])
            Reply(202, ByteArray(0), "text/plain")
        }

        // Subscriptions, by the connection id the client got from negotiate.
        fun subscriber(call: Call) = hub.values.firstOrNull { it.id == call.json().get("connectionId")?.takeIf { !it.isJsonNull }?.asString }
        fun list(call: Call, name: String) = call.json().get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            .split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
        val done = mapOf("isSuccess" to true)
        b.signedIn("POST", "$V1/pusher/otherDataNewPush") { call ->
            val c = subscriber(call) ?: return@signedIn Reply.json(b, mapOf("message" to "اتصال یافت نشد."), 400)
            val body = call.json()
            if (body.get("registerForOmsOrders")?.asString == "true") c.topics.add(ORDERS) else c.topics.remove(ORDERS)
            b.ok(done)
        }
        b.signedIn("POST", "$V1/pusher/registerForMarketDepthNewPush") { call ->
            val c = subscriber(call) ?: return@signedIn Reply.json(b, mapOf("message" to "اتصال یافت نشد."), 400)
            c.topics.addAll(list(call, "marketDepthToRegister")); c.topics.removeAll(list(call, "marketDepthToUnRegister").toSet())
            b.ok(done)
        }
        b.signedIn("POST", "$V1/pusher/{type}") { call ->
            val c = subscriber(call) ?: return@signedIn Reply.json(b, mapOf("message" to "اتصال یافت نشد."), 400)
            c.topics.removeAll(list(call, "instrumentsToUnregister").toSet())
            val added = list(call, "instrumentsToRegister").filter { c.topics.add(it) }
            // A new subscriber gets the instrument's figures at once.
            added.mapNotNull { b.state.instrument(it) }.forEach { instrument(b, it) }
            b.ok(done)
        }
    }
}
