package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/** The stand-in back end's memory: its one customer, the market, and what it has issued. */
class State {
    /** Instruments of the market: isin to (company, id, market, name, tseId, exchange, type, sector, sector title). */
    class Instrument(val isin: String, val id: Int, val company: String, val name: String, val sectorId: Int, val sectorTitle: String, var price: Long) {
        /** Yesterday's closing price; today's range is ±5 % of it. */
        val previous = price
        val lowerThreshold get() = previous * 95 / 100
        val upperThreshold get() = previous * 105 / 100
        var high = price
        var low = price
        var tradedQuantity = 0L
        var tradedValue = 0L
        var tradeCount = 0L
        var lastTradeTime = ""
        /** The number of the last change of its order book (market depth messages). */
        var depthSequence = 0
        /** The customer's note on the instrument. */
        var note = ""
        /** Trading in it is suspended (the app's state id 8, greyed); else it is tradable (state id 1). */
        var suspended = false
    }
    fun instrument(isin: String?) = instruments.firstOrNull { it.isin == isin }
    fun instrument(id: Int?) = instruments.firstOrNull { it.id == id }

    val instruments = mutableListOf(
        Instrument("IRO1FOLD0001", 1, "فولاد مبارکه اصفهان", "فولاد", 27, "فلزات اساسی", 5_420),
        Instrument("IRO1IKCO0001", 2, "ایران خودرو", "خودرو", 34, "خودرو و ساخت قطعات", 2_310),
        Instrument("IRO1SIPA0001", 3, "سرمایه گذاری صنعت نفت", "وسپه", 39, "شرکتهای چند رشته ای صنعتی", 11_870),
    )
    var instrumentVersion = 1

    /** The one customer; sign-in accepts whatever the app sends (it is RSA-encrypted) and signs in this one. */
    var customerName = "مشتری" to "آزمایشی"
    var twoFactor = true
    /** Whether the customer has confirmed their Sejam profile with its code. */
    var sejamVerified = false
    var cash = 500_000_000L
    /** isin to quantity held. */
    val holdings = ConcurrentHashMap<String, Long>()
    /** isin to what the shares held cost, commission included. */
    val costs = ConcurrentHashMap<String, Long>()

    /** A move of cash on the account, as the account statement lists it. */
    class Entry(val date: String, val typeId: Int, val title: String, val description: String, val debit: Long, val credit: Long, val balance: Long)
    val ledger = CopyOnWriteArrayList<Entry>()
    /** Moves [amount] (negative: out of the account) and records it. */
    fun move(amount: Long, typeId: Int, title: String, description: String) = synchronized(this) {
        cash += amount
        ledger.add(Entry(now(), typeId, title, description, maxOf(-amount, 0), maxOf(amount, 0), cash))
    }

    /** A trade of one of the customer's orders; side 1 buys, 2 sells. */
    class Trade(val number: Long, val orderId: Long, val instrument: Instrument, val side: Int, val price: Long, val quantity: Long, val commission: Long, val date: String) {
        val value get() = price * quantity
    }
    val trades = CopyOnWriteArrayList<Trade>()

    /** An order of the customer; [status] as the app's order_status_list_detailed: 3 queued, 5 partly traded, 8 done, 9 deleted, 6 error. */
    class Order(val id: Long, val instrument: Instrument, val side: Int, var price: Long, var quantity: Long, var disclosed: Long,
                var validityType: Int, var validityDate: String?, val bankAccountId: Int?, val created: String) {
        var traded = 0L
        var status = 3
        var errorText: String? = null
        /** The request that last set the order (placed, then each edit). */
        var request = id
        var updated = created
        val remaining get() = quantity - traded
        val live get() = status == 3 || status == 5
    }
    val orders = CopyOnWriteArrayList<Order>()

    /** Books a trade: the shares and the cash move, the instrument's price and day figures follow. */
    fun trade(orderId: Long, i: Instrument, side: Int, price: Long, quantity: Long): Trade = synchronized(this) {
        val commission = Math.round(price * quantity * commissionRate)
        val t = Trade(nextNumber(), orderId, i, side, price, quantity, commission, now())
        val held = holdings[i.isin] ?: 0L
        if (side == 1) {
            holdings[i.isin] = held + quantity
            costs[i.isin] = (costs[i.isin] ?: 0L) + t.value + commission
            move(-(t.value + commission), 1, "خرید", "خرید ${i.name} ($quantity سهم)")
        } else {
            val cost = costs[i.isin] ?: 0L
            holdings[i.isin] = held - quantity
            costs[i.isin] = if (held == 0L) 0L else cost - cost * quantity / held
            move(t.value - commission, 2, "فروش", "فروش ${i.name} ($quantity سهم)")
        }
        i.price = price
        i.high = maxOf(i.high, price); i.low = minOf(i.low, price)
        i.tradedQuantity += quantity; i.tradedValue += t.value; i.tradeCount++
        i.lastTradeTime = t.date
        trades.add(t)
        t
    }

    /** Paths that answer 500 (an outage of that service) while a test holds them here. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Captcha id to the code its image shows; each is used once. */
    val captchas = ConcurrentHashMap<String, String>()
    /** The device id issued with each captcha, to the captcha's id (password recovery names a captcha by it). */
    val captchaDevices = ConcurrentHashMap<String, String>()
    /** Set by a failed sign-in (a wrong captcha or code): sign-ins must carry a captcha until one passes. */
    @Volatile var captchaAsked = false
    /** Two-factor identifier to the code sent; each is used once. */
    val otps = ConcurrentHashMap<String, String>()
    /** Codes "sent" by SMS, newest last, so a test can read what the customer would receive. */
    val sentCodes = mutableListOf<String>()
    /** Tokens issued at sign-in (primary and secondary) that authorized calls must carry. */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Sign-ins that issued tokens: (date, client). */
    val logins = CopyOnWriteArrayList<Pair<String, String>>()
    /** Devices the app registered after sign-in: id to model. */
    val devices = ConcurrentHashMap<String, String>()

    /** A notice the status check reports as critical; null means normal service. */
    var criticalNotice: String? = null
    var latestVersionCode = 3670073
    val commissionRate = 0.003712
    /** Initial public offerings open now (isin to price range), listed as initial bids. */
    val initialBids = mutableListOf<Triple<String, Long, Long>>()

    private val counter = AtomicLong(1000)
    /** A new number for an order, a request or a trade. */
    fun nextNumber() = counter.incrementAndGet()
    /** Now in Tehran, as the server writes dates. */
    fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("Asia/Tehran") }.format(Date())

    fun newCode(digits: Int) = (1..digits).joinToString("") { Random.nextInt(10).toString() }
    fun newId() = UUID.randomUUID().toString()
}

/** [date] ("yyyy-MM-ddTHH:mm:ss") as the app shows dates: the Persian date and the time, "1405/09/23 16:48:23". */
fun persian(date: String): String {
    val (gy, gm, gd) = date.take(10).split("-").map { it.toInt() }
    val gy2 = if (gm > 2) gy + 1 else gy
    // Days counted from the Persian calendar's start, then taken in its 33-year, 4-year and 1-year cycles.
    var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd +
        intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[gm - 1]
    var jy = -1595 + 33 * (days / 12053)
    days %= 12053
    jy += 4 * (days / 1461)
    days %= 1461
    if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365 }
    val (jm, jd) = if (days < 186) 1 + days / 31 to 1 + days % 31 else 7 + (days - 186) / 30 to 1 + (days - 186) % 30
    return String.format(java.util.Locale.US, "%04d/%02d/%02d %s", jy, jm, jd, date.drop(11))
}
