/*
 * Shows the user's offline order requests in a paged list that can be filtered and that refreshes
 * after changes. The filter values live in the activity's mutable fields. The search dialog and
 * the date tag view write to those fields. Each change calls loadList, which installs a new
 * RequestsAdapter, and that adapter's loadPage reads the fields to build the query. Tapping a row
 * opens a menu for details or deletion. A successful delete, and every resume after the first,
 * reloads the list through scheduleRefresh after a fixed delay.
 */
package com.cylaren.trader.controller.order.offline

import app.account.repository.CustomerDetailsRepository
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.convertDateString
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.stripCommas
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.extension.toUpperCamelJson
import com.cylaren.trader.controller.helper.view.DateTagView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.data.repository.ErrorLogger
import app.media.DialogHelper
import app.media.NumberFormatter
import java.util.Calendar
import trader.repository.request.OfflineOrderRepository
import app.context.ViewIds
import app.ui.AnalyticsLogger
import app.ui.PaginatedListAdapter
import util.ViewUtils
import app.dto.OfflineOrderFilterQuery
import app.dto.OfflineOrderRequestDto

class OfflineOrderRequestsPage: BaseActivity() {

    companion object {}

    /**
     * The fields from here down are filter state shared by the search dialog, which reads and
     * writes them, and RequestsAdapter.loadPage, which turns them into the request query. Empty
     * strings and nulls are passed to the query as they are.
     */
    var orderNumber : String = ""
    var instrument: String = ""
    var quantity : Long? = null
    var fund : Long? = null
    var price: String? = null
    /**
     * Holds the request type spinner position: 0 all, 1 buy, 2 sell, matching the spinner's list
     * order. loadPage sends it as the side filter unless it is 0.
     */
    var requestType = 0
    var validity = 0  // 0:All, 1:Day, 2: Until date
    /**
     * Set only by the date tag listener. While null, no date bound is sent to getOfflineOrder.
     */
    var startDate : Calendar? = null
    var endDate : Calendar? = null
    /**
     * Keeps its previous value if the list dialog ever reports an index other than 0 or 1.
     */
    private var orderSide = 0

