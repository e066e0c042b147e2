package backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * The identity-check (KYC) module's server, under /kyc/ (the module's KycApi; the tree names no paths).
 * Each process keeps its step, which the module's requests move on: profile, payment (the bank's page
 * is /kyc/bank/{id}), automatic check, media upload, contract, then the operator's verdict.
 */
object KycRoutes {
    class Process(val id: String, val nationalCode: String, val mobile: String) {
        var step = "START"
        var failed = false
        var captcha: String? = null
        var paid = false
        var media = 0
        var sejamCode: String? = null
        /** The code Sejam sent the customer for the status inquiry. */
        var sejamOtp: String? = null
        /** The phrase the customer reads in the liveness video. */
        var phrase: String? = null
    }

    class KycState {
        /** The module's switch (remote config). */
        var active = true
        /** The automatic check's verdict on the face in the media. */
        var faceMatch = true
        /** The operator's verdict once the contract is signed. */
        var verdict = "WAITING_FOR_MANUAL_INSPECTION"
        val processes = ConcurrentHashMap<String, Process>()
        /** Registration reference to (mobile, code sent). */
        val registrations = ConcurrentHashMap<String, Pair<String, String>>()
    }

    private val states = ConcurrentHashMap<BackEnd, KycState>()
    fun state(b: BackEnd): KycState = states.getOrPut(b) { KycState() }

