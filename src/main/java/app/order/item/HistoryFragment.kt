/*
 * Shows a paginated list of past orders, filtered by a date range and optionally by one
 * instrument, loading 30 orders per page from OrderHistoryRepository. Each onResume rereads the
 * fragment arguments. It then either fixes the range to the last week and rebuilds the list
 * through onApply, or fills default from and to dates once. The chosen dates live in the date
 * pickers' tag fields, which loadPage in the inner adapter reads and formats for the request. The
 * sort comes from the picker mode or the passed order type, and an instrument picked in SearchPage
 * comes back through onActivityResult.
 */
package app.order.item

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import calendar.JalaliCalendar
import app.data.instrument.InstrumentRepository
import app.data.repository.ErrorLogger
import app.media.DateUtils
import app.dto.StockInfo
import co.belnetro.helper.ui.fragment.BaseFragment.ArgsBuilder
import app.order.OrderHistoryRepository
import app.orders.ui.BaseHistoryFragment
import app.ui.PaginatedListAdapter
import app.ui.binding.DateRangeFilterBinding
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.fromMillis
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.search.SearchPage
import app.order3.Order
import java.util.Calendar

class HistoryFragment : BaseHistoryFragment() {
    /**
     * Index into Order.INSTRUMENT_SORT_KEYS, used only when isSwitchOrderType is true.
     */
    private var orderType = 0
    private var isLastWeek: Boolean = false
    private var isSwitchOrderType = false
    /**
     * Null until setBinding runs in onViewCreated; getBinding throws before that.
     */
    private var binding: DateRangeFilterBinding? = null
    private var isEmbedded: Boolean = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The binding is stored before the base class's onViewCreated runs.
        setBinding(DateRangeFilterBinding.bind(view))
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Hides the date pickers and sets the range to six days ago through now, then replaces the
     * adapter so the list uses it; only the tags are set, not the picker text.
     */
    private fun showLastWeekFilters() {
        val dateRangeGroup: Group = getBinding().dateRangeGroup
        dateRangeGroup.hide()
        getBinding().fromDatePicker.tag = getDateDaysAgo(true)
        getBinding().toDatePicker.tag = DateUtils.newPersianCalendar()
        onApply()
    }

    /**
     * Arguments are read on every resume, so the flags follow the current bundle; a missing or
     * zero id leaves the instrument filter unchanged, and missing values read as false or 0.
     */
    private fun readArguments() {
        val bundle = arguments
        if (bundle != null) {
            if (bundle.getInt("id") != 0) {
                setFilterType(bundle.getInt("id"))
            }
            isSwitchOrderType = bundle.getBoolean("switch_order_type")
            orderType = bundle.getInt("order")

            isEmbedded = bundle.getBoolean("isEmbedded")
            isLastWeek = bundle.getBoolean("lastWeek", false)
        }
    }

    override fun onResume() {
        // Must run first, since the branches below depend on isEmbedded and isLastWeek.
        readArguments()
        if (isEmbedded) {
            val connectionLayout = getBinding().connectionLayout
            connectionLayout.hide()
            getBinding().headerLayout.firstColumnTitleTextView.text = getString(R.string.date)
        }
        if (!isLastWeek)
            getBinding().headerLayout.firstColumnTitleTextView.text = getString(R.string.date)
        // hide the checkBox
        val headerCheckBox = getBinding().headerLayout.headerCheckBox
        headerCheckBox.hide()
        if (isLastWeek)
            showLastWeekFilters()
        else setupDateFilters()
        super.onResume()
    }

