package calendar

import java.util.GregorianCalendar

/**
 * A Gregorian calendar that also reads and sets its day in the Persian (Jalali) calendar. Persian
 * months run 1 to 12; the first six have 31 days, the next five 30, and Esfand 29 or 30.
 */
open class JalaliCalendar : GregorianCalendar() {

    /**
     * Each getter runs the full conversion again; read a whole date with toJalali once instead of
     * three calls.
     */
    fun getYear(): Int = persian()[0]

    /**
     * Persian month 1 to 12, unlike Calendar's MONTH, which runs 0 to 11.
     */
    fun getMonth(): Int = persian()[1]

    fun getDay(): Int = persian()[2]

    /** Moves to the given Persian date, keeping the time of day. */
    fun setDate(year: Int, month: Int, day: Int) {
        // toGregorian gives month 1 to 12 and Calendar counts from 0, hence the minus one. Hour
        // and minute fields are left as they were.
        val g = toGregorian(year, month, day)
        set(g[0], g[1] - 1, g[2])
    }

    /**
     * Calendar's MONTH is 0-based; toJalali takes 1 to 12.
     */
    private fun persian(): IntArray = toJalali(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH))

    companion object {
        /** Gregorian year, month (1-12) and day to the Persian ones. */
        fun toJalali(gy: Int, gm: Int, gd: Int): IntArray {
            // Days before each Gregorian month in a common year. A leap day is added through gy2,
            // not here.
            val monthDays = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
            // From March on, this year's 29 February lies behind the date, so the leap terms count
            // one year further.
            val gy2 = if (gm > 2) gy + 1 else gy
            var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthDays[gm - 1]
            // 12053 = 33 * 365 + 8, the days of a 33-year cycle with 8 leap years.
            var jy = -1595 + 33 * (days / 12053)
            days %= 12053
            // 1461 = 4 * 365 + 1, a four-year block with one leap year.
            jy += 4 * (days / 1461)
            days %= 1461
            // The first year of a block spans days 0 to 365. Later years take 365 each after
            // removing that extra day.
            if (days > 365) {
                jy += (days - 1) / 365
                days = (days - 1) % 365
            }
            // days is 0-based within the year. The first 186 = 6 * 31 days are the 31-day months.
            // Example: days 30 gives month 1 day 31; days 186 gives month 7 day 1.
            return if (days < 186) intArrayOf(jy, 1 + days / 31, 1 + days % 31)
            else intArrayOf(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
        }

        /** Persian year, month (1-12) and day to the Gregorian ones. */
        fun toGregorian(jy: Int, jm: Int, jd: Int): IntArray {
            val y = jy + 1595
            var days = -355668 + 365 * y + y / 33 * 8 + (y % 33 + 3) / 4 + jd +
                if (jm < 7) (jm - 1) * 31 else (jm - 7) * 30 + 186
            // 146097 days make 400 Gregorian years.
            var gy = 400 * (days / 146097)
            days %= 146097
            // Only the first century of the 400 has 36525 days. The decrement lines up the others
            // at 36524.
            if (days > 36524) {
                days--
                gy += 100 * (days / 36524)
                days %= 36524
                // A century after the first opens with a common year. The day added lets the
                // four-year step below treat it like a block.
                if (days >= 365) days++
            }
            gy += 4 * (days / 1461)
            days %= 1461
            if (days > 365) {
                gy += (days - 1) / 365
                days = (days - 1) % 365
            }
            var gd = days + 1
            val leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0
            val monthLengths = intArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
            var gm = 0
            // Subtracts whole months; gm ends 0-based, hence the plus one on return.
            while (gm < 12 && gd > monthLengths[gm]) gd -= monthLengths[gm++]
            return intArrayOf(gy, gm + 1, gd)
        }
    }
}
