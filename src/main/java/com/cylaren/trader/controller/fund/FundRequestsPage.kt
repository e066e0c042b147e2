/*
 * Shows a fund's issuing orders or revoke orders for a chosen date range, as an expandable list.
 * onCreate reads the fund id from the "id" extra and closes the page if it cannot. Otherwise
 * initViews wires up the tabs, date tags, add button and pull-to-refresh. Each of these writes the
 * shared tabPosition, startDate or endDate, then calls loadRequests. loadRequests reads that
 * state, picks the repository call and replaces the ListView adapter with the result. Each row is
 * built by buildRequestView through RequestAdapter.
 */
package com.cylaren.trader.controller.fund

import adapter.BaseListAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.fromJson
import com.cylaren.trader.controller.helper.extension.normalizeDate
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.view.DateTagView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.google.gson.FieldNamingPolicy
import activity.BaseActivity as BasePage
import app.data.fund.FundRequestRepository
import app.data.fund.FundResult
import app.data.repository.ErrorLogger
import app.context.ViewIds
import util.ViewUtils
import app.dto.FundOrder
import kotlin.time.ExperimentalTime
import kotlin.time.milliseconds

class FundRequestsPage : BasePage() {

    lateinit var fundId:String
    var startDate:String? = null
    var endDate:String? = null

    /**
     * Starts at 1 to match the tab that setupTabs selects first. loadRequests treats 1 as issuing
     * orders and any other value as revoke orders.
     */
    var tabPosition = 1

    @SuppressLint("SetTextI18n", "RtlHardcoded")
    fun buildRequestView(order: FundOrder): View {

        // Tab 0 uses the revoke item layout. Every other position uses the issue layout.
        val layout = inflateItem(if (tabPosition == 0) R.layout.layout_fund_revoke_request_item else R.layout.layout_fund_request_item)

        val orderNumber = order.asaOrderId
        val payAmount = order.amount
        val fundUnit = order.fundUnit
        val unitPrice = order.unitPrice

        // Each TextView is paired with its text, and any blank value shows as "--". For example, a
        // null receipt number becomes "" and then "--".
        mapOf(
                layout.findViewById<TextView>(ViewIds.requestNumberTextView) to if (orderNumber != null) "$orderNumber" else "",
                layout.findViewById<TextView>(ViewIds.dateTextView) to order.creationDate.normalizeDate(),
                layout.findViewById<TextView>(ViewIds.paidAmountTextView) to if (payAmount != null) payAmount.formatLong() else "",
                layout.findViewById<TextView>(ViewIds.statusTextView) to order.orderStatus,

                layout.findViewById<TextView>(ViewIds.fundRequestNumberTextView) to if (orderNumber != null) "$orderNumber" else "--",
                layout.findViewById<TextView>(ViewIds.dedicatedUnitTextView) to (if (fundUnit != 0L) fundUnit else null).formatLong(),
                layout.findViewById<TextView>(ViewIds.paymentTypeTextView) to order.describePaymentMethod(layout.context),
                layout.findViewById<TextView>(ViewIds.paymentIdTextView) to (order.recieptNumber ?: ""),

                layout.findViewById<TextView>(ViewIds.unitPriceTextView) to (if (unitPrice != 0L) unitPrice else null).formatLong(),
                layout.findViewById<TextView>(ViewIds.issueDateTextView) to order.licenseDate,
                layout.findViewById<TextView>(ViewIds.licenceNumberTextView) to (order.licenseNumber?.toString() ?: "")
        ).forEach { (t, u) ->
            t.text = if (u.isBlank()) "--" else u
        }

        // Tapping the row toggles the details section. If it is visible, it is hidden and the
        // arrow rotates back to 0°. If it is hidden, it is shown and the arrow turns to 180°.
        layout.findViewById<LinearLayout>(ViewIds.itemLayout).setOnClickListener {
            val itemLayout = layout.findViewById<LinearLayout>(ViewIds.itemLayout)
            // animates the expand/collapse of the details section
            TransitionManager.beginDelayedTransition(itemLayout, AutoTransition())

            val visibility = layout.findViewById<LinearLayout>(ViewIds.expandableLayout)
                    .visibility
            val show = visibility == View.VISIBLE
            val rotation = if (show) 0f else 180f
            layout.findViewById<LinearLayout>(ViewIds.expandableLayout).visibility = if (show) View.GONE else View.VISIBLE
            layout.findViewById<ImageView>(ViewIds.expandImageView).animate().rotation(rotation)
        }

        return layout

    }

