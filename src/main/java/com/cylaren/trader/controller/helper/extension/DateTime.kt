/*
 * Helpers that convert between epoch milliseconds, Calendar, Date, text and JalaliCalendar, mostly
 * by handing the work to DateUtils and applying the Asia/Tehran zone when asked. Text goes through
 * SimpleDateFormat with Locale.US and a default ISO-like pattern. The Tehran flag decides which
 * DateUtils overload or zone is used before formatting.
 */
package com.cylaren.trader.controller.helper.extension

import app.media.DateUtils
import calendar.JalaliCalendar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Works on a clone, so the receiver keeps its own zone. formatCalendar, by contrast, changes its
 * receiver.
 */
fun Calendar.withTehranZone(): Calendar = clone().let { it as Calendar }.apply {
    timeZone = getTehranTimeZone()
}

/**
 * Takes milliseconds and applies no modulo, so the result is total minutes: 3,725,000 ms gives
 * "62", while secondsPart gives "05" for the same input.
 */
fun minutesPart(minute: Long): String = (minute / 60 / 1000).toString().padStart(2, '0')

fun fromMillis(millis: Long): JalaliCalendar = JalaliCalendar().apply { setTimeInMillis(millis) }

fun secondsPart(second: Long): String = (second / 1000 % 60).toString().padStart(2, '0')

fun getTehranTimeZone(): TimeZone = TimeZone.getTimeZone("Asia/Tehran")

fun Long.millisToMinutes(): Int = (this / 1000 / 60).toInt()

fun JalaliCalendar.isToday(): Boolean {
    return DateUtils.isFutureDate(getYear(), getMonth(), getDay())
}

fun Number.minutesToMillis(): Long = toLong() * 60 * 1000

fun Date.nowMillis(): Long = Date().time

fun Number.secondsToMillis() = toLong() * 1000

/**
 * SimpleDateFormat.parse throws ParseException when the text does not match the pattern. Locale.US
 * keeps digits and month names Latin.
 */
fun String.parseDate(pattern: String = "yyyy-MM-dd'T'HH:mm:ss"): Date? {
    val formatter = SimpleDateFormat(pattern, java.util.Locale.US)
    return formatter.parse(this)
}

fun Date.formatDate(pattern: String = "yyyy-MM-dd'T'HH:mm:ss"): String {
    val formatter = SimpleDateFormat(pattern, java.util.Locale.US)
    return formatter.format(this)
}

fun String.convertDateString(shouldReplaceForTehranZone: Boolean = false): String =
    when (shouldReplaceForTehranZone) {
        true  -> DateUtils.formatDateTime(this, getTehranTimeZone())
        else  -> DateUtils.formatDateTime(this)
    }

fun String.formatDateString(shouldReplaceForTehranZone: Boolean = false): String {
    val calendar = DateUtils.parseDateTime(this) ?: return ""
    return calendar.formatCalendar(shouldReplaceForTehranZone)
}

/**
 * When the flag is set, this sets the receiver's own zone, so the caller's Calendar stays in
 * Tehran time afterwards.
 */
fun Calendar.formatCalendar(shouldReplaceForTehranZone: Boolean = false): String {
    if (shouldReplaceForTehranZone) {
        timeZone = getTehranTimeZone()
    }
    return DateUtils.formatTime(this)
}

fun Calendar.toDateString() = DateUtils.formatDate(this)

fun Calendar.toJalaliCalendar(): JalaliCalendar = fromMillis(timeInMillis)

fun String.normalizeDate(): String = DateUtils.toPersianDate(this)

fun Calendar.formatJalaliCalendar(): String = DateUtils.convertToJalali(this).formatJalali()

fun Date.formatIsoDate(): String = formatDate().normalizeDate()

fun JalaliCalendar.formatJalali() = DateUtils.formatPersianDatePadded(this)

fun currentCalendar(): Calendar = Calendar.getInstance()
