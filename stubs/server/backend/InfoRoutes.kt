package backend

import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Agreements (list, sign or refuse, history), support tickets (api/v2: opened with a first message,
 * replies, the desk's answers by [answer]), the version and feature guides, feedback (broker API,
 * snake_case), polls, the sign-in history and change-broker requests.
 */
object InfoRoutes {
    private const val V1 = "api/v1"
    private const val V2 = "api/v2"

    class Agreement(val id: Int, val title: String, val body: String, val type: Int, val typeTitle: String) {
        var agreed: Boolean? = null
        var date: String? = null
        /** (date, agreed) of each answer. */
        val history = CopyOnWriteArrayList<Pair<String, Boolean>>()
    }

    class Ticket(val id: Int, val subject: String, val date: String) {
        var state = "در انتظار پاسخ"
        /** (text, date, from the desk). */
        val replies = CopyOnWriteArrayList<Triple<String, String, Boolean>>()
    }

    class InfoState {
        val agreements = listOf(
            Agreement(1, "توافق‌نامه معاملات برخط", "شرایط و مسئولیت‌های مشتری در معاملات برخط اوراق بهادار.", 1, "معاملات برخط"),
            Agreement(2, "توافق‌نامه معاملات اوراق مشتقه", "شرایط معاملات اختیار معامله و آتی.", 2, "اوراق مشتقه"))
        val tickets = CopyOnWriteArrayList<Ticket>()
        val changeBroker = CopyOnWriteArrayList<MutableMap<String, Any?>>()
        /** Feedback and poll answers received, as sent. */
        val feedback = CopyOnWriteArrayList<String>()
        val pollResults = CopyOnWriteArrayList<String>()
    }

    private val states = ConcurrentHashMap<BackEnd, InfoState>()
    fun state(b: BackEnd): InfoState = states.getOrPut(b) { InfoState() }

    /** The support desk answers ticket [id] (as its operator would). */
    fun answer(b: BackEnd, id: Int, text: String) {
        val t = state(b).tickets.firstOrNull { it.id == id } ?: return
        t.replies.add(Triple(text, b.state.now(), true))
        t.state = "پاسخ داده شده"
    }

    /** The text a list's filter asks for: the values of a JSON filter ({"Title":"..."}) or the filter itself. */
    fun filterText(call: Call): String {
        val filter = call.query["filter"].orEmpty().trim()
        return if (filter.startsWith("{")) JsonParser.parseString(filter).asJsonObject.entrySet()
            .mapNotNull { e -> e.value.takeIf { it.isJsonPrimitive }?.asString }.joinToString(" ").trim() else filter
    }

