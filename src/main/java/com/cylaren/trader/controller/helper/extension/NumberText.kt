/*
 * Parses numeric text into Long, formats numbers with grouping, signs and B/M abbreviations,
 * converts digits through NumberFormatter and builds styled link spans. Parsing strips commas
 * first and falls back to 0 on bad input. Formatting takes the sign from signPrefix and formats
 * the absolute value, so a negative number does not get two minus signs. The HTML helper parses
 * markup, can swap link spans, colors all the text and runs Linkify before putting the parsed
 * links back.
 */
package com.cylaren.trader.controller.helper.extension

import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import app.media.ActivityProvider
import app.media.NumberFormatter
import com.cylaren.asatrader.R
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

// Numeric math, text assembly, and Persian/digit formatting.

fun Number.abs(): Number = when (this) {
    is Int -> abs(this)
    is Float -> abs(this)
    is Long -> abs(this)
    is Double -> abs(this)
    else -> abs(toLong())
}

/**
 * Draws the span in the paint's link color with an underline. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
 * typed at either edge out of the clickable range.
 */
fun Spannable.setClickableSpan(start: Int, end: Int, onClick: (View) -> Unit) {
    setSpan(object : ClickableSpan() {
        override fun updateDrawState(textPaint: TextPaint) {
            textPaint.color = textPaint.linkColor
            textPaint.isUnderlineText = true
        }

        override fun onClick(view: View) = onClick.invoke(view)
    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun Editable.parseEditableLong(): Long = parseLongValue(toString())

/**
 * Null, empty or non-numeric text, or a value outside the Long range, yields 0 rather than an
 * error.
 */
fun parseLongValue(text: String?): Long {
    val normalized = text?.stripCommas()?.toLongOrNull()
    return normalized ?: 0L
}

fun CharSequence?.parseAmount(): Long = toString().parseAmount()

// An "M" suffix expands the value to millions; a fractional part is folded in as fraction * 10000 + integer part.
fun String?.parseAmount(): Long = try {
    // Any failure is caught and returns 0, including a null receiver hitting !! or a non-numeric
    // part. Example: "1.5M" becomes "1000000.5", then 5 * 10000 + 1000000 = 1050000.
    var raw: String = this!!.stripCommas()
    if (contains("M")) {
        val intPart = raw.substringBefore("M").trim()
        val dotPart = if (intPart.contains(".")) "." + intPart.substringAfter(".") else ""
        raw = intPart.substringBefore(".") + "000000" + dotPart
    }
    if (contains(".")) {
        val rawInt = raw.substringAfter(".").toLong() * 10000
        raw = (rawInt + raw.substringBefore(".").toLong()).toString()
    }
    raw.toLong()
} catch (e: Exception) {
    0L
}

/**
 * Zero and NaN both end with an empty prefix, since NaN matches neither comparison.
 */
fun Number?.signPrefix(): String {
    if (this == null) return ""
    val n = toDouble()
    return when {
        n < 0   -> "-"
        n > 0  -> "+"
        n == 0.0 -> ""
        else    -> ""
    }
}

fun String.htmlToLinkedText(
    linkMask: Int,
    colorAttr: Int = R.color.pageText,
    keepUnderline: Boolean = true,
): Spannable {
    val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }

    val spannable = SpannableString(spanned)

    // Each URLSpan is replaced by a URLSpanWithoutUnderline with the same url and range.
    if (keepUnderline.not()) {
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach {
            val spanStart = spannable.getSpanStart(it)
            val spanEnd = spannable.getSpanEnd(it)
            spannable.removeSpan(it)
            spannable.setSpan(URLSpanWithoutUnderline(it.url), spanStart, spanEnd, 0)
        }
    }

    val spannableBuilder = SpannableStringBuilder(spannable).apply {
        val color = ActivityProvider.getColor2(colorAttr)
        setSpan(ForegroundColorSpan(color), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // With a nonzero mask, Linkify.addLinks removes the URLSpans already in the text, which is
        // why the parsed spans are reattached below.
        Linkify.addLinks(this, linkMask)
    }

    val spans = when (keepUnderline) {
        true -> spannable.getSpans(0, spannable.length, URLSpan::class.java)
        else -> spannable.getSpans(0, spannable.length, URLSpanWithoutUnderline::class.java)
    }

    // Setting each span object from spannable again at its original range restores the HTML links
    // next to those Linkify added.
    spans.forEach {
        spannableBuilder.setSpan(it, spannable.getSpanStart(it), spannable.getSpanEnd(it), 0)
    }

    return spannableBuilder
}

fun InputStream.readText(): String = bufferedReader().readText()

fun String.collapseWhitespace(): String = replace(Regex("\\s+"), " ")

fun Editable.removeWhitespace(): String = replace(Regex("\\s"), "")

/**
 * Tries billions, then millions, and below a million falls back to grouped formatLong. Example:
 * 2,500,000 is below 1e9; at 1e6, floor(2.5) = 2 and the three digits after the leading "2" are
 * "500", giving "2.500 M".
 */
fun Long.formatAbbreviated(withSign: Boolean = false): String {
    var currency = 1_000_000_000
    var count = 0
    val sign = if (withSign) signPrefix() else ""
    val absNum = abs(this)

    while (currency > 1_000) {
        if (absNum >= currency) {
            val thousands = floor(absNum / currency.toDouble()).toLong()
            val n = thousands.toString().length
            val num = absNum.toString().substring(n, min(absNum.toString().length, n + 3))
            return sign + thousands.formatLong() + "." + num + " ${if (count == 0) "B" else "M"}"
        }
        currency /= 1_000
        count += 1
    }

    return formatLong(withSign)
}

fun formatNumber(number: Number?, withSign: Boolean = false): String {
    val sign = if (withSign) number.signPrefix() else ""
    val text = number?.let {
        // Only Double keeps a fraction. Float, Int and the rest go through toLong, so 2.7f is
        // formatted as 2.
        if (it is Double) NumberFormatter.formatDouble(abs(it.toDouble()))
        else NumberFormatter.formatShort(abs(it.toLong()))
    }
    return sign + text
}

/**
 * With the flag, -5 gives "-5" and 5 gives "+5". Without it, both give "5".
 */
fun Number.formatSigned(withSign: Boolean): String = when (withSign) {
    true -> signPrefix() + abs()
    else -> abs().toString()
}

/**
 * Uses two decimals with US grouping: -1234.5 with the sign gives "-1,234.50", without it
 * "1,234.50".
 */
fun Double?.formatDouble(withSign: Boolean = false) = when (this) {
    null -> ""
    else -> (if (withSign) signPrefix() else "") + "%,.2f".format(java.util.Locale.US, abs(this))
}

fun Float?.formatFloat(withSign: Boolean = false) = this?.toDouble().formatDouble(withSign)

fun Int?.formatInteger(withSign: Boolean) = this?.toLong().formatLong(withSign)

fun Long?.formatLong(withSign: Boolean = false) = when (this) {
    null -> ""
    else -> (if (withSign) signPrefix() else "") + "%,d".format(java.util.Locale.US, abs(this))
}

fun Editable.stripCommas(): String = toString().stripCommas()

fun String.stripCommas(): String = replace(",", "")

fun String?.wrap(start: String, end: String) = this?.let { "$start$this$end" }

/**
 * When named is false, the receiver is returned unchanged, including null.
 */
fun String?.wrapIf(named: Boolean, start: String, end: String) = if (named) this.wrap(start, end) else this

fun Number.localizeNumber(): String = toString().toLocalDigits()

fun String.toLocalDigits() = NumberFormatter.toPersianDigits(this)

fun Editable.toEnglishDigits(): String = toString().toEnglishDigits()

fun String.toEnglishDigits() = NumberFormatter.toLatinDigits(this)

fun String?.appendPercent(): String? = this?.let { "$it%" }
