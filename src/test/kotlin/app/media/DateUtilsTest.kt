/*
 * Checks DateUtils' conversions between the server's Gregorian strings and Persian dates. It
 * covers date-only and date-time text, an unreadable string passed through, a conversion into
 * Tehran time, and a Persian date set on a JalaliCalendar.
 */
package app.media

import calendar.JalaliCalendar
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.TimeZone

class DateUtilsTest {
    @Test
    fun serverDatesShowAsPersianDates() {
        // Nowruz 1402 fell on 21 March 2023; 1403 was a leap year (Esfand 30 = 20 March 2025).
        assertEquals("1402/01/01", DateUtils.toPersianDate("2023-03-21"))
        assertEquals("1403/12/30 09:15:00", DateUtils.toPersianDate("2025-03-20T09:15:00"))
        assertEquals("1379/10/11", DateUtils.toPersianDate("2000/12/31"))
        // Text that no pattern parses comes back as it was.
        assertEquals("not a date", DateUtils.toPersianDate("not a date"))
    }

    @Test
    fun aTimeShownInTehranOnADeviceInAnotherZoneKeepsItsDay() {
        val device = TimeZone.getDefault()
        // The default zone is forced to UTC so the text is read as UTC, and it is restored in
        // finally for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // 22:00 UTC on 22 September 2023 is 01:30 on the 23rd in Tehran, Mehr 1st 1402.
            assertEquals("1402/07/01 01:30:00", DateUtils.formatDateTime("2023-09-22T22:00:00", TimeZone.getTimeZone("Asia/Tehran")))
        } finally {
            TimeZone.setDefault(device)
        }
    }

    @Test
    fun aPickedPersianDateIsTheSameGregorianDay() {
        val date = JalaliCalendar().apply { setDate(1402, 7, 1) }
        assertEquals("2023-09-23", DateUtils.formatDate(date))
        assertEquals("1402/07/01", DateUtils.formatPersianDatePadded(date))
    }
}