    fun register(b: BackEnd) {
        val s = b.state
        val st = state(b)

        fun agreement(a: Agreement) = mapOf("id" to a.id, "title" to a.title, "body" to a.body, "agreementType" to a.type,
            "agreementTypeTitle" to a.typeTitle, "agreeDate" to a.date, "expireDate" to null, "isAgree" to a.agreed)
        b.signedIn("GET", "$V1/agreement/list") { call ->
            val text = filterText(call)
            b.ok(b.page(call, st.agreements.filter { text.isEmpty() || it.title.contains(text) }.map { agreement(it) }))
        }
        b.signedIn("POST", "$V1/agreement/add") { call ->
            val q = call.json()
            val a = st.agreements.firstOrNull { it.id.toString() == q.get("id")?.asString } ?: return@signedIn b.ok(mapOf("success" to false))
            a.agreed = q.get("isAgree")?.asBoolean == true
            a.date = s.now()
            a.history.add(a.date!! to a.agreed!!)
            b.ok(mapOf("success" to true))
        }
        b.signedIn("GET", "$V1/agreement/confirmationHistory") { call ->
            val a = st.agreements.firstOrNull { it.id.toString() == call.query["agreementId"] }
            b.ok(b.page(call, a?.history?.reversed().orEmpty().map { (date, agreed) -> mapOf("submitDate" to date, "channel" to 2, "isAgree" to agreed) }))
        }

        fun ticket(t: Ticket) = mapOf("id" to t.id, "subject" to t.subject, "stateTitle" to t.state, "supportCode" to "${t.id}", "ticketDateTime" to t.date)
        b.signedIn("GET", "$V2/ticketing/list") { call -> b.ok(b.page(call, st.tickets.reversed().map { ticket(it) })) }
        b.signedIn("POST", "$V2/ticketing/add") { call ->
            val p = call.parts()
            val subject = p["subject"].orEmpty().trim()
            if (subject.isEmpty() || p["description"].isNullOrBlank()) return@signedIn Reply.json(b, mapOf("message" to "موضوع و شرح را وارد کنید."), 400)
            val t = Ticket(st.tickets.size + 1, subject, s.now())
            t.replies.add(Triple(listOfNotNull(p["errorPlace"]?.takeIf { it.isNotBlank() }?.let { "محل خطا: $it" }, p["description"],
                p["file"]?.let { "پیوست: $it" }).joinToString("\n"), t.date, false))
            st.tickets.add(t)
            b.ok(mapOf("isSuccess" to true))
        }
        b.signedIn("GET", "$V2/ticketing/details") { call ->
            val t = st.tickets.firstOrNull { it.id.toString() == call.query["ticketId"] } ?: return@signedIn b.ok(listOf<Any>())
            b.ok(t.replies.map { (text, date, desk) -> mapOf("reply" to text, "dateTime" to date, "isFromSide" to desk) })
        }
        b.signedIn("POST", "$V2/ticketing/addDetail") { call ->
            val p = call.parts()
            val t = st.tickets.firstOrNull { it.supportCode() == p["supportCode"] } ?: return@signedIn Reply.json(b, mapOf("message" to "درخواست یافت نشد."), 404)
            if (p["text"].isNullOrBlank()) return@signedIn Reply.json(b, mapOf("message" to "متن پیام را وارد کنید."), 400)
            t.replies.add(Triple(p["text"]!!, s.now(), false))
            t.state = "در انتظار پاسخ"
            b.ok(mapOf("isSuccess" to true))
        }

        // The guides of this build's version (the update check names it).
        fun guide(call: Call, kind: String): Reply {
            val versions = listOf(mapOf("title" to "نسخه ${s.latestVersionCode}", "version" to mapOf("name" to "${s.latestVersionCode}", "number" to s.latestVersionCode),
                "contents" to listOf(mapOf("type" to "text", "content" to "$kind نسخه ${s.latestVersionCode}", "url" to ""),
                    mapOf("type" to "video", "content" to "ویدیوی $kind", "url" to "${b.url}/static/guide/${s.latestVersionCode}.mp4"))))
            val perPage = call.query["per_page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 10
            val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val pages = (versions.size + perPage - 1) / perPage
            return b.ok(b.snake(mapOf("list" to versions.drop((page - 1) * perPage).take(perPage), "meta" to mapOf("hasNext" to (page < pages),
                "hasPrev" to (page > 1), "perPage" to perPage, "page" to page, "pages" to pages, "total" to versions.size))))
        }
        b.route("GET", "$V1/version_guide") { guide(it, "راهنمای") }
        b.route("GET", "$V1/feature_guide") { guide(it, "امکانات") }

        // Feedback (broker API, snake_case): its categories, and what the customer sends.
        b.route("GET", "$V1/feedback_category") { call ->
            val list = listOf(Triple("1", "پیشنهاد", "پیشنهاد برای بهتر شدن برنامه"), Triple("2", "گزارش خطا", "خطایی که در برنامه دیده‌اید"),
                Triple("3", "انتقاد", "آنچه از آن ناراضی هستید")).map { (id, title, description) ->
                mapOf("id" to id, "title" to title, "description" to description, "message" to "بازخورد شما درباره «$title» رسید.")
            }
            b.ok(b.snake(mapOf("list" to list, "meta" to mapOf("hasNext" to false, "hasPrev" to false,
                "perPage" to (call.query["per_page"]?.toIntOrNull() ?: list.size), "page" to 1, "pages" to 1, "total" to list.size))))
        }
        b.route("POST", "$V1/feedback") { call ->
            val q = call.json()
            if (q.get("title")?.asString.isNullOrBlank() || q.get("description")?.asString.isNullOrBlank())
                return@route Reply.json(b, mapOf("message" to "عنوان و شرح را وارد کنید."), 400)
            st.feedback.add(call.text)
            Reply(200, "")
        }
        // No polls are open; answers sent are kept.
        b.signedIn("GET", "$V1/poll/list") { b.ok(mapOf("list" to listOf<Any>(), "deletedSurveys" to listOf<Any>())) }
        b.signedIn("POST", "$V1/poll/result") { call -> st.pollResults.add(call.text); Reply(200, "") }

        b.signedIn("GET", "$V1/users/loginHistory") { call ->
            val limit = call.query["limit"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
            val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            b.ok(s.logins.reversed().mapIndexed { i, (date, agent) ->
                mapOf("id" to (s.logins.size - i).toLong(), "loginDate" to date, "browser" to agent, "os" to "Android", "ip" to "127.0.0.1")
            }.drop((page - 1) * limit).take(limit))
        }

        // Change-broker requests (broker API, snake_case): one a security, cancellable while waiting.
        b.route("GET", "$V1/request/changeBroker") { call -> b.ok(b.snake(b.page(call, st.changeBroker.reversed()))) }
        b.route("POST", "$V1/request/changeBroker/v2") { call ->
            val ids = call.json().get("security_ids")?.asJsonArray?.map { it.asInt }.orEmpty()
            val statuses = ids.map { id ->
                val i = s.instrument(id)
                val held = i != null && (s.holdings[i.isin] ?: 0L) > 0
                if (held) st.changeBroker.add(mutableMapOf("id" to s.nextNumber().toString(), "date" to s.now(), "securityName" to i!!.name,
                    "companyName" to i.company, "marketTitle" to "بورس", "number" to s.nextNumber().toString(), "transferCode" to "${i.id}0000",
                    "detailDescription" to "در انتظار بررسی", "changeBrokerDetailStateId" to 1, "resultId" to null, "reasonId" to null, "cancelRequest" to true))
                mapOf("serviceResponse" to if (held) 0 else 1, "result" to held, "message" to if (held) "درخواست ثبت شد." else "این نماد در دارایی شما نیست.", "securityId" to id)
            }
            b.ok(b.snake(mapOf("result" to mapOf("response" to statuses), "isSuccess" to statuses.any { it["result"] == true })))
        }
        b.route("DELETE", "$V1/request/changeBroker/v2") { call ->
            val r = st.changeBroker.firstOrNull { it["id"] == call.query["requestId"] && it["cancelRequest"] == true }
            r?.putAll(mapOf("changeBrokerDetailStateId" to 3, "detailDescription" to "لغو شده", "cancelRequest" to false))
            b.ok(b.snake(mapOf("success" to (r != null))))
        }
    }

    private fun Ticket.supportCode() = "$id"
}
