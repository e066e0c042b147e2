/*
 * Holds one offering's data plus two mutable flags, and derives its time window from the date and
 * time strings. millisOf joins the date part before "T" with a time and parses it in the device's
 * default time zone. A missing time falls back to the start or end of the day, and a parse failure
 * gives null, which makes the window checks false. isAcceptingBids combines the closed flag with
 * expiry.
 */
package app.dto

import androidx.core.os.bundleOf
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * An initial public offering (IPO) the customer can bid on, as the instruments/initial-bids reply
 * gives it and as the reminders store keeps it.
 */
class InitialBid(
    val nscId: String = "",
    val instrumentId: Int = 0,
    val securityId: Long? = null,
    val instrumentName: String = "",
    val marketId: Int = 0,
    val description: String = "",
    val fromDate: String = "",
    val toDate: String = "",
    val fromTime: String? = null,
    val toTime: String? = null,
    val lowerPriceThreshold: Long = 0,
    val upperPriceThreshold: Long = 0,
    val discoveredPrice: Long? = null,
    val minimumOrderQuantity: Long = 0,
    val maximumOrderQuantity: Long = 0,
    val initialReleaseType: Int = 0,
    val isSpecialProfile: Boolean = false,
    val isRegularRelease: Boolean = false,
    val isAlreadyRegistered: Boolean = false
) : SerializableMarker() {
    @JvmField var closed = false
    @JvmField var isOnFirstSession = false
    val isClosed get() = closed
    /**
     * The String hash of nscId: equal ids give equal values, but different ids can collide.
     */
    val nscIdHashCode get() = nscId.hashCode()
    /**
     * A null toTime becomes 23:59, so the close is the last minute of toDate.
     */
    val toMillis: Long? get() = millisOf(toDate, toTime ?: "23:59")
    /**
     * When toMillis is null this is 0 minus now, a large negative number, the same as a
     * long-expired offering.
     */
    val remainingMillis get() = (toMillis ?: 0L) - System.currentTimeMillis()
    /**
     * A null fromTime becomes 00:00; the result is false when the start cannot be parsed.
     */
    val isBeforeFromTime get() = millisOf(fromDate, fromTime ?: "00:00")?.let { System.currentTimeMillis() < it } ?: false
    val isAfterToTime get() = toMillis?.let { System.currentTimeMillis() > it } ?: false
    val isExpired get() = isAfterToTime

    fun setClosed(value: Boolean) { closed = value }
    fun setOnFirstSession(value: Boolean) { isOnFirstSession = value }
    /**
     * True only while not closed and not past the close; an unparseable close never counts as
     * expired.
     */
    fun isAcceptingBids() = !closed && !isExpired
    /**
     * Only nscId goes into the bundle, under the key "isin".
     */
    fun toBundle() = bundleOf("isin" to nscId)

    // Dates come as "yyyy-MM-ddTHH:mm:ss" and times as "HH:mm" (seconds, if any, are ignored).
    private fun millisOf(date: String, time: String): Long? =
        runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("${date.split("T")[0]} $time")?.time }.getOrNull()
}