    /**
     * Holds the toolbar filter icon so the dialog handlers can switch its image between outline
     * (filter cleared) and filled (filter applied). setupToolbar assigns it in onCreate, before
     * the dialog can open.
     */
    private lateinit var searchView: View

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_offline_order_requests)
        setupViews()
    }

    /**
     * A null adapter means this is the first resume after onCreate, so the list is built at once.
     * Later resumes rebuild it through scheduleRefresh, behind a loading dialog and a 3-second
     * delay.
     */
    override fun onResume() {
        super.onResume()
        if (findViewById<ListView>(ViewIds.listView).adapter == null)
            loadList()
        else
            scheduleRefresh()
    }

    /**
     * Replaces the adapter instead of reusing it, so paging starts over with the current filter
     * fields. The swipe listener is registered again on each call, and it clears the refresh
     * spinner right away, without waiting for the first page.
     */
    private fun loadList() {
        findViewById<ListView>(ViewIds.listView).adapter = RequestsAdapter(this)
        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).setOnRefreshListener {
            loadList()
            findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        }
    }

    private fun setupViews() {
        setupToolbar()
        setupAddButton()
        setupDateTag()
    }

    private fun setupToolbar() {
        setActionBarTitleRes(R.string.offline_order)
        searchView = addLeftIcon(R.drawable.icon_filter_outline_white) {
            AnalyticsLogger.logWithParam("filter_button_clicked", "source", "offline_order")
            showSearchDialog()
        }
    }

    private fun setupAddButton() {
        findViewById<FloatingActionButton>(ViewIds.addButton).setOnClickListener {
            // List index 0 (buy) maps to orderSide 1 and index 1 (sell) maps to 2. The value goes
            // to AddOfflineOrderPage as the "orderSide" extra.
            val options = arrayListOf(getString(R.string.request_buy), getString(R.string.request_sell))
            DialogHelper.showListDialog(this, options, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(selectedIndex: Int) {
                    when(selectedIndex) {
                        0 -> orderSide = 1 // 1: buy, 2: sell
                        1 -> orderSide = 2
                    }
                    startActivity(createIntent(AddOfflineOrderPage::class.java, bundleOf(Pair("orderSide", orderSide))))
                }
            })
        }
    }

    private fun setupDateTag() {
        // Stores the new range and reloads. The search dialog's clear button leaves these dates
        // untouched.
        findViewById<DateTagView>(ViewIds.dateTagView).setOnDateChangeListener { start, end ->
            startDate = start
            endDate = end
            loadList()
        }
    }

    private fun showSearchDialog() {
        val searchDialogView = ViewUtils.inflate(this, R.layout.dialog_offline_order_search)
        val dialog = DialogHelper.showViewDialog(this, searchDialogView)
        // Null numeric filters are shown as empty inputs rather than the text "null".
        val qtyStr = quantity?.toString() ?: ""
        val fundStr = fund?.toString() ?: ""
        val priceStr = price ?: ""

        val inputValues = mapOf(
            searchDialogView.findViewById<EditText>(ViewIds.numberEditText) to orderNumber,
            searchDialogView.findViewById<EditText>(ViewIds.instrumentEditText) to instrument,
            searchDialogView.findViewById<EditText>(ViewIds.quantityEditText) to qtyStr,
            searchDialogView.findViewById<EditText>(ViewIds.fundEditText) to fundStr,
            searchDialogView.findViewById<EditText>(ViewIds.priceEditText) to priceStr
        )
        for ((view, value) in inputValues)
            ViewUtils.setInputText(view, value)

        // The thousands separators added by this formatting are removed with stripCommas in the
        // select handler before parsing.
        for (view in listOf(
            searchDialogView.findViewById<EditText>(ViewIds.quantityEditText),
            searchDialogView.findViewById<EditText>(ViewIds.fundEditText),
            searchDialogView.findViewById<EditText>(ViewIds.priceEditText)
        ))
            NumberFormatter.bindNumberFormatting(view)

        searchDialogView.findViewById<Spinner>(ViewIds.validitySpinner).adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.all), getString(R.string.day), getString(R.string.validity_until_date))
        )
        // Position 0 is the spinner's default, so only non-zero values need restoring. The list
        // order (all, day, until date) must match the validity codes 0, 1, 2 that loadPage maps.
        if (validity != 0) searchDialogView.findViewById<Spinner>(ViewIds.validitySpinner).setSelection(validity)

        searchDialogView.findViewById<Spinner>(ViewIds.requestTypeSpinner).adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                getString(R.string.all),
                getString(R.string.buy),
                getString(R.string.sell)
            )
        )
        if (requestType != 0) searchDialogView.findViewById<Spinner>(ViewIds.requestTypeSpinner).setSelection(requestType)

        // Resets every dialog filter to its "no filter" value, but not startDate or endDate.
        searchDialogView.findViewById<TextView>(ViewIds.clearTextView).setOnClickListener {
            orderNumber = ""
            instrument = ""
            quantity = null
            fund = null
            price = null
            requestType = 0
            validity = 0
            searchView.findViewById<ImageView>(ViewIds.imageView).setImageResource(R.drawable.icon_filter_outline_white)
            dialog.dismiss()
            loadList()
        }

        searchDialogView.findViewById<TextView>(ViewIds.selectTextView).setOnClickListener {
            orderNumber = searchDialogView.findViewById<EditText>(ViewIds.numberEditText).text.toString()
            instrument = searchDialogView.findViewById<EditText>(ViewIds.instrumentEditText).text.toString()
            // An empty or non-numeric entry becomes null. For example, "1,500" becomes "1500" and
            // then 1500, while "" becomes null.
            quantity = searchDialogView.findViewById<EditText>(ViewIds.quantityEditText).text.stripCommas().toLongOrNull()
            fund = searchDialogView.findViewById<EditText>(ViewIds.fundEditText).text.stripCommas().toLongOrNull()
            // Price stays a string after comma removal, and an empty entry becomes null so that no
            // price filter is sent.
            price = searchDialogView.findViewById<EditText>(ViewIds.priceEditText).text.stripCommas().ifEmpty { null }
            requestType = searchDialogView.findViewById<Spinner>(ViewIds.requestTypeSpinner).selectedItemPosition
            validity = searchDialogView.findViewById<Spinner>(ViewIds.validitySpinner).selectedItemPosition

            searchView.findViewById<ImageView>(ViewIds.imageView).setImageResource(R.drawable.icon_filter_white)
            dialog.dismiss()
            loadList()
        }
    }

    /**
     * Delete is offered only when isDetailStateFinal is true. Otherwise the list has a single
     * entry, so index 1 cannot be selected.
     */
    private fun showItemMenu(item: OfflineOrderRequestDto) {
        val options = if (item.isDetailStateFinal)
            arrayListOf(getString(R.string.details), getString(R.string.delete))
        else
            arrayListOf(getString(R.string.details))

        DialogHelper.showListDialog(this, options, object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(selectedIndex: Int) {
                when (selectedIndex) {
                    0 -> showDetailDialog(item)
                    1 -> confirmDelete(item)
                }
            }
        })
    }

    /**
     * Runs only after the user confirms. On success, a buy request also triggers a fetch of
     * customer details whose result is not used here. The list is then reloaded after the refresh
     * delay.
     */
    private fun confirmDelete(item: OfflineOrderRequestDto) {
        DialogHelper.showConfirmDialog(this, getString(R.string.delete_request_title), getString(R.string.delete_request_description)) {
            OfflineOrderRepository()
                .deleteOfflineOrder(item.id)
                .enableLoading()
                .addHandler(ErrorLogger("offlineOrderRequestsPage"))
                .runOn(lifecycleScope, this)
                .onSuccess {
                    if (item.isBuyRequest)
                        CustomerDetailsRepository()
                            .getDetails()
                            .addHandler(ErrorLogger("offlineOrderRequestsPage"))
                            .runOn(lifecycleScope, this)
                    scheduleRefresh()
                }
        }
    }

    /**
     * Handler() posts to the looper of the calling thread. After 3000 ms it rebuilds the list and
     * removes the loading dialog shown just before.
     */
    private fun scheduleRefresh() {
        DialogHelper.showLoading(this)
        Handler().postDelayed({
            loadList()
            DialogHelper.dismissLoading()
        }, 3000)
    }

    private fun showDetailDialog(item: OfflineOrderRequestDto) {
        val detailView = inflateItem(R.layout.dialog_offline_order_detail)
        val detailDialog = DialogHelper.showViewDialog(this, detailView)
        detailDialog.window?.let {
            // Sets the dialog to 92% of the screen width. For example, 1080 px wide gives 993.6,
            // which toInt truncates to 993.
            val width = (resources.displayMetrics.widthPixels * 0.92).toInt()
            it.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        val values = mapOf(
            detailView.findViewById<TextView>(ViewIds.instrumentTextView) to item.securityName,
            detailView.findViewById<TextView>(ViewIds.quantityTextView) to item.quantity.formatLong().ifBlank { "--" },
            detailView.findViewById<TextView>(ViewIds.priceTitleTextView) to "${item.requestSideTitle} ${getString(R.string.price)}",
            detailView.findViewById<TextView>(ViewIds.priceTextView) to item.thresholdPrice?.toLong().formatLong(),
            detailView.findViewById<TextView>(ViewIds.fundTextView) to item.fund.formatLong().ifBlank { "--" },
            detailView.findViewById<TextView>(ViewIds.requestTypeTextView) to item.requestTypeTitle,
            detailView.findViewById<TextView>(ViewIds.dateTimeTextView) to item.date.convertDateString(true),
            detailView.findViewById<TextView>(ViewIds.numberTextView) to item.number.ifBlank { "--" },
            detailView.findViewById<TextView>(ViewIds.statusTextView) to item.statusText,
            detailView.findViewById<TextView>(ViewIds.rejectReasonTextView) to item.reasonText
        )

        for ((textView, text) in values)
            textView.text = text
    }

    @SuppressLint("SetTextI18n", "RtlHardcoded")
    private fun createItemView(item : OfflineOrderRequestDto): View {
        val view = inflateItem(R.layout.layout_offline_order_item)
        // Buy requests get positiveColor and all other requests get negativeColor, so the strip
        // marks the request side.
        view.findViewById<View>(ViewIds.colorBox).setBackgroundColor(ContextCompat.getColor(this, if (item.isBuyRequest) R.color.positiveColor else R.color.negativeColor))

        val values = mapOf(
            view.findViewById<TextView>(ViewIds.orderTitleTextView) to "${item.requestTypeTitle} ${item.securityName}",
            view.findViewById<TextView>(ViewIds.statusTextView) to item.statusText,
            view.findViewById<TextView>(ViewIds.quantityTextView) to item.quantity.formatLong().ifBlank { "--" },
            view.findViewById<TextView>(ViewIds.priceTitleTextView) to "${item.requestSideTitle} ${getString(R.string.price)}",
            view.findViewById<TextView>(ViewIds.priceTextView) to item.thresholdPrice?.toLong().formatLong(),
            view.findViewById<TextView>(ViewIds.fundTextView) to item.fund.formatLong().ifBlank { "--" }
        )

        for ((textView, text) in values)
            textView.text = text
        // The whole card opens the details/delete menu for this row's item.
        view.findViewById<CardView>(ViewIds.cardView).setOnClickListener { showItemMenu(item) }

        return view
    }

    inner class RequestsAdapter(activity: Activity): PaginatedListAdapter(activity) {
        override fun loadPage(pageNumber: Int, callback: (PaginatedListAdapter.PageResult?) -> Unit) {
            // Maps validity 1 and 2 to the same codes, and 0 (or any other value) to null, so no
            // validity filter is sent.
            val state = if (validity == 1) 1 else if (validity == 2) 2 else null
            val query = OfflineOrderFilterQuery(
                number = orderNumber,
                securityName = instrument,
                quantity = quantity,
                fundPrice = fund,
                price = price,
                validityTypeCode = state,
                side = if (requestType == 0) null else requestType)
            // Sorts by BrokerBranchId descending. Pages are requested 30 rows at a time, using the
            // adapter's page number.
            val order = """{"BrokerBranchId":"desc"}"""
            // Dates go out as toDateString text or null. The filter object is serialized with
            // toUpperCamelJson, and the handlers are bound to this activity and its
            // lifecycleScope.
            OfflineOrderRepository()
                .getOfflineOrder(startDate?.toDateString(), endDate?.toDateString(), order, toUpperCamelJson(query), pageNumber, 30)
                .addHandler(ErrorLogger("offlineOrderRequestsPage"))
                .runOn(lifecycleScope, this@OfflineOrderRequestsPage)
                .onSuccess { callback(it) }
                .onResult { callback(null) }
        }

        override fun createItemView(item: Any?, position: Int): View {
            // Assumes every item the adapter holds is an OfflineOrderRequestDto. Any other type
            // makes the cast throw ClassCastException.
            return this@OfflineOrderRequestsPage.createItemView(item as OfflineOrderRequestDto)
        }
    }
}
