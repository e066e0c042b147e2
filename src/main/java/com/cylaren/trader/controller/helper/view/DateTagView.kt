/*
 * A FrameLayout with four tag buttons that holds a nullable from/to Calendar range and reports it
 * to one listener. Tags 0 to 2 set fixed ranges relative to now through applyTag. Tag 3 opens a
 * dialog in which a period type and dates are chosen, stepped and confirmed. On confirm the range
 * is stored, the button label is rebuilt and tag 3 is applied. selectedTag and the two dates are
 * shared by every path, and setSelectedTag is the only public path that leaves the listener
 * uncalled.
 */
package com.cylaren.trader.controller.helper.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import activity.BaseActivity
import calendar.JalaliCalendar as PersianCalendar
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatJalali
import com.cylaren.trader.controller.helper.extension.formatJalaliCalendar
import com.cylaren.trader.controller.helper.extension.inflateLayout
import com.cylaren.trader.controller.helper.extension.showGregorianDatePicker
import com.cylaren.trader.controller.helper.extension.showDatePicker as showPersianDatePicker
import app.media.ActivityProvider
import app.media.DateUtils
import app.media.DialogHelper
import java.util.Calendar
import kotlinx.android.synthetic.main.dialog_transactions_other.view.*
import kotlinx.android.synthetic.main.layout_date_tag_view.view.*
import util.ViewUtils

