/*
 * Holds four per-thread DecimalFormat slots, each empty until a thread sets its own instance.
 */
package app.time

import java.text.DecimalFormat

object ThreadLocalFormatCache {
    const val debugEnabled = false

    val decimalFormatCache = Array<ThreadLocal<DecimalFormat>>(4) { ThreadLocal() }
}
