/*
 * Converts time amounts between DurationUnit values by delegating to each unit's
 * java.util.concurrent.TimeUnit.
 */
package app.time

object TimeUnitConverter {

    fun convertTimeValue(sourceValue: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
        // TimeUnit.convert truncates toward zero and saturates at the Long bounds.
        return targetUnit.timeUnit.convert(sourceValue, sourceUnit.timeUnit)
    }

    fun convertLong(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
        return targetUnit.timeUnit.convert(value, sourceUnit.timeUnit)
    }

    fun convertDouble(value: Double, sourceUnit: DurationUnit, targetUnit: DurationUnit): Double {
        // dstToSrc is how many target units fit in one source unit. Zero means the target is
        // coarser, so the value is divided instead: for 1500 ms to seconds, dstToSrc is 0 and the
        // result is 1500 / 1000 = 1.5.
        val dstToSrc = targetUnit.timeUnit.convert(1, sourceUnit.timeUnit)
        return if (dstToSrc > 0) value * dstToSrc
        else value / sourceUnit.timeUnit.convert(1, targetUnit.timeUnit).toDouble()
    }
}
