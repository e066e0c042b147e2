/*
 * A compound view that lets the user pick a date range with four tag buttons, storing it in
 * fromDate and toDate and reporting it through onDateChanged. Tags 0 to 2 get fixed ranges counted
 * from now in applyTagSelection. Tag 3 opens a dialog where the ends are set with pickers, a
 * single-day button or day-shift buttons, and the range is stored only when the select button
 * accepts it. selectedTag records the active tag and drives both deselection and getTagTitle.
 * updateOtherButtonText reads fromDate and toDate with !!, so both must be set before it is
 * called, as the select handler and resetToDefault do.
 */
package com.cylaren.trader.controller.helper

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast

import com.cylaren.asatrader.R

import shared.common.util.ActivityTracker
import shared.common.util.DateUtils

import datetime.core.calendar.util.LocalCalendar

import java.util.Calendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.dialog_transactions_other.view.*
import kotlinx.android.synthetic.main.layout_date_tag_view.view.*

import ui.common.view.util.UIUtils

class DateTagView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0) {

    /**
     * Both ends stay null until a tag or the dialog sets them, and they become null again when a
     * tag is deselected.
     */
    var fromDate: Calendar? = null
    var toDate: Calendar? = null
    var onDateChanged: ((Calendar?, Calendar?) -> Unit)? = null
    var canDeselectTag: Boolean = true
    /**
     * -1 means no tag is active; 0 to 3 are the positions of the buttons in applyTagSelection's
     * list.
     */
    private var selectedTag: Int = -1

    init {
        addView(UIUtils.inflateReturn(this, R.layout.layout_date_tag_view))

        todayButton.setOnClickListener {
            applyTagSelection(0)
        }

        tomorrowButton.setOnClickListener {
            applyTagSelection(1)
        }

        last7DaysButton.setOnClickListener {
            applyTagSelection(2)
        }

        otherButton.setOnClickListener {
            applyTagSelection(3)
            showOtherDialog()
        }

    }

