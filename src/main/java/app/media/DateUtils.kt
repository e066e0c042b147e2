package app.media

import calendar.JalaliCalendar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Dates as the app shows and sends them: Persian (Jalali) dates on screen, Gregorian
 * "yyyy-MM-dd'T'HH:mm:ss" strings from the server.
 */
object DateUtils {
    private val parsePatterns = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd")

    fun currentMillis(): Long = System.currentTimeMillis()

    fun nowCalendar(): Calendar = Calendar.getInstance()

    fun calendarFromMillis(millis: Long): Calendar = Calendar.getInstance().apply { timeInMillis = millis }

    fun newPersianCalendar(): JalaliCalendar = JalaliCalendar()

    fun convertToJalali(calendar: Calendar): JalaliCalendar =
        JalaliCalendar().apply { timeZone = calendar.timeZone; setTimeInMillis(calendar.timeInMillis) }

    /** "1402/01/05" */
    fun formatPersianDatePadded(date: JalaliCalendar): String =
        String.format(Locale.US, "%04d/%02d/%02d", date.getYear(), date.getMonth(), date.getDay())

    /** "1402/1/5" */
    fun formatShortPersianDate(date: JalaliCalendar): String = "${date.getYear()}/${date.getMonth()}/${date.getDay()}"

    /** Gregorian "yyyy-MM-dd", as the server takes dates. */
    fun formatDate(calendar: Calendar): String = format("yyyy-MM-dd", calendar)

    fun formatTime(calendar: Calendar): String = format("HH:mm:ss", calendar)

    fun formatHourMinute(calendar: Calendar): String = format("HH:mm", calendar)

    /** Today's name for the day's log file, "yyyy-MM-dd". */
    fun formatToday(): String = formatDate(nowCalendar())

    fun formatTimestamp(): String = format("yyyy-MM-dd HH:mm:ss.SSS", nowCalendar())

    /** Reads a server date or date and time; null when it is none of the known forms. */
    fun parseDateTime(text: String?): Calendar? {
        if (text.isNullOrBlank()) return null
        val trimmed = text.trim().substringBefore('.')
        for (pattern in parsePatterns) {
            try {
                val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                val date = format.parse(trimmed) ?: continue
                return Calendar.getInstance().apply { time = date }
            } catch (e: Exception) {
            }
        }
        return null
    }

    fun parseDate(text: String?): Calendar? = parseDateTime(text)

    /** A server date as a Persian one, "1402/01/05"; any time of day follows as "HH:mm:ss". */
    fun toPersianDate(text: String?): String {
        val calendar = parseDateTime(text) ?: return text ?: ""
        val date = formatPersianDatePadded(convertToJalali(calendar))
        val hasTime = text!!.trim().length > 10
        return if (hasTime) "$date ${formatTime(calendar)}" else date
    }

    /** A server date and time as "1402/01/05 10:20:30" in the given zone; "" when unreadable. */
    fun formatDateTime(text: String?, zone: TimeZone = TimeZone.getDefault()): String {
        val calendar = parseDateTime(text) ?: return ""
        calendar.timeZone = zone
        return formatPersianDatePadded(convertToJalali(calendar)) + " " + formatTime(calendar)
    }

    /** True when the Persian date is today or later. */
    fun isFutureDate(year: Int, month: Int, day: Int): Boolean {
        val today = newPersianCalendar()
        return year * 10000 + month * 100 + day >= today.getYear() * 10000 + today.getMonth() * 100 + today.getDay()
    }

    private fun format(pattern: String, calendar: Calendar): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = calendar.timeZone }.format(calendar.time)
}
