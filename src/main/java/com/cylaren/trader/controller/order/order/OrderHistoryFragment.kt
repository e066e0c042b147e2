/*
 * Lists past orders page by page in a ListView, filtered by a date range and sorted by the base
 * class's sort setting. onRefresh reads the arguments, then either fixes a last-week range with
 * the date pickers hidden or fills one-month defaults into the pickers once, before calling the
 * base refresh. The pickers' tags carry the Calendar values that loadPage turns into request
 * dates. loadPage builds a one-entry JSON sort object and fetches 30 orders per page through
 * OrderHistorySource, returning results through the success and error callbacks. Choosing an
 * instrument in SearchPage returns an isin that is looked up and triggers reload.
 */
package com.cylaren.trader.controller.order.order

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import ids.ViewIds
import repository.InstrumentLookup
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.trader.controller.helper.extension.gone
import com.cylaren.trader.controller.helper.extension.toDateValue
import com.cylaren.trader.controller.helper.extension.visible
import com.cylaren.trader.controller.helper.extension.today
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import com.cylaren.trader.controller.order.BaseHistoryFragment
import com.cylaren.trader.controller.search.SearchPage
import api.OrderHistorySource
import model.Order
import util.DateFormatter
import java.util.Calendar
import factory.OrderViewFactory
import analytics.AnalyticsEvent
import widget.ReceiptPagedAdapter

class OrderHistoryFragment : BaseHistoryFragment() {

    /**
     * Index into Order.INSTRUMENT_SORT_KEYS, used only when switchOrderType is set.
     */
    var orderType = 0
    var isEmbedded = false
    /**
     * When set, the date range runs from six days back to today with the pickers hidden, and item
     * views use title 2 instead of 3.
     */
    var lastWeek = false

    var switchOrderType = false

    override fun onRefresh() {
        readArguments()
        if (isEmbedded) {
            val v = requireView().findViewById<ConnectionLayout>(ViewIds.connectionLayout)
            v.gone()
        }
        if (lastWeek) {
            showDateRange()
        } else {
            initDateDefaults()
        }
        super.onRefresh()
    }

    /**
     * One calendar month before now, used as the default from-date.
     */
    private fun defaultFromDate() = Calendar.getInstance()
        .apply { add(Calendar.MONTH, -1) }
        .timeInMillis.toDateValue()

    /**
     * Six days back when holiday is true and seven days back otherwise.
     */
    private fun defaultToDate(holiday: Boolean) = Calendar.getInstance()
        .apply { add(Calendar.DATE, if (holiday) -6 else -7) }
        .timeInMillis.toDateValue()

    private fun readArguments() {
        arguments?.let {
            // An id of 0 is treated as no instrument to select.
            if (it.getInt("id") != 0) selectInstrument(it.getInt("id"))
            switchOrderType = it.getBoolean("switch_order_type")
            orderType = it.getInt("order")
            isEmbedded = it.getBoolean("isEmbedded")
            lastWeek = it.getBoolean("lastWeek", false)
        }
    }

    private fun showDateRange() {
        requireView().findViewById<Group>(ViewIds.dateRangeGroup).gone()
        // Only tags are set here, since the picker group is hidden and its text is never shown.
        requireView().findViewById<TextView>(ViewIds.fromDatePicker).tag =
            defaultToDate(true)
        requireView().findViewById<TextView>(ViewIds.toDatePicker).tag = today()
        setupList()
    }

