/*
 * Base for history screens that filter by a from/to date range. It wires two date fields to a
 * picker and stores each chosen date in its field's tag. Once both dates are set, it enables a
 * tinted apply button. The apply button, swipe-to-refresh and setPickerMode all call onApply,
 * which does nothing in this class, so a subclass's override does the work. Views are found
 * through a per-fragment cache that is emptied when the view is destroyed. filterType, filterDate
 * and pickerMode are plain state that callers set and read back.
 */
package app.orders.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.context.ViewIds

import app.media.ActivityProvider
import app.media.DateUtils

import app.ui.ColumnFragment

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatJalali
import com.cylaren.trader.controller.helper.extension.isToday
import com.cylaren.trader.controller.helper.extension.showDatePickerSimple
import com.cylaren.trader.controller.helper.extension.toJalaliCalendar

import java.util.Calendar

import androidx.core.view.ViewCompat

import calendar.JalaliCalendar
import datepicker.DatePickerDialog

open class BaseHistoryFragment : ColumnFragment() {

    /**
     * Read by updateApplyButton: while the instrument button is visible, zero counts as no status
     * chosen and keeps apply from being enabled.
     */
    private var filterType: Int = 0
    /**
     * When set, this is the latest date that either picker allows.
     */
    private var filterDate: JalaliCalendar? = null

    private var pickerMode = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_order_history
    }

    override fun onRefresh() {
        setupViews()
        (getCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).setOnRefreshListener {
            onApply()
            (getCachedView(ViewIds.swipeLayout) as SwipeRefreshLayout).isRefreshing = false
        }
    }

    fun setPickerMode(i: Int) {
        pickerMode = i
        // Re-runs onApply so the new mode takes effect at once. OrderTabsFragment calls this when
        // a sort option is picked on history pages.
        onApply()
    }

    fun updateApplyButton() {
        val instrumentSelected =
            (getCachedView(ViewIds.selectInstrumentTextView) as Button).visibility == View.VISIBLE

        val validStatus =
            (!instrumentSelected || filterType != 0)

        // Only a picker callback sets these tags, so non-null means a date was chosen for each
        // field. Example: with the instrument button visible and filterType 0, the button is left
        // as it was.
        if ((getCachedView(ViewIds.fromDatePicker) as TextView).tag != null
            && (getCachedView(ViewIds.toDatePicker) as TextView).tag != null
            && validStatus
        ) {
            setApplyEnabled(true)
        }
    }

    fun showDatePicker(date: Calendar?, callback: (JalaliCalendar) -> Unit): DatePickerDialog {
        // A field with no chosen date yet opens the picker at a new JalaliCalendar().
        val persianDate = date?.toJalaliCalendar() ?: JalaliCalendar()
        return requireActivity().showDatePickerSimple(persianDate) { selectedDate ->
            if (selectedDate.isToday()) {
                this@BaseHistoryFragment.showToastResource(R.string.cannot_select_later_date)
                return@showDatePickerSimple
            }
            callback(selectedDate)
        }
    }

    fun setupViews() {
        listOf<TextView?>(
            getCachedView(ViewIds.fromDatePicker) as TextView?,
            getCachedView(ViewIds.toDatePicker) as TextView?
        ).forEachIndexed { index, view ->
            view?.setOnClickListener { view ->
                val picker = showDatePicker(view.tag as JalaliCalendar?) { calendar ->
                    (view as TextView).text = calendar.formatJalali()
                    (view as? TextView)?.setTextColor(
                        ActivityProvider.getColor2(R.color.pageText)
                    )
                    (view as? TextView)?.tag = calendar
                    updateApplyButton()
                }
                // Index 1 is the "to" field. Its earliest allowed date is the "from" field's
                // chosen date, if there is one.
                if (index == 1) {
                    ((getCachedView(ViewIds.fromDatePicker) as TextView).tag as JalaliCalendar?)
                        ?.let { picker.setMinDate(it) }
                }
                if (getFilterDate() != null) {
                    picker.setMaxDate(getFilterDate()!!)
                }
            }
        }
        // The hint for the "from" field is the current date shifted back one week, shown beside
        // today's date for the "to" field.
        val nowMinus = JalaliCalendar().apply {
            add(Calendar.WEEK_OF_YEAR, -1)
        }
        (getCachedView(ViewIds.fromDatePicker) as TextView).hint =
            DateUtils.formatShortPersianDate(nowMinus)

        (getCachedView(ViewIds.toDatePicker) as TextView).hint =
            DateUtils.formatShortPersianDate(JalaliCalendar())

        (getCachedView(ViewIds.applyButton) as ImageButton).setOnClickListener {
            onApply()
        }
    }

    fun setApplyEnabled(enabled: Boolean) {
        (getCachedView(
            ViewIds.applyButton
        ) as ImageButton).setEnabled(enabled)
        // A resolved color int: the positive color when enabled, gray when disabled.
        val colorRes =
            if (enabled) ActivityProvider.getColor2(R.color.positiveColor) else Color.GRAY
        ViewCompat.setBackgroundTintList(getCachedView(ViewIds.applyButton) as ImageButton, ColorStateList.valueOf(colorRes))
    }

    open fun onApply() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Apply starts disabled only on a fresh creation. On restore, the button's state is left
        // untouched.
        if (savedInstanceState == null) {
            setApplyEnabled(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so the cache is emptied before a new
        // view is inflated.
        clearViewCache()
    }

    fun setFilterType(value: Int) {
        this.filterType = value
    }

    open fun setFilterDate(value: JalaliCalendar?) {
        this.filterDate = value
    }

    private val viewCache = mutableMapOf<Int, View>()
    override fun clearViewCache() {
        viewCache.clear()
    }

    open fun getCachedView(viewId: Int): View? {
        // The non-local return skips storing anything while the view is absent. An early lookup
        // returns null, and a later call tries findViewById again.
        return viewCache.getOrPut(viewId) {
            view?.findViewById(viewId) ?: return null
        }
    }

    fun getFilterType(): Int {
        return filterType
    }

    open fun getFilterDate(): JalaliCalendar? {
        return filterDate
    }

    fun getPickerMode(): Int {
        return pickerMode
    }
}
