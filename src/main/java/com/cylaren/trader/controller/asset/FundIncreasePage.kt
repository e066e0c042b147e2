/*
 * Shows a paged list of capital-increase (society gain) records, newest society date first, with
 * each row expandable to show more detail. The list adapter asks SocietyGainRepository for 30
 * records per page, optionally bounded by fromDate and toDate, and builds each row with
 * buildItemView. onCreate sets the layout and then calls initViews, which sets up the toolbar and
 * attaches a new adapter. A swipe-to-refresh gesture calls initViews again, replacing the adapter.
 */
package com.cylaren.trader.controller.asset

import app.ui.PaginatedListAdapter
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.appendPercent
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.normalizeDate
import com.cylaren.trader.controller.helper.extension.toDateString
import app.dto.SocietyGainDto
import app.context.ViewIds
import java.util.Calendar
import app.data.repository.ErrorLogger
import app.data.repository.SocietyGainRepository
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import app.media.Browser

class FundIncreasePage : BaseActivity() {

    /**
     * The optional date bounds for every page request. Only this class can assign them, and a null
     * bound is sent as an empty string.
     */
    var fromDate: Calendar? = null
        private set
    var toDate: Calendar? = null
        private set


    //region database

    inner class GainListAdapter(activity: Activity) : PaginatedListAdapter(activity) {

        /**
         * Gets one page asynchronously. On success it passes the page rows, and whether more pages
         * follow, to onReceivedData. The onResult handler passes null to the same callback.
         */
        override fun loadPage(page: Int, onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
            val fromDateStr = fromDate?.toDateString()
            val toDateStr = toDate?.toDateString()
            // A JSON sort clause that orders rows by SocietyDate, newest first.
            val orderBy = """{"SocietyDate":"desc"}"""

            // Asks for 30 rows per page. hasMorePages(page) then tells the adapter whether it may
            // request the next page.
            SocietyGainRepository()
                .getGainSociety(fromDateStr.orEmpty(), toDateStr.orEmpty(), orderBy, page, 30)
                .runOn(lifecycleScope, this@FundIncreasePage)
                .addHandler(ErrorLogger("fundIncreasePage"))
                .onSuccess {
                    val hasMore = it.hasMorePages(page)
                    val data = it.data as ArrayList<Any>
                    onReceivedData(PaginatedListAdapter.PageResult(hasMore, data))
                }
                .onResult {
                    onReceivedData(null)
                }
        }

        override fun createItemView(item: Any?, position: Int): View {
            // Each row item is one SocietyGainDto from the page data passed to onReceivedData.
            return buildItemView(item as SocietyGainDto)
        }
    }

    //endregion


    //region views

    private fun buildItemView(item: SocietyGainDto): View {

        // If inflation throws, an empty View is returned straight from buildItemView, so the list
        // still gets a row.
        val view = try {
            inflateItem(R.layout.layout_society_gain_item)
        } catch (e: Exception) {
            return View(this)
        }

        view.findViewById<TextView>(ViewIds.instrumentTextView).text = item.securityTitle
        view.findViewById<TextView>(ViewIds.dateTextView).text = item.societyDate.normalizeDate()
        view.findViewById<TextView>(ViewIds.increaseTypeTextView).text = item.getIncreaseTypeLabel()
        view.findViewById<TextView>(ViewIds.percentTextView).text = formatNumber(item.totalGainPercent).appendPercent()
        view.findViewById<TextView>(ViewIds.giftPercentTextView).text = formatNumber(item.giftRecapPercent).appendPercent()
        view.findViewById<TextView>(ViewIds.appliedGainTextView).text = item.appliedGainQuantity.formatLong()
        val preemptionTitle = item.preemptionSecurityTitle
        // A blank preemption title is shown as "--" rather than as an empty field.
        view.findViewById<TextView>(ViewIds.preemptionSecurityTextView).text =
            if (preemptionTitle.isBlank()) "--" else preemptionTitle
        view.findViewById<TextView>(ViewIds.ipoPercentTextView).text = formatNumber(item.ipoRecapPercent).appendPercent()
        view.findViewById<TextView>(ViewIds.appliedQuantityTextView).text = item.appliedCashQuantity.formatLong()
        view.findViewById<TextView>(ViewIds.buyCountTextView).text = item.buyNumberOfShares.formatLong()
        view.findViewById<TextView>(ViewIds.sellCountTextView).text = item.saleNumberOfShares.formatLong()
        view.findViewById<TextView>(ViewIds.totalCountTextView).text = item.preemptionNumberOfShares.formatLong()
        view.findViewById<TextView>(ViewIds.acceptedCountTextView).text = item.usedPreemptionQuantity.formatLong()
        // This amount is formatted as a number without a percent sign, unlike the percentage
        // fields above.
        view.findViewById<TextView>(ViewIds.unacceptedClaimTextView).text = formatNumber(item.preemptionSaleAmount)

        // Tapping the row toggles the expandable section.
        view.findViewById<LinearLayout>(ViewIds.itemLayout).setOnClickListener {

            // The transition must start before the visibility change below, so that the change is
            // animated.
            TransitionManager.beginDelayedTransition(view.findViewById<LinearLayout>(ViewIds.itemLayout) as ViewGroup, AutoTransition())

            val layout = view.findViewById<LinearLayout>(ViewIds.expandableLayout)

            val expanded = layout.visibility == View.VISIBLE

            // Sets the arrow angle for the new state. For example, a GONE section becomes VISIBLE
            // and the arrow turns to 180 degrees; tapping again hides the section and returns the
            // arrow to 0.
            val rotation = if (expanded) 0f else 180f

            layout.visibility = if (expanded) View.GONE else View.VISIBLE

            view.findViewById<ImageView>(ViewIds.expandImageView).animate().rotation(rotation)

        }

        return view
    }

    //endregion


    //region main

    fun setupToolbar() {
        setActionBarTitleRes(R.string.my_fund_increase)
        // The help icon opens a web help page in the browser.
        addLeftIcon(R.drawable.icon_help_white) {
            Browser.open(this, "https://broker.example/appliedgainsociety")
        }
    }

    fun setupListView() {
        val listView: ListView? = findViewById(ViewIds.listView)
        // Each call sets a new adapter, which discards the pages the previous adapter had loaded.
        listView?.adapter = GainListAdapter(this)
        val swipeLayout: SwipeRefreshLayout? = findViewById(ViewIds.swipeLayout)
        swipeLayout?.setOnRefreshListener {
            // Refreshing rebuilds both the toolbar and the list adapter.
            initViews()
            // The spinner is cleared at once and does not wait for the first page to arrive.
            findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        }
    }

    //endregion


    //region override

    fun initViews() {
        setupToolbar()
        setupListView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, because its setup steps look up views by id.
        setContentView(R.layout.activity_fund_increase)
        initViews()
    }

    //endregion
}