    private fun initDateDefaults() {
        // Defaults apply only while both tags are null, so later refreshes keep whatever dates the
        // tags already hold. By default the range runs from one month back to seven days back.
        if (requireView().findViewById<TextView>(ViewIds.fromDatePicker).tag == null &&
            requireView().findViewById<TextView>(ViewIds.toDatePicker).tag == null
        ) {
            val startDate = defaultFromDate()
            requireView().findViewById<TextView>(ViewIds.fromDatePicker).text =
                DateFormatter.toDisplayDate(startDate)
            requireView().findViewById<TextView>(ViewIds.fromDatePicker).tag = startDate
            val endDate = defaultToDate(false)
            requireView().findViewById<TextView>(ViewIds.toDatePicker).text =
                DateFormatter.toDisplayDate(endDate)
            requireView().findViewById<TextView>(ViewIds.toDatePicker).tag =
                endDate
            setToDate(endDate)
            if (!isEmbedded) {
                requireView().findViewById<Button>(ViewIds.selectInstrumentTextView)
                    .visible()
                requireView()
                    .findViewById<Button>(ViewIds.selectInstrumentTextView)
                    .setOnClickListener {
                        // Request code 1; onActivityResult does not check the request code.
                        startActivityForResultWithBundle(
                            SearchPage::class.java,
                            BaseFragment.ArgsBuilder()
                                .putString(
                                    "action",
                                    "return"
                                ),
                            1
                        )
                    }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A non-OK result returns before the super call is reached.
        if (resultCode != Activity.RESULT_OK) return
        (data?.getStringExtra("isin"))?.let {
            // An isin that InstrumentLookup cannot resolve leaves the selection and list
            // unchanged.
            InstrumentLookup.findByIsin(it)?.let { inst ->
                selectInstrument(inst.id)
                requireView().findViewById<Button>(ViewIds.selectInstrumentTextView).text =
                    inst.symbol + " - " + (if (inst.title.isBlank()) inst.name else inst.title)
                reload()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun setupList() {
        // The adapter is set to null when there is no host activity.
        requireView().findViewById<ListView>(ViewIds.listView).adapter =
            hostActivity()?.let { OrderListAdapter(it) }
    }

    inner class OrderListAdapter(activity: Activity) : ReceiptPagedAdapter(activity) {

        override fun createItemView(item: Any?, parentColumn: Int): View {
            val title = if (lastWeek) 2 else 3
            return OrderViewFactory.createOrderView(
                hostActivity()!!,
                title,
                isEmbedded,
                false,
                false,
                null,
                parentColumn,
                item as Order
            ) { }
        }

        override fun loadPage(page: Int, onReceivedData: (ReceiptPagedAdapter.Page?) -> Unit) {
            // A picker without a tag yields a null date in the request.
            val fromCalendar = requireView().findViewById<TextView>(
                ViewIds.fromDatePicker
            )
                .tag?.let {
                    DateFormatter.toRequestDate(it as Calendar)
                }
            val toCalendar = requireView().findViewById<TextView>(ViewIds.toDatePicker)
                .tag?.let {
                    DateFormatter.toRequestDate(it as Calendar)
                }
            // sortBy here is the inherited field, with 0 meaning descending. For example, with
            // sortBy 0 and a key that capitalizes to CreationDate, the request sends
            // {"ResponseTime":"desc"}. The local sortBy below shadows the field.
            val sort = if (sortBy == 0) "desc" else "asc"
            val order = if (switchOrderType) {
                Order.INSTRUMENT_SORT_KEYS[orderType].capitalize()
            } else {
                Order.SORT_KEYS[sortBy].capitalize()
            }
            // Sort key sent as JSON; creation date is requested as ResponseTime
            val sortBy = "{\"" + when (order) {
                "CreationDate" -> "ResponseTime"
                else -> order
            } + "\":\"$sort\"}"
            // Pages hold 30 orders; page is the index the adapter asked for and is also passed to
            // the success callback for its hasMore check.
            OrderHistorySource()
                .getHistory(fromCalendar, toCalendar, sortBy, false, pageCount, page, 30)
                .withEvent(AnalyticsEvent("orderHistoryFragment"))
                .bindTo(lifecycleScope, requireActivity())
                .onSuccess(OrderListSuccessCallback(onReceivedData, page))
                .onError(OrderListErrorCallback(onReceivedData))

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
