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

    fun setOnDateSetListener(listener: OnDateSetListener) {
        this.listener = listener
    }

    fun setMinDate(date: JalaliCalendar) {
        minDate = date
    }

    fun setMaxDate(date: JalaliCalendar) {
        maxDate = date
    }

    fun setThemeDark(dark: Boolean) {
        themeDark = dark
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity
        val yearPicker = wheel(context, (minDate?.getYear() ?: year - 100), (maxDate?.getYear() ?: year + 100), year)
        val monthPicker = wheel(context, 1, 12, month)
        val dayPicker = wheel(context, 1, 31, day)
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
        val lastDay = if (month <= 6) 31 else 30
        val picked = JalaliCalendar().apply { setDate(year, month, minOf(day, lastDay)) }
        val date = when {
            minDate != null && picked.before(minDate) -> minDate!!
            maxDate != null && picked.after(maxDate) -> maxDate!!
            else -> picked
        }
        listener?.onDateSet(this, date.getYear(), date.getMonth(), date.getDay())
    }

    private fun wheel(context: android.content.Context, min: Int, max: Int, value: Int) = NumberPicker(context).apply {
        minValue = min
        maxValue = maxOf(min, max)
        this.value = value.coerceIn(minValue, maxValue)
    }

    companion object {
        fun newInstance(listener: OnDateSetListener?, year: Int, month: Int, day: Int) = DatePickerDialog().apply {
            this.listener = listener
            this.year = year
            this.month = month
            this.day = day
        }
    }
}
