package backend

import com.google.gson.JsonObject
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Services of the More tab: trust (membership by contract, enter and exit requests, the securities in
 * trust), the customer club (score earned by trading, cashed into the account), the digital signature
 * (the customer's phones, contracts signed with a code sent) and file upload.
 */
object ProfileRoutes {
    private const val V1 = "api/v1"

    class ProfileState {
        var trustContract = false
        /** 0 not a member, 1 waiting, 2 member. */
        var trustState = 0
        val enterRequests = CopyOnWriteArrayList<Map<String, Any?>>()
        val exitRequests = CopyOnWriteArrayList<Map<String, Any?>>()
        var clubCashed = 0L
        val phones = CopyOnWriteArrayList(listOf("09121234567"))
        val verifiedPhones = CopyOnWriteArrayList(listOf("09121234567"))
        val signed = CopyOnWriteArrayList<Int>()
        var signOtp: String? = null
        val uploads = CopyOnWriteArrayList<String>()
        /** Code-generator requests the broker's site issued (shown in its QR code), request code to customer title; each is used once. */
        val secretRequests = java.util.concurrent.ConcurrentHashMap<String, String>()
        /** Devices bound to the code generator: request code to the device code the app sent. */
        val secretDevices = java.util.concurrent.ConcurrentHashMap<String, String>()
    }

    private val states = java.util.concurrent.ConcurrentHashMap<BackEnd, ProfileState>()
    fun state(b: BackEnd): ProfileState = states.getOrPut(b) { ProfileState() }

    private val TRUST_STATES = listOf("عضو نیست", "در انتظار تایید", "عضو")
    private val CONTRACTS = listOf(1 to "قرارداد معاملات برخط", 2 to "قرارداد اعتباری", 3 to "قرارداد خدمات امانت")

    /** A one-page PDF that says [text] (Latin letters: the standard font has no others). */
    private fun pdf(text: String): ByteArray {
        val stream = "BT /F1 14 Tf 60 760 Td ($text) Tj ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    fun register(b: BackEnd) {
        val s = b.state
        val p = state(b)
        fun trust(result: Any?, success: Boolean = true, error: String? = null) = b.ok(mapOf("result" to result, "isSuccess" to success, "errorMessage" to error))
        fun envelope(data: Any?, success: Boolean = true, message: String = "") =
            b.ok(mapOf("data" to data, "isSuccess" to success, "message" to message, "errorCode" to if (success) 0 else 1))
        fun text(q: JsonObject, name: String) = q.get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        fun enter() {
            p.trustState = 1
            p.enterRequests.add(mapOf("submitDate" to s.now(), "reason" to 0, "reasonTitle" to "درخواست مشتری", "state" to 1, "stateTitle" to "در انتظار تایید"))
        }
        fun member() = p.trustState != 0

        // Trust.
        b.signedIn("GET", "$V1/trust/getCustomerState") { trust(mapOf("state" to p.trustState, "stateTitle" to TRUST_STATES[p.trustState])) }
        b.signedIn("GET", "$V1/trust/getInquireStatusCustomerContract") { trust(mapOf("hasActiveContract" to p.trustContract)) }
        b.signedIn("GET", "$V1/trust/getContract") {
            trust(mapOf("content" to Base64.getEncoder().encodeToString(pdf("Trust services contract - customer ABC12345")),
                "fileName" to "trust-contract.pdf", "contentType" to "application/pdf"))
        }
        b.signedIn("POST", "$V1/trust/registerTrust") {
            when {
                !p.trustContract -> trust(mapOf("reason" to 1, "reasonTitle" to "قرارداد خدمات امانت امضا نشده است."))
                member() -> trust(mapOf("reason" to 2, "reasonTitle" to "درخواست عضویت پیش‌تر ثبت شده است."))
                else -> { enter(); trust(mapOf("reason" to 0, "reasonTitle" to "درخواست عضویت ثبت شد.")) }
            }
        }
        b.signedIn("POST", "$V1/trust/registerContractAndTrust") {
            p.trustContract = true
            if (!member()) enter()
            trust(mapOf("serviceResponse" to 0, "message" to "قرارداد پذیرفته و درخواست عضویت ثبت شد."))
        }
        b.signedIn("POST", "$V1/trust/storeExitRequest") { call ->
            if (!member()) return@signedIn trust(mapOf("serviceResponse" to 1), false, "شما عضو نیستید.")
            val type = call.query["type"]?.toIntOrNull() ?: 1
            p.exitRequests.add(mapOf("submitDate" to s.now(), "exitRequestType" to type, "exitRequestTypeTitle" to if (type == 1) "خروج کامل" else "خروج بخشی",
                "state" to 1, "stateTitle" to "در انتظار تایید"))
            trust(mapOf("serviceResponse" to 0))
        }
        b.signedIn("GET", "$V1/trust/getRegisterRequests") { trust(mapOf("data" to p.enterRequests.reversed())) }
        b.signedIn("GET", "$V1/trust/getExitRequests") { trust(mapOf("data" to p.exitRequests.reversed())) }
        b.signedIn("GET", "$V1/trust/getActiveSecuritiesInTrust") {
            trust(mapOf("data" to if (!member()) listOf() else s.holdings.filter { it.value > 0 }.keys.mapNotNull { s.instrument(it) }
                .mapIndexed { k, i -> mapOf("priority" to k + 1, "securityId" to i.id, "securityName" to i.name) }))
        }
        b.signedIn("GET", "$V1/trust/getLastEnterAndExitRegistration") {
            trust(listOfNotNull(p.enterRequests.lastOrNull()?.let { mapOf("trustType" to 1, "trustTypeTitle" to "ورود", "stateTitle" to it["stateTitle"],
                "actionReasonTitle" to it["reasonTitle"], "submitDate" to it["submitDate"]) },
                p.exitRequests.lastOrNull()?.let { mapOf("trustType" to 2, "trustTypeTitle" to "خروج", "stateTitle" to it["stateTitle"],
                    "actionReasonTitle" to it["exitRequestTypeTitle"], "submitDate" to it["submitDate"]) }))
        }
        b.signedIn("GET", "$V1/trust/getValidTimeForProcessExitRequest") { trust("08:00 - 14:00") }
        b.signedIn("GET", "$V1/trust/assetStatus") {
            val held = if (!member()) listOf() else s.holdings.mapNotNull { (isin, q) -> s.instrument(isin)?.let { it to q } }
            val value = held.sumOf { (i, q) -> (i.price * q).toDouble() }
            val cost = held.sumOf { (i, _) -> (s.costs[i.isin] ?: 0L).toDouble() }
            envelope(mapOf("calculatedTodayCost" to value, "calculatedGain" to value - cost,
                "calculatedGainPercent" to if (cost == 0.0) 0.0 else Math.round((value - cost) * 10_000 / cost) / 100.0))
        }

        // Customer club: one rial of score for each 10,000 rials traded.
        fun score() = s.trades.sumOf { it.value } / 10_000
        fun level(score: Long) = when { score >= 1_000_000 -> "طلایی" to "3"; score >= 10_000 -> "نقره‌ای" to "2"; else -> "برنزی" to "1" }
        b.signedIn("GET", "$V1/customerClub/info") {
            val score = score()
            val (title, code) = level(score)
            b.ok(mapOf("levelTitle" to title, "levelCode" to code, "totalRial" to "$score", "currentTotalRial" to "${score - p.clubCashed}",
                "totalScore" to "$score", "currentTotalScore" to "${score - p.clubCashed}"))
        }
        b.signedIn("POST", "$V1/customerClub/requestCash") { call ->
            val amount = call.json().get("amount")?.asLong ?: 0L
            if (amount <= 0 || amount > score() - p.clubCashed) return@signedIn Reply.json(b, mapOf("message" to "امتیاز کافی نیست."), 400)
            p.clubCashed += amount
            s.move(amount, 6, "باشگاه مشتریان", "نقد کردن امتیاز باشگاه")
            Reply(200, "")
        }
        b.signedIn("POST", "$V1/customerClub/login") { b.ok(mapOf("url" to "${b.url}/static/club/?score=${score() - p.clubCashed}")) }
        b.signedIn("GET", "$V1/customerClub/profile") { b.ok(mapOf("imageData" to null)) }

        // Digital signature.
        b.signedIn("GET", "$V1/digitalSign/cellPhones") {
            b.ok(mapOf("isSuccess" to true, "errorMessage" to "", "result" to p.phones.mapIndexed { k, phone ->
                val verified = phone in p.verifiedPhones
                mapOf("callPhone" to phone, "contactCode" to k + 1L, "identityMatchingStatus" to if (verified) 1 else 0,
                    "identityMatchingStatusTitle" to if (verified) "تطبیق دارد" else "بررسی نشده", "identityMatchingDate" to s.now(),
                    "isDefault" to (k == 0), "verificationStatus" to if (verified) 1 else 0, "verificationStatusTitle" to if (verified) "تایید شده" else "تایید نشده")
            }))
        }
        b.signedIn("POST", "$V1/digitalSign/identifyCellPhone") { call ->
            val q = call.json()
            val expected = s.captchas.remove(text(q, "id"))
            if (expected == null || expected != text(q, "captcha")) return@signedIn envelope(null, false, "کد امنیتی اشتباه است")
            if (!Regex("^09\\d{9}$").matches(text(q, "phone"))) return@signedIn envelope(null, false, "شماره موبایل درست نیست.")
            if (text(q, "phone") !in p.phones) p.phones.add(text(q, "phone"))
            envelope(null, message = "شماره ثبت شد.")
        }
        b.signedIn("POST", "$V1/digitalSign/confirmCellPhone") { call ->
            val phone = p.phones.getOrNull((call.query["cellPhoneId"]?.toIntOrNull() ?: 0) - 1) ?: return@signedIn envelope(null, false, "شماره یافت نشد.")
            if (phone !in p.verifiedPhones) p.verifiedPhones.add(phone)
            envelope(null, message = "شماره تایید شد.")
        }
        b.signedIn("GET", "$V1/digitalSign/signableContracts") {
            envelope(CONTRACTS.filter { it.first !in p.signed }.map { (code, title) ->
                mapOf("contractId" to code, "contractTypeCode" to code, "contractVersion" to 1, "contractTypeTitle" to title, "description" to "$title (نسخه ۱)")
            })
        }
        // The preview of the contract asked for: a PDF made out for its type.
        b.signedIn("GET", "$V1/digitalSign/contractPreview") { call ->
            val code = call.query["contractTypeCodes"]?.toIntOrNull()
            if (CONTRACTS.none { it.first == code }) return@signedIn envelope(null, false, "قرارداد یافت نشد.")
            envelope(mapOf("content" to Base64.getEncoder().encodeToString(pdf("Contract type $code, version 1 - customer ABC12345"))))
        }
        b.signedIn("POST", "$V1/digitalSign/sendOtp") {
            val phone = p.verifiedPhones.firstOrNull() ?: return@signedIn envelope(null, false, "شماره تایید شده‌ای ندارید.")
            p.signOtp = s.newCode(6).also { s.sentCodes.add(it) }
            // A code sent is told by error code -1 (what DigitalSignOtpRepository reads as sent).
            b.ok(mapOf("data" to mapOf("maskedMobile" to phone.take(4) + "***" + phone.takeLast(4),
                "expirationDate" to java.time.LocalDateTime.parse(s.now()).plusMinutes(2).toString()), "isSuccess" to true, "message" to "", "errorCode" to -1))
        }
        b.signedIn("POST", "$V1/digitalSign/signContract") { call ->
            val q = call.json()
            if (p.signOtp == null || p.signOtp != text(q, "otp")) return@signedIn envelope(0, false, "کد تایید اشتباه است")
            p.signOtp = null
            val codes = q.getAsJsonArray("contractTypeCodes")?.map { it.asInt }.orEmpty().filter { c -> CONTRACTS.any { it.first == c } && c !in p.signed }
            p.signed.addAll(codes)
            envelope(codes.size, message = "قرارداد امضا شد.")
        }

        // Code generator: the app confirms the scanned request with a device code of its own (15 base32 letters).
        b.signedIn("POST", "$V1/users/verifySecretCode") { call ->
            val q = call.json()
            val request = text(q, "requestCode")
            if (p.secretRequests.remove(request) == null) return@signedIn Reply.json(b, mapOf("message" to "درخواست یافت نشد یا منقضی شده است."), 400)
            if (!Regex("^[a-z2-7]{15}$").matches(text(q, "deviceCode"))) return@signedIn Reply.json(b, mapOf("message" to "کد دستگاه درست نیست."), 400)
            p.secretDevices[request] = text(q, "deviceCode")
            Reply(200, "")
        }

        b.signedIn("POST", "$V1/upload") { call ->
            val parts = call.parts()
            if (parts.isEmpty()) return@signedIn Reply.json(b, mapOf("message" to "پرونده‌ای نرسید."), 400)
            p.uploads.add(parts.entries.joinToString { "${it.key}=${it.value}" })
            b.ok(mapOf("success" to true))
        }
    }
}
