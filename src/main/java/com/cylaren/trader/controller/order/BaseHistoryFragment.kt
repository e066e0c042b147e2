/*
 * Base screen for date-ranged history lists: it wires a from-date and a to-date field to a date
 * picker, controls an apply button from those picks and leaves the loading to subclasses through
 * reload(). onRefresh must run before the fields respond, since it attaches their click listeners
 * and the swipe-to-refresh handler. A picked date is kept in the field's view tag, and
 * updateApplyButton reads both tags with selectedCount. Apply, swipe-to-refresh and updateFilter
 * all end in reload().
 */
package com.cylaren.trader.controller.order

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.ListFragment
import com.cylaren.trader.controller.helper.extension.isLaterThanToday
import com.cylaren.trader.controller.helper.extension.showDatePickerDialog
import com.cylaren.trader.controller.helper.extension.toDisplayText
import com.cylaren.trader.controller.helper.extension.toPickerCalendar
import helper.ColorResolver
import helper.DateFormatter
import java.util.Calendar
import wf.b_2

open class BaseHistoryFragment : ListFragment() {

    /**
     * When set, it is passed to picker.u on every picker that showDatePicker opens.
     */
    open var initialDate: b_2? = null
    /**
     * Read only by updateApplyButton: while the instrument selector is visible, apply stays off
     * until this is non-zero.
     */
    var selectedCount: Int = 0
    /**
     * Changed only through updateFilter, which reloads right after storing it.
     */
    var filter: Int = 0
        private set

    override fun getLayoutId(): Int = R.layout.fragment_order_history

    open fun reload() {
        //handled by the sub class
    }

    fun updateFilter(filter: Int) {
        this.filter = filter
        reload()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Apply starts disabled only on a fresh view; after a state restore the button is left as
        // it is.
        if (savedInstanceState == null) {
            setApplyEnabled(false)
        }
    }

    /**
     * tag is the field's index from initViews: 0 for the from-date field, 1 for the to-date field.
     */
    private fun showDatePicker(view: View, tag: Int) {
        val picker = openDatePicker(view.tag as b_2?) { calendar ->
            val v = view as TextView
            v.text = toDisplayText(calendar)
            v.setTextColor(ColorResolver.getColor(R.color.pageText))
            // The tag holds the chosen date; updateApplyButton checks it and the next picker for
            // this field opens on it.
            v.tag = calendar
            updateApplyButton()
        }
        // Only the to-date picker gets this: the from field's stored date, which is null until a
        // from date is picked.
        if (tag == 1) {
            picker.v(requireView().findViewById<TextView>(R.id.fromDatePicker).tag as b_2?)
        }
        initialDate?.let {
            picker.u(it)
        }
    }

    override fun onRefresh() {
        initViews()

        // The spinner is cleared as soon as reload() returns, whether or not the subclass has
        // finished loading.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            reload()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        }
    }

    fun updateApplyButton() {
        val isInstVisible = requireView().findViewById<Button>(R.id.selectInstrumentTextView).isVisible
        // With the instrument selector hidden, the two dates alone decide; when it is shown, at
        // least one selection is needed too.
        val canEnable = isInstVisible.not() || selectedCount != 0
        // This only ever enables apply; nothing here turns it off again.
        if (requireView().findViewById<TextView>(R.id.fromDatePicker).tag != null &&
            requireView().findViewById<TextView>(R.id.toDatePicker).tag != null &&
            canEnable
        ) {
            setApplyEnabled(true)
        }
    }

    fun setApplyEnabled(isEnabled: Boolean) {
        requireView().findViewById<ImageButton>(R.id.applyButton).isEnabled = isEnabled
        val color = if (isEnabled) {
            ColorResolver.getColor(R.color.positiveColor)
        } else {
            Color.GRAY
        }
        ViewCompat.setBackgroundTintList(
            requireView().findViewById<ImageButton>(R.id.applyButton),
            ColorStateList.valueOf(color)
        )
    }

    fun initViews() {
        arrayOf(
            requireView().findViewById<TextView>(R.id.fromDatePicker),
            requireView().findViewById<TextView>(R.id.toDatePicker)
        ).forEachIndexed { index, view ->
            view?.setOnClickListener {
                showDatePicker(it, index)
            }
        }
        // The hints come from a b_2 after f(3, -1) and from an untouched b_2; hints leave the tags
        // null, so apply stays off until real picks.
        val from = b_2()
        from.f(3, -1)

        requireView().findViewById<TextView>(R.id.fromDatePicker).hint = DateFormatter.formatDate(from)
        requireView().findViewById<TextView>(R.id.toDatePicker).hint = DateFormatter.formatDate(b_2())
        requireView().findViewById<ImageButton>(R.id.applyButton).setOnClickListener {
            reload()
        }
    }

    fun openDatePicker(
        initial: Calendar?,
        dateSelected: (calendar: b_2) -> Unit
    ): uf.b_2 {
        val calendar: b_2 = initial?.toPickerCalendar() ?: b_2()
        return requireActivity().showDatePickerDialog(calendar) {
            // Dates after today are refused with a toast and dateSelected is not called, so the
            // field keeps its old text and tag.
            if (it.isLaterThanToday()) {
                showToastResource(R.string.cannot_select_later_date)
            } else {
                dateSelected(it)
            }
        }
    }
}
