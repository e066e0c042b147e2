package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Stand-in for the broker's back end (test and start-time code, not app code): a JDK HTTP server on a
 * free loopback port, with its state in memory. Every base URL of the app's ApiConfig lies under it
 * (/api/v1/, /api/v2/, /static/, /static-backup/) once the "asatrader.backend" property names it.
 * Routes are grouped by part: each part adds its own with [route] (see [StartRoutes]).
 */
class BackEnd private constructor(private val server: HttpServer) {
    val url = "http://127.0.0.1:${server.address.port}"
    val gson = Gson()
    val state = State()
    /** Every request received, oldest first. */
    val received = CopyOnWriteArrayList<Call>()
    private val routes = CopyOnWriteArrayList<Route>()

    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Reply)

    /** Adds a route; `{name}` segments of [path] match any segment and land in [Call.params]. */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes.add(Route(method, path.trim('/').split('/'), handler))
    }

    /** A route of the signed-in customer: the call carries a token issued at sign-in, else 401 as the real host answers. */
    fun signedIn(method: String, path: String, handler: (Call) -> Reply) = route(method, path) { call ->
        if (call.bearer?.let { it in state.tokens } == true) handler(call) else Reply(401, "{\"message\":\"unauthorized\"}")
    }

    fun ok(value: Any?) = Reply.json(this, value)

    /** One page of [items] as the app's PaginationList, from the call's page (1 first) and limit. */
    fun page(call: Call, items: List<Any?>): Map<String, Any> {
        val limit = call.query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: items.size.coerceAtLeast(1)
        val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return mapOf("data" to items.drop((page - 1) * limit).take(limit), "totalCount" to items.size,
            "pageCount" to (items.size + limit - 1) / limit)
    }

    /** [value] with every map key in snake_case, as the services built with LOWER_CASE_WITH_UNDERSCORES read it. */
    fun snake(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString().replace(Regex("(?<=.)([A-Z])"), "_$1").lowercase() to snake(v) }
        is List<*> -> value.map { snake(it) }
        else -> value
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val segments = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = ex.requestBody.readBytes()
            // Of the routes that match, the one with the most fixed segments ("funds/revokeOrderList" before "funds/{id}").
            val route = routes.filter { r ->
                r.method == ex.requestMethod && r.segments.size == segments.size &&
                    r.segments.indices.all { r.segments[it].startsWith("{") || r.segments[it] == segments[it] }
            }.maxByOrNull { r -> r.segments.count { !it.startsWith("{") } }
            val params = route?.segments?.indices?.filter { route.segments[it].startsWith("{") }
                ?.associate { route.segments[it].trim('{', '}') to segments[it] }.orEmpty()
            val call = Call(this, ex.requestMethod, "/" + segments.joinToString("/"), query, params, headers, body)
            received.add(call)
            if (call.path in state.failing) Reply(500, "{\"message\":\"خطای سرور\"}")
            else route?.handler?.invoke(call) ?: Reply(404, "{\"message\":\"not found\"}")
        } catch (e: Exception) {
            Reply(500, gson.toJson(mapOf("message" to e.toString())))
        }
        val bytes = reply.body
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts a server with the start-up routes on a free loopback port. */
        fun start(): BackEnd {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val backEnd = BackEnd(server)
            server.createContext("/") { backEnd.handle(it) }
            // The push hub's polls wait for messages, so each request gets a thread of its own.
            server.executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
            server.start()
            StartRoutes.register(backEnd)
            KycRoutes.register(backEnd)
            MarketRoutes.register(backEnd)
            OrderRoutes.register(backEnd)
            PortfolioRoutes.register(backEnd)
            MoneyRoutes.register(backEnd)
            MessageRoutes.register(backEnd)
            InfoRoutes.register(backEnd)
            UserRoutes.register(backEnd)
            ProfileRoutes.register(backEnd)
            PushRoutes.register(backEnd)
            return backEnd
        }

        /**
         * One server for the JVM's app classes, and the setting pointed at it. The property must be
         * set before ApiConfig is first read, so tests touch this first.
         */
        val shared: BackEnd by lazy { start().also { System.setProperty("asatrader.backend", it.url) } }
    }
}

/** One request as the server received it. */
class Call(
    val backEnd: BackEnd,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val params: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text get() = String(body, Charsets.UTF_8)
    fun json(): JsonObject = JsonParser.parseString(text.ifEmpty { "{}" }).asJsonObject
    fun header(name: String) = headers[name.lowercase()]
    /** The fields of a multipart/form-data body; a file part gives its file name. */
    fun parts(): Map<String, String> {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) return mapOf()
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            name to (file ?: String(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        }.toMap()
    }
    /** The bearer token the request carries, or null. */
    val bearer get() = header("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
    override fun toString() = "$method $path $query $text"
}

class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
    constructor(code: Int, text: String) : this(code, text.toByteArray(Charsets.UTF_8))

    companion object {
        fun json(backEnd: BackEnd, value: Any?, code: Int = 200) = Reply(code, backEnd.gson.toJson(value))
        fun text(value: String) = Reply(200, value.toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")
    }
}