    private fun showOtherDialog() {
        // With no current activity no dialog appears, but applyTagSelection has already marked tag
        // 3 active.
        ActivityTracker.currentActivity?.also { activity ->
            // 1 stands for a single day, -1 for a free range
            var period = -1
            var selectedToDate: LocalCalendar? = null
            var selectedFromDate: LocalCalendar? = null

            val dialogView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.dialog_transactions_other, null)

            Dialog(activity).apply {
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(dialogView)
                show()

                dialogView.toTextView.hint = DateUtils.label(DateUtils.today())
                // These are only hints: the selected dates stay null, so pressing select without
                // choosing shows the "date should be determined" toast.
                dialogView.fromTextView.hint = DateUtils.label(addDays(DateUtils.today(), -7))

                // Sets both ends to two separate calendars for now and sets period to 1, which
                // later makes updateOtherButtonText show the single-day label.
                dialogView.periodTextView.setOnClickListener {
                    period = 1
                    dialogView.periodTextView.setBackgroundResource(R.drawable.shape_tag_active)

                    val dayTo = LocalCalendar().apply { timeZone = TimeZone.getDefault() }
                    val dayFrom = LocalCalendar().apply { timeZone = TimeZone.getDefault() }
                    selectedToDate = dayTo
                    selectedFromDate = dayFrom
                    dialogView.toTextView.text = DateUtils.label(dayTo)
                    dialogView.fromTextView.text = DateUtils.label(dayFrom)
                }

                // Any pick from a date picker turns the range back into a free range and shows the
                // period button as inactive.
                val clearPeriod = {
                    period = -1
                    dialogView.periodTextView.setBackgroundResource(R.drawable.shape_tag_inactive)
                }

                // A to-date earlier than the from-date only raises a warning here and is still
                // kept; the select button checks the order again.
                dialogView.toTextView.setOnClickListener {
                    dialogView.toTextView.setPersianCalendar(
                        onDateSelected = { date ->
                            selectedToDate = date
                            clearPeriod()

                            dialogView.toTextView.text = DateUtils.label(date)

                            val from = selectedFromDate
                            if (from != null && from.after(date))
                                dialogView.context.toast(dialogView.context.getString(R.string.to_date_cant_be_after_from_date), Toast.LENGTH_LONG)
                        }
                    )
                }

                dialogView.fromTextView.setOnClickListener {
                    dialogView.fromTextView.setPersianCalendar(
                        onDateSelected = { date ->
                            selectedFromDate = date
                            clearPeriod()

                            dialogView.fromTextView.text = DateUtils.label(date)
                        }
                    )
                }

                // Shifts both ends by step days in place. A null end is set to now instead of
                // being shifted, so with only the from-date set, increase moves it one day later
                // and sets the to-date to now.
                val shiftDates: (Int) -> Unit = { step ->
                    val shiftedTo = addDays(selectedToDate, step)
                    val shiftedFrom = addDays(selectedFromDate, step)
                    selectedToDate = shiftedTo
                    selectedFromDate = shiftedFrom

                    dialogView.toTextView.text = DateUtils.label(shiftedTo)
                    dialogView.fromTextView.text = DateUtils.label(shiftedFrom)
                }

                dialogView.increaseButton.setOnClickListener {
                    shiftDates(1)
                }

                dialogView.decreaseButton.setOnClickListener {
                    shiftDates(-1)
                }

                // Gives three outcomes: a wrong order shows a toast and keeps the dialog open, two
                // set ends are stored and reported before the dialog closes, and a missing end
                // shows a toast.
                dialogView.selectButton.setOnClickListener {
                    val from = selectedFromDate
                    val to = selectedToDate
                    if (from != null && to != null && from.after(to))
                        context.toast(context.getString(R.string.to_date_cant_be_after_from_date), Toast.LENGTH_LONG)
                    else if (from != null && to != null) {
                        fromDate = from
                        toDate = to
                        updateOtherButtonText(period)
                        onDateChanged?.invoke(fromDate, toDate)
                        dismiss()
                    } else
                        context.toast(context.getString(R.string.date_should_be_determined), Toast.LENGTH_LONG)
                }
            }

        }
    }

    // Moves the calendar by whole days; without a calendar a new one for now is returned
    private fun addDays(calendar: LocalCalendar?, days: Int): LocalCalendar {
        if (calendar == null) {
            val today = LocalCalendar()
            today.timeZone = TimeZone.getDefault()
            return today
        }
        // Shifts by days × 86,400,000 ms, so -7 gives -604,800,000. The passed calendar itself is
        // changed and returned.
        calendar.timeInMillis = calendar.timeInMillis + days * 24 * 60 * 60 * 1000
        return calendar
    }

    // Moves the calendar by 30-day steps; without a calendar a new one for now is returned
    private fun addThirtyDays(calendar: LocalCalendar?, count: Int): LocalCalendar {
        if (calendar == null) {
            val today = LocalCalendar()
            today.timeZone = TimeZone.getDefault()
            return today
        }
        // Calendar.add rolls over month and year edges, so a count of -1 moves back 30 calendar
        // days.
        calendar.add(Calendar.DAY_OF_YEAR, count * 30)
        return calendar
    }

    private fun applyTagSelection(tagIndex: Int) {
        // The list order must match the tag indices 0 to 3.
        val buttons = arrayListOf(todayButton, tomorrowButton, last7DaysButton, otherButton)
        buttons.forEach { view ->
            view.setBackgroundResource(R.drawable.shape_tag_inactive)
        }

        // Tapping the active tag again clears the range, except for tag 3, which always reopens
        // its dialog. onDateChanged is sent with the cleared range on deselect, and the tag buttons
        // are already reset to inactive.
        if (canDeselectTag && tagIndex == selectedTag && tagIndex != 3) {
            selectedTag = -1
            fromDate = null
            toDate = null
            onDateChanged?.invoke(fromDate, toDate)
            return
        }

        // A tagIndex outside 0..3 throws at this list lookup.
        buttons[tagIndex].setBackgroundResource(R.drawable.shape_tag_active)
        // The other-tag button goes back to its default label, while tag 3 keeps the range text it
        // shows.
        if (tagIndex != 3) otherButton.setText(R.string.optional)

        // Tags 0 to 2 store the dates and then call onDateChanged. Tag 3 reports through its
        // dialog selection and resetToDefault.
        when (tagIndex) {
            0 -> {
                val todayCal = LocalCalendar()
                todayCal.timeZone = TimeZone.getDefault()
                toDate = todayCal
                val todayCal2 = LocalCalendar()
                todayCal2.timeZone = TimeZone.getDefault()
                fromDate = todayCal2
            }
            // Both ends are set to exactly one day before now.
            1 -> {
                val yesterdayCal = LocalCalendar()
                yesterdayCal.timeZone = TimeZone.getDefault()
                toDate = addDays(yesterdayCal, -1)
                val yesterdayCal2 = LocalCalendar()
                yesterdayCal2.timeZone = TimeZone.getDefault()
                fromDate = addDays(yesterdayCal2, -1)
            }
            // The range runs from seven days before now up to now.
            2 -> {
                val thisWeekCal = LocalCalendar()
                thisWeekCal.timeZone = TimeZone.getDefault()
                toDate = addDays(thisWeekCal, 0)
                val nextWeekCal = LocalCalendar()
                nextWeekCal.timeZone = TimeZone.getDefault()
                fromDate = addDays(nextWeekCal, -7)
            }
        }
        // Tag 3 counts as selected before the dialog stores anything, so tapping it again never
        // deselects and getTagTitle returns "more".
        selectedTag = tagIndex
        if (tagIndex != 3) onDateChanged?.invoke(fromDate, toDate)
    }

    /**
     * Maps the active tag to a fixed key; -1 or any other value gives "none".
     */
    fun getTagTitle(): String {
        return when (selectedTag) {
            0 -> "today"
            1 -> "yesterday"
            2 -> "previous_week"
            3 -> "more"
            else -> "none"
        }
    }

    /**
     * Acts like a tap, so passing the tag that is already active can clear the range when
     * canDeselectTag is true.
     */
    fun setSelectedTag(tagIndex: Int) {
        applyTagSelection(tagIndex)
    }

    /**
     * Sets the default range from 30 days before now to now and marks tag 3. The callback fires
     * here because applyTagSelection skips it for tag 3.
     */
    fun resetToDefault() {
        fromDate = addThirtyDays(LocalCalendar().apply {
            timeZone = TimeZone.getDefault()
        }, -1)
        toDate = LocalCalendar().apply {
            timeZone = TimeZone.getDefault()
        }
        setSelectedTag(3)
        updateOtherButtonText(3)
        onDateChanged?.invoke(fromDate, toDate)
    }

    /**
     * A value of 1 shows the day string with the from-date. Any other value shows the from and to
     * strings with both dates, which must then be non-null.
     */
    fun updateOtherButtonText(tagIndex: Int) {
        otherButton.text = if (tagIndex == 1) {
            val day = context.getString(R.string.day)
            "$day ${UIUtils.longLabel(fromDate!!)}"
        } else {
            "${context.getString(R.string.from)} ${UIUtils.longLabel(fromDate!!)} ${context.getString(R.string.to)} ${UIUtils.longLabel(toDate!!)}"
        }
    }

}
