/*
 * Builds packed duration values whose lowest bit flags the unit. A value within the nanosecond
 * bound is stored as nanoseconds, and anything larger is converted to milliseconds and clamped.
 * Every path shifts the number left one bit and hands the result to DurationValue.fromRaw.
 */
package app.time

object DurationUtils {

    private const val MAX_NANOS = 4611686018426999999L
    private const val MAX_MILLIS = 4611686018427387903L

    fun durationOf(normalValue: Long, unit: DurationUnit): Long {
        val maxNanos = TimeUnitConverter.convertTimeValue(MAX_NANOS, DurationUnit.NANOSECONDS, unit)
        // maxNanos is the nanosecond bound expressed in the caller's unit, so the range test runs
        // before any conversion to nanoseconds; for example, 5 SECONDS passes and is stored as
        // 5_000_000_000 ns.
        return if (normalValue in -maxNanos..maxNanos) {
            val nanos = TimeUnitConverter.convertTimeValue(normalValue, unit, DurationUnit.NANOSECONDS)
            nanos.rawNanosDuration()
        } else {
            val millis = TimeUnitConverter.convertLong(normalValue, unit, DurationUnit.MILLISECONDS)
            // Out-of-range inputs saturate at ±MAX_MILLIS rather than wrapping.
            millis.coerceIn(-MAX_MILLIS, MAX_MILLIS).rawMillisDuration()
        }
    }

    fun durationOfRawWithFlag(rawValue: Long, isMillis: Int): Long = rawValue.rawDurationWithFlag(isMillis)

    fun durationOfMillis(normalValue: Long): Long = durationOf(
        normalValue,
        DurationUnit.MILLISECONDS
    )

    fun durationOfMillisRaw(millisValue: Long) = millisValue.rawMillisDuration()

    fun millisToNanosValue(millisValue: Long): Long = millisValue.millisToNanos()

    // The lowest bit of the raw value marks a millisecond value, otherwise nanoseconds
    fun Long.rawDurationWithFlag(unitFlag: Int): Long = DurationValue.fromRaw((this shl 1) + unitFlag)

    /**
     * Sets the low bit to mark milliseconds; 3 ms becomes raw 7 before fromRaw, while
     * rawNanosDuration turns 3 ns into raw 6.
     */
    fun Long.rawMillisDuration(): Long = DurationValue.fromRaw((this shl 1) + 1L)

    fun Long.rawNanosDuration(): Long = DurationValue.fromRaw(this shl 1)

    fun Long.millisToNanos(): Long = this * 1000000
}
