package backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/** The stand-in back end's memory: its one customer, the market, and what it has issued. */
class State {
    /** Instruments of the market: isin to (company, id, market, name, tseId, exchange, type, sector, sector title). */
    class Instrument(val isin: String, val id: Int, val company: String, val name: String, val sectorId: Int, val sectorTitle: String, var price: Long)

    val instruments = mutableListOf(
        Instrument("IRO1FOLD0001", 1, "فولاد مبارکه اصفهان", "فولاد", 27, "فلزات اساسی", 5_420),
        Instrument("IRO1IKCO0001", 2, "ایران خودرو", "خودرو", 34, "خودرو و ساخت قطعات", 2_310),
        Instrument("IRO1SIPA0001", 3, "سرمایه گذاری صنعت نفت", "وسپه", 39, "شرکتهای چند رشته ای صنعتی", 11_870),
    )
    var instrumentVersion = 1

    /** The one customer; sign-in accepts whatever the app sends (it is RSA-encrypted) and signs in this one. */
    var customerName = "مشتری" to "آزمایشی"
    var twoFactor = true
    var cash = 500_000_000L
    /** isin to quantity held. */
    val holdings = ConcurrentHashMap<String, Long>()

    /** Captcha id to the code its image shows; each is used once. */
    val captchas = ConcurrentHashMap<String, String>()
    /** Two-factor identifier to the code sent; each is used once. */
    val otps = ConcurrentHashMap<String, String>()
    /** Codes "sent" by SMS, newest last, so a test can read what the customer would receive. */
    val sentCodes = mutableListOf<String>()
    /** Tokens issued at sign-in (primary and secondary) that authorized calls must carry. */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** A notice the status check reports as critical; null means normal service. */
    var criticalNotice: String? = null
    var latestVersionCode = 3670073
    val commissionRate = 0.003712
    /** Initial public offerings open now (isin to price range), listed as initial bids. */
    val initialBids = mutableListOf<Triple<String, Long, Long>>()

    fun newCode(digits: Int) = (1..digits).joinToString("") { Random.nextInt(10).toString() }
    fun newId() = UUID.randomUUID().toString()
}
