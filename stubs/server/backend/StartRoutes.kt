/*
 * Registers the start-up routes on the given back end, answering from its shared State, where
 * issued captchas, two-factor codes and sign-in tokens are kept; routes wrapped in authorized
 * answer only calls whose bearer token a sign-in has issued.
 */
package backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import javax.imageio.ImageIO

/** What the start-up calls: captcha, status and version checks, sign-in with its two-factor code, base data, instruments, assets, server time, commissions, initial bids. */
object StartRoutes {
    private const val V1 = "api/v1"
    private const val V2 = "api/v2"

    fun register(b: BackEnd) {
        val s = b.state
        fun ok(value: Any?) = Reply.json(b, value)
        fun envelope(data: Any?, success: Boolean = true, message: String = "", errorCode: Int = 0) =
            ok(mapOf("data" to data, "isSuccess" to success, "message" to message, "errorCode" to errorCode))
        /** Authorized calls carry a token issued at sign-in; others get 401, as the real host answers. */
        fun authorized(handler: (Call) -> Reply): (Call) -> Reply = { call ->
            if (call.bearer?.let { it in s.tokens } == true) handler(call) else Reply(401, "{\"message\":\"unauthorized\"}")
        }

        b.route("GET", "$V2/captcha/getCaptcha") {
            val id = s.newId()
            val code = s.newCode(5).also { s.captchas[id] = it }
            envelope(mapOf("captchaId" to id, "image" to captchaImage(code), "deviceId" to s.newId().also { s.captchaDevices[it] = id }))
        }

        val status: (Call) -> Reply = { ok(mapOf("status" to if (s.criticalNotice != null) 1 else 0, "text" to s.criticalNotice.orEmpty())) }
        b.route("GET", "$V1/service_status", status)
        b.route("GET", "static/status/android.json", status)
        b.route("GET", "static-backup/status/android.json", status)

        val update: (Call) -> Reply = { call ->
            ok(mapOf("code" to s.latestVersionCode, "state" to 1, "name" to "${s.latestVersionCode}",
                "download_url" to "${b.url}/static/update/asatrader.apk", "api_base_url" to b.url,
                "changelog" to listOf<String>(), "os" to call.query["os"]))
        }
        b.route("GET", "$V1/update", update)
        b.route("GET", "static/update/android.json", update)
        b.route("GET", "static-backup/update/android.json", update)

        // Sign-in: the credentials are RSA-encrypted for the real host, so any are taken for the one
        // customer; the captcha it issued must match (once), and with two-factor on a code is sent.
        // After a failed sign-in (a wrong captcha or code) a captcha is asked for (403) until one passes.
        fun signIn(call: Call, withCaptcha: Boolean): Reply {
            val q = call.json()
            if (withCaptcha) {
                val expected = q.get("captchaId")?.takeIf { !it.isJsonNull }?.asString?.let { s.captchas.remove(it) }
                if (expected == null || expected != q.get("captcha")?.takeIf { !it.isJsonNull }?.asString)
                    return envelope(null, false, "کد امنیتی اشتباه است", 403).also { s.captchaAsked = true }
            } else if (s.captchaAsked) return envelope(null, false, "برای ورود، کد امنیتی تصویر را وارد کنید", 403)
            if (q.get("encryptedUserName")?.asString.isNullOrEmpty() || q.get("encryptedPassword")?.asString.isNullOrEmpty())
                return envelope(null, false, "نام کاربری یا رمز عبور وارد نشده است", 1)
            if (s.twoFactor) {
                val identifier = s.newId()
                s.otps[identifier] = s.newCode(6).also { s.sentCodes.add(it) }
                return envelope(loginDetails(s, identifier, issueTokens = false))
            }
            return envelope(loginDetails(s, s.newId(), issueTokens = true))
        }
        b.route("POST", "$V1/users/authenticate/encrypted") { signIn(it, true) }
        b.route("POST", "$V1/users/simple-authenticate/encrypted") { signIn(it, false) }
        b.route("POST", "$V1/users/verifytfaotp") { call ->
            val q = call.json()
            val identifier = q.get("identifier")?.asString.orEmpty()
            if (s.otps[identifier] == null || s.otps[identifier] != q.get("otp")?.asString)
                envelope(null, false, "کد تایید اشتباه است", 2).also { s.captchaAsked = true }
            else envelope(loginDetails(s, identifier.also { s.otps.remove(it) }, issueTokens = true))
        }
        b.route("POST", "$V1/users/sendloginotp") { call ->
            val identifier = call.json().get("identifier")?.asString.orEmpty()
            if (!s.otps.containsKey(identifier)) envelope(null, false, "درخواست نامعتبر است", 3)
            else envelope(null.also { s.otps[identifier] = s.newCode(6).also { s.sentCodes.add(it) } })
        }

        b.route("GET", "$V1/customer/baseData", authorized {
            ok(mapOf(
                "customerAccountModel" to OrderRoutes.account(s),
                "bankAccountList" to MoneyRoutes.accounts(b).filter { it.active }.map { mapOf("id" to it.id, "accountTitle" to it.title) },
                "marketWatches" to MarketRoutes.state(b).watches.map { MarketRoutes.watch(b, it, true) },
                "publicMarketWatches" to listOf(MarketRoutes.watch(b, MarketRoutes.public(b), true)),
                "newPusherUrls" to listOf(mapOf("pusherId" to 1, "url" to "${b.url}/push")),
                "featureAccess" to listOf("Ds01", "Tr01"), "instrumentLastVersion" to s.instrumentVersion,
                // After a trade the app asks for the assets again in 5 to 10 s in trading hours, else in 3 to 6 s.
                "assetCriticalRange" to "08:45-12:30 5-10", "assetOtherRange" to "3-6", "isDisclosedQuantityEnable" to false,
                "showMarketDepth" to true, "marketDepthRefreshIntervalBySecond" to 5, "marketDepthMaxTryToFillGap" to 3))
        })

        b.route("GET", "$V1/instruments/csv", authorized {
            // Every row has market, exchange and security type fixed at 1, the company name again
            // as the title, and a tseId made of the id followed by four zeros, whatever the
            // instrument.
            Reply.text("company,instrumentId,isin,market,name,title,tseId,exchange,securityTypeId,sectorId,sectorTitle\n" +
                s.instruments.joinToString("\n") { "${it.company},${it.id},${it.isin},1,${it.name},${it.company},${it.id}0000,1,1,${it.sectorId},${it.sectorTitle}" })
        })

        b.route("GET", "$V1/myPortfolio/asset", authorized { call -> ok(PortfolioRoutes.asset(b, call)) })

        b.route("GET", "$V1/serverTime") {
            val now = Date()
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("Asia/Tehran") }
            ok(mapOf("timeTick" to now.time.toString(), "serverDateTimeNow" to format.format(now), "timezoneOffset" to "+03:30"))
        }

