/*
 * Builds an alert dialog of three NumberPicker wheels from the stored Persian start date and the
 * optional bounds, and turns the wheel values back into a valid date on OK. Setters must be called
 * before the dialog is created, since onCreateDialog reads the fields once. In Gregorian mode the
 * wheels convert to and from Gregorian through the calendar's get and set, yet the listener still
 * receives a Persian year, month and day.
 */
package datepicker

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker
import calendar.JalaliCalendar

/**
 * Picks a Persian date with three wheels (year, month 1-12, day) and reports it to the listener;
 * a date outside the minimum or maximum is moved to that bound.
 */
class DatePickerDialog : DialogFragment() {
    fun interface OnDateSetListener {
        fun onDateSet(view: DatePickerDialog, year: Int, month: Int, day: Int)
    }

    private var listener: OnDateSetListener? = null
    private var year = 0
    private var month = 0
    private var day = 0
    private var minDate: JalaliCalendar? = null
    private var maxDate: JalaliCalendar? = null
    private var themeDark = false

    /** The wheels show the Gregorian year, month and day; the date reported is still Persian. */
    var gregorian = false

    fun setOnDateSetListener(listener: OnDateSetListener) {
        this.listener = listener
    }

    fun setMinDate(date: JalaliCalendar) {
        minDate = date
    }

    fun setMaxDate(date: JalaliCalendar) {
        maxDate = date
    }

    /** Starts the wheels at [date] (a null date keeps the start given to newInstance). */
    fun setDate(date: JalaliCalendar?) {
        if (date == null) return
        year = date.getYear()
        month = date.getMonth()
        day = date.getDay()
    }

    fun setThemeDark(dark: Boolean) {
        themeDark = dark
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity
        // The start date as a calendar, needed only to read the Gregorian wheel values.
        val start = JalaliCalendar().apply { setDate(this@DatePickerDialog.year, this@DatePickerDialog.month, this@DatePickerDialog.day) }
        val year = if (gregorian) start.get(java.util.Calendar.YEAR) else year
        val yearOf = { date: JalaliCalendar -> if (gregorian) date.get(java.util.Calendar.YEAR) else date.getYear() }
        // Without bounds the year wheel spans 100 years either side, so a start of 1402 gives 1302
        // to 1502.
        val yearPicker = wheel(context, (minDate?.let(yearOf) ?: year - 100), (maxDate?.let(yearOf) ?: year + 100), year)
        // Calendar.MONTH counts from 0, hence the +1, which onPicked undoes with month - 1.
        val monthPicker = wheel(context, 1, 12, if (gregorian) start.get(java.util.Calendar.MONTH) + 1 else month)
        val dayPicker = wheel(context, 1, 31, if (gregorian) start.get(java.util.Calendar.DAY_OF_MONTH) else day)
        val row = LinearLayout(context).apply {
            gravity = android.view.Gravity.CENTER
            addView(dayPicker)
            addView(monthPicker)
            addView(yearPicker)
        }
        val theme = if (themeDark) android.R.style.Theme_DeviceDefault_Dialog_Alert else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        return AlertDialog.Builder(context, theme)
            .setView(row)
            .setPositiveButton(android.R.string.ok) { _, _ -> onPicked(yearPicker.value, monthPicker.value, dayPicker.value) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun onPicked(year: Int, month: Int, day: Int) {
        // Months 1 to 6 have 31 days and months 7 to 11 have 30. Month 12 has 30 only if its day
        // 30 stays in month 12, otherwise 29. A day 31 picked in month 8 becomes 30.
        val lastDay = if (month <= 6) 31 else if (month < 12 || JalaliCalendar().apply { setDate(year, 12, 30) }.getMonth() == 12) 30 else 29
        val picked = JalaliCalendar().apply {
            // A Gregorian pick is clamped to that month's length, so 31 February 2023 becomes the
            // 28th.
            if (gregorian) set(year, month - 1, minOf(day, java.util.GregorianCalendar(year, month - 1, 1).getActualMaximum(java.util.Calendar.DAY_OF_MONTH)))
            else setDate(year, month, minOf(day, lastDay))
        }
        // An out-of-range pick reports the bound itself.
        val date = when {
            minDate != null && picked.before(minDate) -> minDate!!
            maxDate != null && picked.after(maxDate) -> maxDate!!
            else -> picked
        }
        // With no listener the pick is dropped.
        listener?.onDateSet(this, date.getYear(), date.getMonth(), date.getDay())
    }

    private fun wheel(context: android.content.Context, min: Int, max: Int, value: Int) = NumberPicker(context).apply {
        minValue = min
        // An inverted range collapses to min, and the start value is pulled into range.
        maxValue = maxOf(min, max)
        this.value = value.coerceIn(minValue, maxValue)
    }

    companion object {
        /**
         * The start date is given as Persian fields, and setDate can change it afterwards.
         */
        fun newInstance(listener: OnDateSetListener?, year: Int, month: Int, day: Int) = DatePickerDialog().apply {
            this.listener = listener
            this.year = year
            this.month = month
            this.day = day
        }
    }
}
