package backend

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Messages: the inbox's lists (personal, broker, market), the instant messages shown once at start, and
 * the typical messages. What happens to the customer's orders and money is told in personal messages
 * ([tell]); the broker posts to the others ([post]). A message read is marked so (an instant one then no longer shows).
 */
object MessageRoutes {
    private const val V1 = "api/v1"

    class Message(val id: Long, val kind: String, val title: String, val body: String, val date: String, val instant: Boolean, val expires: String) {
        @Volatile var seen = false
    }

    class MessageState {
        val messages = CopyOnWriteArrayList<Message>()
        /** The typical messages the broker has switched on (id to text). */
        val typical = ConcurrentHashMap<Int, String>()
        /** The push service's ids of the customer's devices (playerId to what the app told of it). */
        val players = ConcurrentHashMap<String, String>()
    }

    private val states = ConcurrentHashMap<BackEnd, MessageState>()
    fun state(b: BackEnd): MessageState = states.getOrPut(b) { MessageState() }

    /** The broker posts a message of [kind] (personal, broker, market); an [instant] one shows at start until it expires in a day. */
    fun post(b: BackEnd, kind: String, title: String, body: String, instant: Boolean = false) {
        val s = b.state
        val expires = java.time.LocalDateTime.parse(s.now()).plusDays(1).toString()
        state(b).messages.add(Message(s.nextNumber(), kind, title, body, s.now(), instant, expires))
    }

    /** A personal message on what happened to the customer's orders or money. */
    fun tell(b: BackEnd, title: String, body: String) = post(b, "personal", title, body)

    /** The app's numbering: personal 3, broker 1 (the two it counts unread), market 2. */
    private fun type(kind: String) = when (kind) { "personal" -> 3; "broker" -> 1; else -> 2 }

    fun register(b: BackEnd) {
        val st = state(b)
        b.signedIn("GET", "$V1/notification/{kind}") { call ->
            val kind = call.params["kind"].orEmpty()
            val text = InfoRoutes.filterText(call)
            val list = st.messages.filter { it.kind == kind && (text.isBlank() || it.title.contains(text) || it.body.contains(text)) }
                .let { if (call.query["sort"].orEmpty().contains("asc", ignoreCase = true)) it else it.reversed() }
            b.ok(b.page(call, list.map {
                mapOf("id" to it.id, "notificationId" to it.id, "title" to it.title, "body" to it.body, "entryDate" to it.date,
                    "notificationType" to type(it.kind), "isSeen" to it.seen, "isExpandable" to (it.body.length > 80), "isExpanded" to false)
            }))
        }
        b.signedIn("POST", "$V1/notification/read") { call ->
            st.messages.firstOrNull { it.id.toString() == call.query["notificationId"] }?.seen = true
            Reply(200, "")
        }
        b.signedIn("POST", "$V1/notification/registerPlayerId") { call ->
            val q = call.json()
            val player = q.get("playerId")?.asString.orEmpty()
            if (player.isNotEmpty()) st.players[player] = "${q.get("platform")?.asString} ${q.get("appVersion")?.asString}"
            b.ok(mapOf("isSuccess" to player.isNotEmpty()))
        }
        b.signedIn("GET", "$V1/notification/instance") {
            b.ok(st.messages.filter { it.instant && !it.seen }.map {
                mapOf("notificationId" to it.id, "title" to it.title, "body" to it.body, "instanceView" to true, "mustSeen" to false,
                    "expirationDate" to it.expires, "entryDate" to it.date, "notificationType" to type(it.kind))
            })
        }
        b.signedIn("GET", "$V1/notification/typicalMessages") {
            b.ok(st.typical.entries.sortedBy { it.key }.map { mapOf("id" to it.key, "isActive" to true, "message" to it.value) })
        }
    }
}