        b.route("GET", "$V1/market/commissionParameterList", authorized {
            // Always two fixed rows, buy then sell, which share one effective date and give the
            // single commissionRate as totalCoefficient.
            ok(listOf(1 to "خرید", 2 to "فروش").mapIndexed { i, (side, title) ->
                mapOf("id" to i + 1, "effectiveDate" to "1402/01/01", "marketCode" to "TSE", "marketId" to 1, "marketTitle" to "بورس",
                    "rank" to 1, "releaseType" to 0, "securitiesTypeId" to 1, "securitiesTypeTitle" to "سهام",
                    "totalCoefficient" to s.commissionRate, "tradeSideId" to side, "tradeSideTitle" to title, "tradeTypeId" to 1, "tradeTypeTitle" to "عادی")
            })
        })

        b.route("GET", "$V1/instruments/initial-bids", authorized {
            // Each offering opened yesterday at 08:30 and closes in two days at 12:30 (Tehran dates).
            val day = SimpleDateFormat("yyyy-MM-dd'T'00:00:00").apply { timeZone = TimeZone.getTimeZone("Asia/Tehran") }
            fun date(days: Int) = day.format(Date(System.currentTimeMillis() + days * 86_400_000L))
            envelope(s.initialBids.mapNotNull { (isin, low, high) ->
                s.instruments.firstOrNull { it.isin == isin }?.let {
                    mapOf("nscId" to isin, "instrumentId" to it.id, "instrumentName" to it.name, "marketId" to 1,
                        "lowerPriceThreshold" to low, "upperPriceThreshold" to high, "minimumOrderQuantity" to 1, "maximumOrderQuantity" to 10_000,
                        "isRegularRelease" to false, "isSpecialProfile" to false, "discoveredPrice" to null,
                        "fromDate" to date(-1), "fromTime" to "08:30", "toDate" to date(2), "toTime" to "12:30")
                }
            })
        })
    }

    /**
     * Both tokens are fresh ids added to s.tokens, so either one authorizes calls, and both are
     * empty when issueTokens is false at the two-factor step. The bourse code, user name and
     * profile fields are fixed whoever signs in, and the refresh token is always empty.
     */
    private fun loginDetails(s: State, identifier: String, issueTokens: Boolean): Map<String, Any?> {
        val token = if (issueTokens) s.newId().also { s.tokens.add(it); s.logins.add(s.now() to "اپلیکیشن اندروید"); s.captchaAsked = false } else ""
        val token2 = if (issueTokens) s.newId().also { s.tokens.add(it) } else ""
        return mapOf("firstName" to s.customerName.first, "lastName" to s.customerName.second, "isForTest" to false, "isForeign" to false,
            "token" to token, "accessToken" to token2, "accessToken2" to token2, "refreshToken" to "", "bourseCode" to "ABC12345",
            "userName" to "customer", "clubLevel" to 0, "personType" to 1, "hasShortSaleOwner" to false, "uxId" to 1, "userIdentifier" to identifier)
    }

    /** The code drawn in seven segments (no fonts needed), as a base64 PNG. */
    fun captchaImage(code: String): String {
        val segments = listOf("1110111", "0010010", "1011101", "1011011", "0111010", "1101011", "1101111", "1010010", "1111111", "1111011")
        val img = BufferedImage(24 * code.length + 8, 40, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
        g.color = Color.DARK_GRAY
        code.forEachIndexed { i, c ->
            val x = 6 + i * 24
            val on = segments[c - '0']
            // top, upper-left, upper-right, middle, lower-left, lower-right, bottom
            val rects = listOf(intArrayOf(x, 4, 14, 3), intArrayOf(x, 4, 3, 15), intArrayOf(x + 11, 4, 3, 15), intArrayOf(x, 18, 14, 3),
                intArrayOf(x, 18, 3, 16), intArrayOf(x + 11, 18, 3, 16), intArrayOf(x, 32, 14, 3))
            rects.forEachIndexed { k, r -> if (on[k] == '1') g.fillRect(r[0], r[1], r[2], r[3]) }
        }
        g.dispose()
        return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }
}