    fun loadRequests() {

        when (tabPosition) {
            // Tab 1 loads issuing orders. Any other tab loads revoke orders. Both use the current
            // fund id and date range, and either date may still be null.
            1 -> FundRequestRepository().getIssuingOrderRequests(fundId, startDate, endDate)
            else -> FundRequestRepository().getRevokeOrderRequests(fundId, startDate, endDate)
        }.enableLoading().enableErrorToast().addHandler(ErrorLogger("fundRequestsPage")).runOn(lifecycleScope, this)
                .onSuccess {
                    when (it) {
                        is FundResult.Success -> {
                            // Each successful load builds a new adapter over a copy of the
                            // returned list. Any other FundResult closes the page.
                            findViewById<ListView>(ViewIds.listView).adapter = RequestAdapter(ArrayList(it.data))
                        }
                        else -> finish()
                    }
                }
                .onResult {
                    finish()
                }

    }

    /**
     * Returns false when there are no extras, no "id" string, or parsing throws. onCreate then
     * finishes the page. The value is a JSON-encoded string, which is how AppRedirectActivity
     * writes it with Gson.
     */
    fun readFundIdExtra(): Boolean {
        try {
            this.fundId = intent.extras!!.getString("id")!!.fromJson(String::class.java, FieldNamingPolicy.IDENTITY)
        } catch (e: Exception){ return false}
        return true
    }

    @OptIn(ExperimentalTime::class)
    fun setupDateTags() {

        findViewById<DateTagView>(ViewIds.dateTagView).canDeselectTag = false
        findViewById<DateTagView>(ViewIds.dateTagView).setOnDateChangeListener { first, second ->
            if ((second!!.timeInMillis - first!!.timeInMillis).milliseconds.inDays >= 31.0) {
                showMessageRes(R.string.monthly_date_range_error)
            }
            // Both dates are stored before loadRequests runs, because it reads them from these
            // fields.
            startDate = first.toDateString()
            endDate = second.toDateString()
            loadRequests()
        }

        // Starts the date tags on the previous month.
        findViewById<DateTagView>(ViewIds.dateTagView).selectPreviousMonth()

    }

    fun setupTitle() {
        setActionBarTitleRes(R.string.issue_and_revoke_requests)
    }

    /**
     * The amount column header depends on the tab. Tab 0 shows the request total, and other tabs
     * show the paid amount.
     */
    fun updateProfitHeader() {
        if (tabPosition == 0)
            findViewById<TextView>(ViewIds.profitHeader).text = getString(R.string.request_total_amount)
        else
            findViewById<TextView>(ViewIds.profitHeader).text = getString(R.string.paid_amount)
    }

    fun setupTabs() {

        // Tab 1 is selected first, matching the default tabPosition.
        findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(1)?.select()
        // Keeps tabPosition, the header and the list in step for a given tab.
        fun showTab(position: Int) {
            tabPosition = position
            updateProfitHeader()
            loadRequests()
        }
        // The selected tab is read only after layout, then the header and list are refreshed for
        // it, and again on each tab change.
        ViewUtils.whenLaidOut(findViewById<TabLayout>(ViewIds.tabLayout)) {
            showTab(findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition)
        }
        ViewUtils.onTabSelected(findViewById(ViewIds.tabLayout)) { showTab(it.position) }

    }

    fun setupAddButton() {
        findViewById<FloatingActionButton>(ViewIds.addButton).setOnClickListener {
            // Reads the selected tab from the TabLayout itself, not from the tabPosition field.
            val tabPosition = findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition
            when (tabPosition) {
                // Request code 0. onActivityResult reloads the list when this page returns
                // RESULT_OK.
                0 -> startActivityForResult(createIntent(FundRevokePage::class.java, bundleOf("typeId" to fundId)), 0)
                1 -> FundIssuePage.showTypePicker(this, fundId)
            }
        }
    }

    fun initViews() {
        setupTitle()
        updateProfitHeader()
        setupTabs()
        setupDateTags()
        setupAddButton()
        // The swipe spinner is cleared as soon as the reload starts, not when it finishes.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).setOnRefreshListener {
            loadRequests()
            findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        }
    }

    /**
     * Rows are built by buildRequestView, so they follow whatever tabPosition is when each row is
     * created.
     */
    inner class RequestAdapter(items: ArrayList<FundOrder>) : BaseListAdapter<FundOrder>(this@FundRequestsPage, items, findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)) {

        override fun createItemView(item: FundOrder?, position: Int): View = buildRequestView(item as FundOrder)

    }

    /**
     * Any request code reloads the list, as long as the result is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == RESULT_OK)
        loadRequests()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enabled before setContentView, so the inflated layout can load vector drawables through
        // AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        setContentView(R.layout.activity_fund_requests)

        // The views are wired only when a fund id was read, because loadRequests needs fundId to
        // be set.
        if(readFundIdExtra()) {
            initViews()
        } else finish()

    }

}