class DateTagView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Both bounds are null when no tag is active. Tags 0 to 2 replace them with new calendars,
     * while the dialog hands over its own calendar objects.
     */
    var fromDate: Calendar? = null
    var toDate: Calendar? = null
    var canDeselectTag: Boolean = true
    /**
     * -1 means no tag. Values 0 to 3 index the button list in applyTag and pick the key in
     * tagTitle.
     */
    private var selectedTag = -1
    private var changeListener: ((fromDate: Calendar?, toDate: Calendar?) -> Unit)? = null
    /**
     * Chooses the Persian picker when true and the Gregorian picker otherwise. It is set only
     * together with the listener.
     */
    private var useDatePicker: Boolean = false

    init {
        addView(inflateLayout(R.layout.layout_date_tag_view))
        setupClickListeners()
    }

    val tagTitle: String
        get() = when (selectedTag) {
            0 -> "today"
            1 -> "yesterday"
            2 -> "previous_week"
            3 -> "more"
            else -> "none"
        }

    private fun setupClickListeners() {
        todayButton.setOnClickListener {
            applyTag(0)
            changeListener?.invoke(fromDate, toDate)
        }
        // Tag 1 sets both bounds one day back, so the range is a single day.
        tomorrowButton.setOnClickListener {
            applyTag(1)
            changeListener?.invoke(fromDate, toDate)
        }
        last7DaysButton.setOnClickListener {
            applyTag(2)
            changeListener?.invoke(fromDate, toDate)
        }
        otherButton.setOnClickListener { showOtherDialog() }
    }

    /**
     * Resetting selectedTag to -1 first stops applyTag from taking 0 as a repeat tap and clearing
     * the range, so the today range is always set.
     */
    fun selectTodayTag() {
        selectedTag = -1
        setSelectedTag(0)
        changeListener?.invoke(fromDate, toDate)
    }

    /**
     * The range runs from 30 days back to now, since addMonths counts 30 days per month.
     * applyTag(3) keeps these dates, because tag 3 has no date case and is never deselected. Type
     * 3 makes updateOtherLabel take the from–to branch.
     */
    fun selectPreviousMonth() {
        fromDate = addMonths(DateUtils.newPersianCalendar(), -1)
        toDate = DateUtils.newPersianCalendar()
        setSelectedTag(3)
        updateOtherLabel(3)
        changeListener?.invoke(fromDate, toDate)
    }

    fun setOnDateChangeListener(useDatePicker: Boolean = false, listener: ((Calendar?, Calendar?) -> Unit)?) {
        this.changeListener = listener
        this.useDatePicker = useDatePicker
    }

    fun setSelectedTag(tag: Int) {
        applyTag(tag)
    }

    private fun applyTag(id: Int) {
        val buttons =
            listOf(todayButton, tomorrowButton, last7DaysButton, otherButton)
        // Every button is reset first, so at most one is marked active afterwards.
        buttons.forEach { it.setBackgroundResource(R.drawable.shape_tag_inactive) }

        // A second tap on the active tag 0, 1 or 2 clears the range when canDeselectTag allows it,
        // and no button is left active. Tag 3 is excluded so that a new dialog pick always
        // applies.
        if (canDeselectTag && id == selectedTag && id != 3) {
            toDate = null
            fromDate = null
            selectedTag = -1
            return
        }

        // id is used as a list index, so a value outside 0 to 3 throws here.
        buttons[id].setBackgroundResource(R.drawable.shape_tag_active)
        if (id != 3) otherButton.setText(R.string.optional)

        // id 3 matches no case, so any dates the caller set before applyTag are kept.
        when (id) {
            0 -> {
                fromDate = DateUtils.newPersianCalendar()
                toDate = DateUtils.newPersianCalendar()
            }

            1 -> {
                fromDate = addDays(DateUtils.newPersianCalendar(), -1)
                toDate = addDays(DateUtils.newPersianCalendar(), -1)
            }

            2 -> {
                // The range covers seven days back through now; with today on the 10th, from falls
                // on the 3rd.
                toDate = addDays(DateUtils.newPersianCalendar(), 0)
                fromDate = addDays(DateUtils.newPersianCalendar(), -7)
            }
        }

        selectedTag = id
    }

    private fun showOtherDialog() {
        val activity = ActivityProvider.activity ?: return

        // The dialog keeps its own type and bounds until select is pressed. type stays -1 until a
        // period is chosen or a date is picked.
        var type = -1
        var to: PersianCalendar? = null
        var from: PersianCalendar? = null

        // Picking a date by hand resets the period to the first option
        fun resetToDay(view: View, to: PersianCalendar?, it: PersianCalendar, fromTextView: TextView) {
            // The picked year, month and day are copied into the calendar passed in, so the
            // dialog's to or from is changed in place. The text view is updated only when a
            // calendar was passed.
            type = 0
            view.periodTextView.text = ActivityProvider.getStringArray2(R.array.period_types)[type]
            to?.setDate(it.getYear(), it.getMonth(), it.getDay())
            if (to != null) fromTextView.text = it.formatJalali()
        }

        fun createDatePicker(view: View, to: PersianCalendar?, fromTextView: TextView) =
            if (useDatePicker) ActivityProvider.activity!!
                .showPersianDatePicker { resetToDay(view, to, it, fromTextView) }
            else ActivityProvider.activity!!
                .showGregorianDatePicker { resetToDay(view, to, it, fromTextView) }

        val view = ViewUtils.inflate(context, R.layout.dialog_transactions_other)

        val dialog = DialogHelper.showViewDialog(activity, view)
        // The hints show the default last-7-days range before anything is chosen.
        view.toTextView.hint = DateUtils.formatPersianDatePadded(DateUtils.newPersianCalendar())
        view.fromTextView.hint =
            DateUtils.formatPersianDatePadded(addDays(DateUtils.newPersianCalendar(), -7))
        view.periodTextView.setOnClickListener {
            DialogHelper.showSelectDialog(activity, R.array.period_types, object :
                DialogHelper.OptionSelectListener {
                override fun onItemSelected(index: Int) {
                    type = index
                    view.periodTextView.text = ActivityProvider.getStringArray2(R.array.period_types)[type]
                    // Type 0 sets no dates and keeps whatever the bounds already hold. Type 1 is a
                    // single day: both bounds are now, the to row is hidden and the from title
                    // reads day.
                    if (type == 1) {
                        to = DateUtils.newPersianCalendar()
                        from = DateUtils.newPersianCalendar()
                    }

                    if (type == 2) {
                        to = DateUtils.newPersianCalendar()
                        from = addDays(DateUtils.newPersianCalendar(), -7)
                    }

                    if (type == 3) {
                        to = DateUtils.newPersianCalendar()
                        from = addMonths(DateUtils.newPersianCalendar(), -1)
                    }
                    view.toLayout.visibility = if (type == 1) GONE else VISIBLE
                    to?.let { date -> view.toTextView.text = DateUtils.formatPersianDatePadded(date) }
                    from?.let { date -> view.fromTextView.text = DateUtils.formatPersianDatePadded(date) }
                    view.fromTitleTextView.text =
                        context.getString(if (type == 1) R.string.day else R.string.from)
                }
            })
        }
        view.toTextView.setOnClickListener {
            // The calendar is created before the picker opens, so resetToDay has an object to
            // write into.
            to = to ?: DateUtils.newPersianCalendar()
            createDatePicker(view, to, view.toTextView).setDate(from)
        }
        view.fromTextView.setOnClickListener {
            from = from ?: DateUtils.newPersianCalendar()
            createDatePicker(view, from, view.fromTextView)
        }
        // Both bounds move by the type's unit: 1 day, 7 days or 30 days. Types 0 and -1 move
        // nothing. On a null bound addDays returns a fresh calendar that is not stored, so a null
        // bound stays null.
        view.increaseButton.setOnClickListener {
            if (type == 1) {
                addDays(to, 1)
                addDays(from, 1)
            }
            if (type == 2) {
                addDays(to, 7)
                addDays(from, 7)
            }
            if (type == 3) {
                addMonths(to, 1)
                addMonths(from, 1)
            }
            to?.let { date -> view.toTextView.setText(DateUtils.formatPersianDatePadded(date)) }
            from?.let { date -> view.fromTextView.setText(DateUtils.formatPersianDatePadded(date)) }
        }
        view.decreaseButton.setOnClickListener {
            if (type == 1) {
                addDays(to, -1)
                addDays(from, -1)
            }
            if (type == 2) {
                addDays(to, -7)
                addDays(from, -7)
            }
            if (type == 3) {
                addMonths(to, -1)
                addMonths(from, -1)
            }

            to?.let { date -> view.toTextView.setText(DateUtils.formatPersianDatePadded(date)) }
            from?.let { date -> view.fromTextView.setText(DateUtils.formatPersianDatePadded(date)) }

        }

        view.selectButton.setOnClickListener {
            // Confirming needs a chosen type and both bounds set; otherwise an error message is
            // shown and the dialog stays open.
            if (type == -1 || to == null || from == null) {
                (ActivityProvider.activity as BaseActivity?)?.showMessageRes(R.string.select_time_error)
                return@setOnClickListener
            }

            // The dates are stored before applyTag(3), which leaves them unchanged, and before
            // updateOtherLabel, which reads them.
            fromDate = from
            toDate = to

            updateOtherLabel(type)
            dialog.dismiss()

            applyTag(3)
            changeListener?.invoke(fromDate, toDate)
        }
    }

    /**
     * Type 1 shows only the start date, and any other type shows from and to. Both branches
     * dereference the dates, so callers set them first.
     */
    private fun updateOtherLabel(type: Int) {
        val label = buildString {
            if (type == 1) {
                append(context.getString(R.string.day))
                append(" ")
                append(fromDate!!.formatJalaliCalendar())
            } else {
                append(context.getString(R.string.from))
                append(" ")
                append(fromDate!!.formatJalaliCalendar())
                append(" ")
                append(context.getString(R.string.to))
                append(" ")
                append(toDate!!.formatJalaliCalendar())
            }
        }
        otherButton.text = label
    }

    /**
     * The given calendar is changed and returned. A null input returns a new current calendar
     * instead. The offset is computed in Int milliseconds; for example, -7 gives -604800000.
     */
    private fun addDays(date: PersianCalendar?, days: Int): PersianCalendar {
        if (date == null) return DateUtils.newPersianCalendar()
        date.timeInMillis = date.timeInMillis + days * 24 * 60 * 60 * 1000
        return date
    }

    // A month is taken as 30 days
    private fun addMonths(date: PersianCalendar?, months: Int): PersianCalendar {
        // A null input returns the current date; otherwise months = -1 moves 30 days back.
        if (date == null) return DateUtils.newPersianCalendar()
        date.add(Calendar.DAY_OF_YEAR, 30 * months)
        return date
    }
}