    private fun setupDateFilters() {
        // Returns if either picker already holds a date, so a range chosen earlier survives a
        // later resume and the defaults are set only once.
        if (getBinding().fromDatePicker.tag != null || getBinding().toDatePicker.tag != null) return
        val fromDate = getDefaultFromDate()
        getBinding().fromDatePicker.text = DateUtils.formatPersianDatePadded(fromDate)
        getBinding().fromDatePicker.tag = fromDate
        // With false the offset stays at seven days, so the default range runs from one month ago
        // to seven days ago; on the 20th of a month, for example, that is the 20th of the previous
        // month through the 13th.
        val toDate = getDateDaysAgo(false)
        getBinding().toDatePicker.text = DateUtils.formatPersianDatePadded(toDate)
        getBinding().toDatePicker.tag = toDate
        setFilterDate(toDate)

        if (!isEmbedded) {
            val selectInstrument = getBinding().selectInstrumentTextView
            selectInstrument.show()
            selectInstrument.setOnClickListener {
                onSelectInstrumentClick(it)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, such as a cancelled search, leaves the filter as it
        // was; the request code is not checked.
        if (resultCode != Activity.RESULT_OK) return
        if (data?.getStringExtra("isin") != null) {
            val isin = data.getStringExtra("isin") ?: ""
            val instrument: StockInfo? = InstrumentRepository.findByIsin(isin)
            if (instrument != null) {
                // Filters by the found instrument's id; an isin that is not found leaves both the
                // filter and the label unchanged.
                setFilterType(instrument.instrumentId)
                val selectInstrument = getBinding().selectInstrumentTextView
                // The label is the name plus the company, falling back to companyName when company
                // is blank.
                selectInstrument.text = instrument.name + " - " + (if (instrument.company.isBlank()) instrument.companyName else instrument.company)
                updateApplyButton()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun onSelectInstrumentClick(view: View) {
        // Opens SearchPage with action return and request code 1; a result carrying an isin extra
        // is handled in onActivityResult.
        val extra = ArgsBuilder().putString("action", "return")
        startActivityForResultWithBundle(
            SearchPage::class.java,
            extra,
            1
        )
    }

    private fun getDefaultFromDate(): JalaliCalendar {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MONTH, -1)
        return fromMillis(calendar.timeInMillis)
    }

    private fun getDateDaysAgo(isLastWeek: Boolean): JalaliCalendar {
        // The offset is -7 days, or -6 when isLastWeek is true, so the last-week range covers six
        // days ago through today.
        var day = -7
        if (isLastWeek)
            day += 1
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, day)
        return fromMillis(calendar.timeInMillis)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onApply() {
        val lv = getBinding().listView;
        // Replacing the adapter is how new filters take effect; with no attached activity the list
        // is left without an adapter.
        lv.adapter = activity?.let { OrderListAdapter(it) }
    }

    fun getBinding(): DateRangeFilterBinding {
        // Throws if called before onViewCreated has set the binding.
        return binding ?: throw UninitializedPropertyAccessException("lateinit property binding has not been initialized")
    }

    fun setBinding(param: DateRangeFilterBinding) {
        this.binding = param
    }

    inner class OrderListAdapter(activity: Activity) : PaginatedListAdapter(activity) {

        override fun createItemView(item: Any?, position: Int): View {
            // Rows use two columns in last-week mode and three otherwise.
            val span = if (isLastWeek) 2 else 3
            return OrderItemViewFactory.createOrderItemView(
                this@HistoryFragment.activity!!,
                span,
                isEmbedded,
                isFreePermitEnabled = false,
                null,
                position,
                item as Order
            ) { doNothing() }
        }

        override fun loadPage(
            page: Int,
            onReceivedData: Function1<PageResult?, Unit>
        ) {
            val fromDate = getBinding().fromDatePicker.tag;
            // The tags hold the range's calendars; a null tag sends a null date, and the cast
            // expects a Calendar.
            val fromDateStr = fromDate?.let { DateUtils.formatDate(fromDate as Calendar) }
            val toDate = getBinding().toDatePicker.tag;
            val toDateStr = toDate?.let { DateUtils.formatDate(toDate as Calendar) }
            // Picker mode 0 sorts descending, any other value ascending.
            val orderBy = if (getPickerMode() == 0) "desc" else "asc"
            // With isSwitchOrderType the sort column comes from orderType, but the direction still
            // comes from the picker mode.
            var key = if (isSwitchOrderType) Order.INSTRUMENT_SORT_KEYS[orderType] else Order.SORT_KEYS[getPickerMode()]

            // Example: the key creationDate becomes CreationDate and is sent as ResponseTime,
            // giving {"ResponseTime":"desc"} in picker mode 0.
            key = key.capitalize().let { if (it == "CreationDate") "ResponseTime" else it }

            val jsonOrderBy = "{\"$key\":\"$orderBy\"}"

            // Requests 30 orders for this page with the current filter type and range, and logs
            // errors under orderHistoryFragment.
            OrderHistoryRepository()
                .getList(fromDateStr, toDateStr, jsonOrderBy, false, getFilterType(), page, 30)
                .addHandler(ErrorLogger("orderHistoryFragment"))
                .runOn(lifecycleScope, activity)
                .onSuccess { dataResult ->
                    val hasMorePages = dataResult.hasMorePages(page)
                    val data = dataResult.data as ArrayList<Any>
                    // The page result carries whatever dataResult.hasMorePages reports for this
                    // page number.
                    onReceivedData.invoke(PaginatedListAdapter.PageResult(hasMorePages, data))
                }.onResult {
                    onReceivedData.invoke(null)
                }
        }

        private fun doNothing() {

        }
    }
}