    fun register(b: BackEnd) {
        val s = b.state
        val k = state(b)
        fun ok(value: Any?) = Reply.json(b, value)
        fun fail(code: Int, message: String) = Reply.json(b, mapOf("message" to message), code)
        fun process(call: Call) = k.processes[call.params["id"]]
        fun steps(p: Process) = mapOf(
            "steps" to listOf(mapOf("step" to p.step, "stepStatus" to if (p.failed) "FAILED" else "SUCCEED")),
            "accessToken" to p.id, "nextStepToken" to if (p.failed) null else s.newId(),
        )

        b.route("GET", "kyc/config") { ok(mapOf("active" to k.active)) }

        b.route("POST", "kyc/profile/register") { call ->
            val mobile = call.json().get("mobile")?.asString.orEmpty()
            if (!Regex("^09\\d{9}$").matches(mobile)) return@route fail(400, "شماره موبایل درست نیست.")
            val code = s.newCode(5).also { s.sentCodes.add(it) }
            val reference = s.newId().also { k.registrations[it] = mobile to code }
            ok(mapOf("reference" to reference))
        }
        b.route("POST", "kyc/profile/verify") { call ->
            val body = call.json()
            val sent = k.registrations[body.get("reference")?.asString.orEmpty()]
            if (sent == null || sent.second != body.get("otpCode")?.asString) return@route fail(400, "کد درست نیست.")
            k.registrations.remove(body.get("reference").asString)
            ok(mapOf("loginToken" to s.newId()))
        }

        b.route("POST", "kyc/process") { call ->
            val body = call.json()
            val nationalCode = body.get("nationalCode")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            if (!Regex("^\\d{10}$").matches(nationalCode)) return@route fail(400, "کد ملی درست نیست.")
            val p = Process(s.newId(), nationalCode, body.get("mobile").asString).also { k.processes[it.id] = it }
            ok(mapOf("processId" to p.id, "accessToken" to p.id, "nextStepToken" to s.newId()))
        }
        b.route("POST", "kyc/process/{id}/otp") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            p.step = "REQUEST_OTP"
            ok(mapOf("otpFollowupCode" to s.newId(), "nextStepToken" to s.newId()))
        }
        b.route("GET", "kyc/process/{id}/captcha") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            val code = s.newCode(4).also { p.captcha = it }
            Reply(200, image(code), "image/png")
        }
        b.route("POST", "kyc/process/{id}/profile") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            val body = call.json()
            val captcha = p.captcha.also { p.captcha = null }
            if (captcha == null || captcha != body.get("captcha")?.asString) return@route fail(400, "کد تصویر درست نیست.")
            p.step = "OTP_DONE"
            // An empty serial: Sejam holds no complete profile, so the flow can't go on.
            val complete = body.get("idSerial")?.asString.orEmpty().isNotEmpty()
            if (complete) p.step = "REQUEST_PAYMENT"
            p.sejamCode = s.newCode(10)
            ok(mapOf("firstName" to s.customerName.first, "lastName" to s.customerName.second, "gender" to "MALE",
                "sejamStatus" to if (complete) "کامل" else "ناقص", "accessToken" to p.id, "kycFollowupCode" to p.sejamCode,
                "nextStepToken" to if (complete) s.newId() else null))
        }
        b.route("POST", "kyc/process/{id}/payment") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            p.step = "REDIRECT_PAYMENT"
            ok(mapOf("paymentFollowupCode" to p.id, "redirectUrl" to "${b.url}/kyc/bank/${p.id}", "nextStepToken" to s.newId()))
        }
        /** The bank's page: paying there marks the process paid, as the bank's callback would. */
        b.route("GET", "kyc/bank/{id}") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            p.paid = true
            p.step = "PAYMENT_DONE"
            Reply.text("paid")
        }
        b.route("GET", "kyc/process/{id}/payment") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            if (p.paid && p.step == "PAYMENT_DONE") p.step = "PAYMENT_VERIFIED"
            ok(mapOf("paymentFollowupCode" to p.id, "nextStepToken" to if (p.paid) s.newId() else null))
        }
        /** The liveness check's phrase: the operator checks the video's speech against it. */
        b.route("POST", "kyc/process/{id}/phrase") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            val phrase = call.json().get("phrase")?.asString.orEmpty().trim()
            if (phrase.isEmpty()) return@route fail(400, "عبارت خالی است.")
            p.phrase = phrase
            ok(mapOf("nextStepToken" to s.newId()))
        }
        b.route("POST", "kyc/process/{id}/kyc") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            if (!p.paid) return@route fail(400, "پرداخت انجام نشده است.")
            p.step = "AUTO_KYC_START"
            ok(mapOf("nextStepToken" to s.newId()))
        }
        b.route("GET", "kyc/process/{id}/kyc") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            if (p.step != "AUTO_KYC_START") return@route fail(400, "بررسی خودکار شروع نشده است.")
            p.step = "AUTO_KYC_DONE"
            p.failed = !k.faceMatch
            ok(mapOf("queryStatus" to "DONE", "result" to k.faceMatch, "faceMatchMaxScore" to if (k.faceMatch) 0.93 else 0.21, "nextStepToken" to s.newId()))
        }
        b.route("POST", "kyc/process/{id}/media") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            if (p.step != "AUTO_KYC_DONE" || p.failed) return@route fail(400, "بررسی خودکار پذیرفته نشده است.")
            p.media = Regex("Content-Disposition: form-data").findAll(call.text).count()
            p.step = "UPLOAD"
            ok(mapOf("requestId" to p.id, "nextStepToken" to s.newId()))
        }
        b.route("POST", "kyc/process/{id}/contract") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            if (p.step != "UPLOAD") return@route fail(400, "مدارک فرستاده نشده است.")
            if (call.json().get("confirm")?.asBoolean != true) return@route fail(400, "قرارداد پذیرفته نشد.")
            p.step = "SIGN_CONTRACT"
            // Sejam sends the customer its code for the later status inquiry.
            s.sentCodes.add(s.newCode(6).also { p.sejamOtp = it })
            ok(mapOf("nextStepToken" to s.newId()))
        }
        b.route("GET", "kyc/process/{id}/steps") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند مورد نظر یافت نشد.")
            if (call.query["mobile"].orEmpty().let { it.isNotEmpty() && it != p.mobile }) return@route fail(403, "فرایند از آن این شماره نیست.")
            ok(steps(p))
        }
        b.route("GET", "kyc/inquiry") { call ->
            val p = k.processes.values.firstOrNull { it.nationalCode == call.query["nationalCode"] && it.mobile == call.query["mobile"] }
                ?: return@route fail(404, "فرایندی یافت نشد.")
            val status = if (p.step == "SIGN_CONTRACT" || p.step == "MANUAL_INSPECTION") k.verdict else "WAITING_FOR_MANUAL_INSPECTION"
            ok(mapOf("process" to p.id, "processStatus" to status))
        }
        b.route("POST", "kyc/process/{id}/sejam") { call ->
            val p = process(call) ?: return@route fail(404, "فرایند یافت نشد.")
            val body = call.json()
            if (body.get("nationalCode")?.asString != p.nationalCode || body.get("otp")?.asString != p.sejamOtp) return@route fail(400, "کد سجام درست نیست.")
            ok(mapOf("sejamStatus" to "اطلاعات شما در سجام ثبت شده است."))
        }
    }

    /** A PNG of the code: one bar a digit, as tall as its value. */
    private fun image(code: String): ByteArray {
        val img = BufferedImage(20 * code.length + 8, 40, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
        g.color = Color.DARK_GRAY
        code.forEachIndexed { i, c -> val h = 4 + (c - '0') * 3; g.fillRect(6 + i * 20, 38 - h, 12, h) }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
