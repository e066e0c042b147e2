package app.media

import android.widget.EditText
import util.ViewUtils
import kotlin.math.abs
import kotlin.math.min

/**
 * Utility object for formatting and handling numbers, Persian digits, and related UI actions.
 */
object NumberFormatter {
    /** Array of Persian digits. */
    private val PERSIAN_DIGITS = arrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
    /** Array of Latin digits. */
    private val LATIN_DIGITS = arrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')

    /**
     * Bind number formatting to an EditText to auto-format input with thousands separators.
     *
     * @param editText The EditText to bind formatting to.
     */
    fun bindNumberFormatting(editText: EditText?) {
        if (editText == null)
            return
        ViewUtils.onTextChanged(editText) {
            val originalString = editText.text.toString()
            // Returning when nothing changed stops updateText from re-triggering this listener in
            // a loop.
            if (formatWithSeparators(originalString, false) == originalString)
                return@onTextChanged
            ViewUtils.setInputText(editText, formatWithSeparators(originalString, false))
            // Keeps the cursor at the end, since inserted commas shift positions.
            editText.setSelection(editText.text.length)
        }
    }

    /**
     * Replaces all Latin digits with Persian digits in the given input string.
     *
     * @param a The string to process.
     * @return String with Persian digits.
     */
    fun toPersianDigits(a: String): String {
        var newString: String = a
        for (i in LATIN_DIGITS.indices)
            // replace already substitutes every occurrence, so the loop body runs at most once per
            // digit.
            while (newString.contains(LATIN_DIGITS[i]))
                newString = newString.replace(LATIN_DIGITS[i], PERSIAN_DIGITS[i])
        return newString
    }

    /**
     * Replaces all Persian digits with Latin digits in the given input string.
     *
     * @param a The string to process.
     * @return String with Latin digits.
     */
    fun toLatinDigits(a: String): String {
        var newString = a
        for (i in PERSIAN_DIGITS.indices) {
            while (newString.contains(PERSIAN_DIGITS[i]))
                newString = newString.replace(PERSIAN_DIGITS[i], LATIN_DIGITS[i])
        }
        return newString
    }

    /**
     * Formats a string to have thousands separators and optionally appends the Rial unit.
     *
     * @param string The string to format (should contain only digits).
     * @param unit Whether to append the Rial unit (" ریال").
     * @return Formatted string.
     */
    fun formatWithSeparators(string: String, unit: Boolean): String {
        var _string = string
        //separate by commas
        // Remove leading zeros
        while (_string.length > 1 && _string[0] == '0') {
            _string = _string.removeRange(0, 1).toString()
        }
        if (_string.isEmpty()) {
            if (string.isNotEmpty()) {
                _string = "0"
            }
        }
        // Commas are removed after zero stripping, so "0,123" keeps its leading zero and is
        // formatted as "0,123".
        _string = Regex(",").replace(_string, "")
        var formattedString: String = ""

        var c: Char
        var counter: Int = 0

        for (i in _string.length - 1 downTo 0) {
            c = _string[i]
            // A comma goes before every third digit counted from the right: "1234567" gives
            // "1,234,567".
            if (counter % 3 == 0 && counter != 0)
                formattedString = ",$formattedString"
            formattedString = "$c$formattedString"
            counter++
        }

        if (unit)
            formattedString += " ریال"

        return formattedString
    }

    /**
     * Formats a string with thousands separators and appends the Rial unit.
     *
     * @param string The string to format.
     * @return Formatted string with unit.
     */
    fun formatWithUnit(string: String): String {
        //separate by commas
        return formatWithSeparators(string, true)
    }

    /**
     * Compares two Persian strings based on a custom alphabet order.
     *
     * @param a The first string.
     * @param b The second string.
     * @return Negative, zero, or positive integer according to the comparison.
     */
    fun comparePersian(a: String, b: String): Int {
        val startValue = arrayOf(
            'آ', 'ا', 'ب', 'پ', 'ت', 'ث', 'ج', 'چ',
            'ح', 'خ', 'د', 'ذ', 'ر', 'ز', 'ژ', 'س',
            'ش', 'ص', 'ض', 'ط', 'ظ', 'ع', 'غ', 'ف',
            'ق', 'ک', 'گ', 'ل', 'م', 'ن', 'و', 'ه', 'ی'
        )

        val j = min(a.length, b.length)

        for (i in 0 until j) {
            // Characters outside the alphabet get index -1 and sort before every listed letter;
            // two unlisted characters fall back to Unicode order.
            if (startValue.indexOf(a[i]) < startValue.indexOf(b[i]))
                return -1
            if (startValue.indexOf(a[i]) > startValue.indexOf(b[i]))
                return 1
            if (a[i] != b[i])
                return a[i].compareTo(b[i])
        }
        // When one string is a prefix of the other, the shorter sorts first.
        return a.length.compareTo(b.length)
    }

    /**
     * Formats a Long number with thousands separators.
     *
     * @param _number The number to format.
     * @return Formatted string.
     */
    fun formatLong(_number: Long): String {
        //separate by commas
        val abs = abs(_number)
        if (abs == 0L)
            return "0"

        val res = StringBuilder()
        var number = abs
        while (number != 0L) {
            val r = number % 1000
            res.insert(0, r.toString())
            number /= 1000
            if (number > 0) {
                // Inner groups are zero-padded to three digits: 1005 gives "1,005".
                if (r < 100)
                    res.insert(0, "0")
                if (r < 10)
                    res.insert(0, "0")
                res.insert(0, ",")
            }
        }
        // Long.MIN_VALUE has no positive abs, so that value is not formatted correctly.
        if (_number < 0)
            res.insert(0, '-')
        return res.toString()
    }

    /**
     * Formats a Double number, rounding to two decimal places if it is at most a million.
     *
     * @param _number The number to format.
     * @return Formatted string.
     */
    fun formatDouble(_number: Double): String {
        val abs = abs(_number)
        // Above a million the sign is dropped and B or M units are used; below, only two decimals,
        // for example 1234.567 gives "1234.57".
        if (abs > 1000000) {
            return formatShort(abs.toLong())
        }

        return (Math.round(abs * 100) / 100.0).toString()
    }

    /**
     * Formats a Long number to a short string with B (billion) or M (million) units.
     *
     * @param _number The number to format.
     * @return Short formatted string.
     */
    fun formatShort(_number: Long): String {
        val abs = abs(_number)
        var _long = 1000000000
        var i = 0

        // Checks 1e9 then 1e6 only: 2500000 gives "2.5 M"; values under a million go through
        // formatLong.
        while (_long > 1000) {
            if (abs >= _long)
                return (Math.round((abs / _long.toDouble()) * 100) / 100.0).toString() + ' ' + if (i == 0) "B" else "M"
            _long /= 1000
            i++
        }
        return formatLong(abs)
    }

    /**
     * Parses a string with possible thousands separators into a Long number.
     *
     * @param string The string to parse.
     * @return Parsed Long value, or 0 if invalid.
     */
    fun parseNumber(string: String): Long {
        return try {
            // Any non-numeric input, blank string or overflow returns 0, so 0 and bad input cannot
            // be told apart.
            string.replace(",", "").toLong()
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Formats an Int number with thousands separators.
     *
     * @param _number The number to format.
     * @return Formatted string.
     */
    fun formatInt(_number: Int): String {
        return formatLong(_number.toLong())
    }

    /**
     * Formats an Int number to a short string with B (billion) or M (million) units.
     *
     * @param _number The number to format.
     * @return Short formatted string.
     */
    fun formatIntShort(_number: Int): String {
        return formatShort(_number.toLong())
    }
}
