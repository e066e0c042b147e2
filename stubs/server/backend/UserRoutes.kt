/*
 * Registers the account routes. Their one-time codes live in a codes map local to register, keyed
 * by purpose (such as "forgot:" plus the national code, or "sejam"), while captchas, sent codes,
 * devices, tokens and the Sejam and two-factor flags stay in the shared State.
 */
package backend

import com.google.gson.JsonObject

/**
 * The customer's account of the app: log out (the token stops working), change the password, forgot
 * password (captcha, then a code sent), change the user name, Sejam status with its code, and the
 * two-factor switch (turning it off takes a code sent).
 * Passwords reach the real host encrypted, so only their form is checked here, as in sign-in.
 */
object UserRoutes {
    private const val V1 = "api/v1"

    fun register(b: BackEnd) {
        val s = b.state
        fun envelope(data: Any?, success: Boolean = true, message: String = "") =
            b.ok(mapOf("data" to data, "isSuccess" to success, "message" to message, "errorCode" to if (success) 0 else 1))
        fun text(q: JsonObject, name: String) = q.get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        /** The captcha the call names (the recovery dialogs send the device id issued with it), used once. */
        fun captcha(q: JsonObject) = s.captchas.remove(text(q, "captchaId").let { s.captchaDevices.remove(it) ?: it }).let { it != null && it == text(q, "captcha") }
        fun password(new: String, confirmation: String) = when {
            new.length < 8 -> "رمز عبور باید دست‌کم ۸ نویسه باشد."
            new != confirmation -> "تکرار رمز عبور با آن یکی نیست."
            else -> null
        }
        /** A code sent to the customer for [purpose]; each is used once. */
        val codes = java.util.concurrent.ConcurrentHashMap<String, String>()
        fun send(purpose: String) = s.newCode(6).also { codes[purpose] = it; s.sentCodes.add(it) }
        fun used(purpose: String, code: String) = codes[purpose]?.takeIf { it == code }?.also { codes.remove(purpose) } != null

        b.signedIn("POST", "$V1/users/registerDevice") { call ->
            val q = call.json()
            if (text(q, "deviceId").isEmpty()) return@signedIn Reply.json(b, mapOf("message" to "شناسه دستگاه خالی است."), 400)
            s.devices[text(q, "deviceId")] = text(q, "model")
            Reply(200, "")
        }
        b.signedIn("POST", "$V1/users/logout") { call -> s.tokens.remove(call.bearer); Reply(200, "") }
        b.signedIn("POST", "$V1/users/changePassword") { call ->
            val q = call.json()
            password(text(q, "newPassword"), text(q, "newPassConfirmation"))?.let { return@signedIn envelope(null, false, it) }
            envelope(null, message = "رمز عبور تغییر کرد.")
        }
        b.route("POST", "$V1/users/sendOtpForgetPassword") { call ->
            val q = call.json()
            if (!captcha(q)) return@route envelope(null, false, "کد امنیتی اشتباه است")
            if (!Regex("^\\d{10}$").matches(text(q, "nationalCode"))) return@route envelope(null, false, "کد ملی درست نیست.")
            send("forgot:" + text(q, "nationalCode"))
            envelope(null, message = "کد تایید فرستاده شد.")
        }
        b.route("POST", "$V1/users/changePasswordWithOtp") { call ->
            val q = call.json()
            if (!captcha(q)) return@route envelope(null, false, "کد امنیتی اشتباه است")
            password(text(q, "newPass"), text(q, "newPassConfirmation"))?.let { return@route envelope(null, false, it) }
            if (!used("forgot:" + text(q, "nationalCode"), text(q, "authenticationCode"))) return@route envelope(null, false, "کد تایید اشتباه است")
            envelope(null, message = "رمز عبور تغییر کرد.")
        }
        b.signedIn("POST", "$V1/users/changeUsername") { call ->
            val q = call.json()
            if (!captcha(q)) return@signedIn envelope(null, false, "کد امنیتی اشتباه است")
            if (!Regex("^[A-Za-z][A-Za-z0-9_.]{4,}$").matches(text(q, "newUsername"))) return@signedIn envelope(null, false, "نام کاربری درست نیست.")
            // A new user name that passes the check is not stored anywhere; the reply only reports
            // success.
            envelope(null, message = "نام کاربری تغییر کرد.")
        }
        b.signedIn("GET", "$V1/users/sejam-status") { envelope(mapOf("status" to if (s.sejamVerified) 1 else 0)) }
        b.signedIn("POST", "$V1/users/send-sejam-otp") { send("sejam"); envelope(s.newId().also { codes["sejamToken"] = it }) }
        b.signedIn("POST", "$V1/users/verify-sejam-otp") { call ->
            val q = call.json()
            if (codes["sejamToken"] != text(q, "token") || !used("sejam", text(q, "otp"))) return@signedIn envelope(null, false, "کد تایید اشتباه است")
            s.sejamVerified = true
            envelope(null, message = "احراز سجام انجام شد.")
        }

        b.signedIn("GET", "$V1/twofactorauthentication/status") { envelope(if (s.twoFactor) 1 else 0) }
        b.signedIn("POST", "$V1/twofactorauthentication/activate") { s.twoFactor = true; envelope(true) }
        b.signedIn("POST", "$V1/twofactorauthentication/sendotpfordeactivation") { send("twoFactor"); envelope(null, message = "کد تایید فرستاده شد.") }
        b.signedIn("POST", "$V1/twofactorauthentication/deactivate") { call ->
            if (!used("twoFactor", text(call.json(), "code"))) return@signedIn envelope(false, false, "کد تایید اشتباه است")
            s.twoFactor = false
            envelope(true)
        }
    }
}
