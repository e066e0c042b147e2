/*
 * Shows one instrument's trade history as a paged, pull-to-refresh list. onCreate reads the "isin"
 * extra and closes the screen if it is missing; otherwise it installs the list adapter and the
 * toolbar. The inner adapter asks TradeHistoryRepository for one date window per page, sorts the
 * rows newest first and passes them back through the paging callback. buildRowView fills each row
 * and shows extra columns only in landscape, and a toolbar button flips the screen orientation
 * that decides this.
 */
package com.cylaren.trader.controller.history

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.context.ViewIds
import app.data.instrument.TradeHistoryRepository
import app.data.repository.ErrorLogger
import app.dto.TradeHistory
import app.media.ActivityProvider
import app.media.DateUtils
import app.media.NumberFormatter
import app.settings3.AppSettings
import app.media.DialogHelper
import app.ui.PaginatedListAdapter
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatDouble
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import util.ViewUtils

class TradeHistoryPage : BaseActivity() {
    /**
     * Holds the "isin" extra and is empty until readIsinExtra succeeds; loadPage in the inner
     * adapter sends it with every request.
     */
    private var isin: String = ""

    companion object {}

    inner class TradeHistoryAdapter(activity: Activity) : PaginatedListAdapter(activity) {

        // Each page covers an eight-day range, going back from today.
        override fun loadPage(page: Int, onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {

            // For page n, fromDate is today minus 8n days and toDate is today minus 8(n-1)+1 days.
            // Page 2 asks for today-16 through today-9 and page 3 for today-24 through today-17,
            // so neighbouring pages neither overlap nor leave a gap.
            val fromDate = DateUtils.nowCalendar().apply {
                add(Calendar.DATE, (-8 * page))
            }.time

            val toDate = DateUtils.nowCalendar().apply {
                add(Calendar.DATE, (page - 1) * -8 - 1)
            }.time

            // Locale.ENGLISH keeps the formatted dates in ASCII digits whatever the device locale.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            // On page 1, toDate would be yesterday, so the current date is sent instead; page 1
            // therefore spans today-8 through today.
            TradeHistoryRepository().getTradeHistory(
                isin,
                fromDate = format.format(fromDate),
                toDate = format.format(if (page == 1) Date() else toDate)
            )
                .addHandler(ErrorLogger("tradeHistoryPage"))
                .runOn(lifecycleScope, this@TradeHistoryPage)
                .onSuccess { loadedData ->
                    val ls = loadedData.sortedWith(Comparator { a, b ->
                        compareValues(b.since, a.since)
                    })
                    // Rows are sorted by since in descending order, newest first. The first
                    // PageResult argument is whether this window returned any rows, so an empty
                    // window yields false.
                    onReceivedData.invoke(PaginatedListAdapter.PageResult(ls.isNotEmpty(), ArrayList(ls)))
                }
                .onResult {
                    // The callback receives null here instead of a PageResult.
                    onReceivedData.invoke(null)
                }
        }

        override fun createItemView(data: Any?, index: Int): View {
            // data must be a TradeHistory; any other value, including null, makes the cast throw.
            return data.let {
                buildRowView(it as TradeHistory, index)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun buildRowView(item: TradeHistory, index: Int): View {
        val row =
            inflateItem(
                R.layout.layout_trade_history_item
            )
        // In landscape each cell packs two values on separate lines, and the last price gets a
        // coloured change percent appended. Two extra columns are also filled.
        if (ViewUtils.isLandscape(this)) {
            row.findViewById<TextView>(ViewIds.dateTextView).text =
                DateUtils.toPersianDate(item.since) + "\n" + NumberFormatter.formatLong(item.tradedCount.toLong())
            row.findViewById<TextView>(ViewIds.volumeTextView).text =
                NumberFormatter.formatShort(item.quantity.toLong()) + "\n" + NumberFormatter.formatShort(item.value.toLong())
            row.findViewById<TextView>(ViewIds.lastPriceTextView).text =
                NumberFormatter.formatLong(item.close.toLong()) + "\n"
            row.findViewById<TextView>(ViewIds.lastPriceTextView).append(
                item.changePrecent.formatColoredPercent()
            )
            row.findViewById<TextView>(ViewIds.highLowTextView).text =
                NumberFormatter.formatLong(item.high.toLong()) + "\n" + NumberFormatter.formatLong(item.low.toLong())
            // The ?. calls skip these two views when findViewById returns null for them in the
            // inflated row.
            row.findViewById<TextView>(ViewIds.lastTradeTextView)?.text = NumberFormatter.formatLong(item.last.toLong())
            row.findViewById<TextView>(ViewIds.yesterdayPriceTextView)?.text =
                NumberFormatter.formatLong(item.closingYd.toLong()) + "\n" + NumberFormatter.formatLong(item.first.toLong())
        } else {
            row.findViewById<TextView>(ViewIds.dateTextView).text = DateUtils.toPersianDate(item.since)
            row.findViewById<TextView>(ViewIds.volumeTextView).text =
                NumberFormatter.formatShort(item.quantity.toLong()) + "\n" + NumberFormatter.formatShort(item.value.toLong())
            row.findViewById<TextView>(ViewIds.lastPriceTextView).text =
                NumberFormatter.formatLong(item.close.toLong()) + "\n" + NumberFormatter.formatLong(item.last.toLong())
            row.findViewById<TextView>(ViewIds.highLowTextView).text =
                NumberFormatter.formatLong(item.high.toLong()) + "\n" + NumberFormatter.formatLong(item.low.toLong())

        }
        // Even indexes get the primary row colour and odd indexes the secondary one, so rows
        // alternate.
        row.findViewById<LinearLayout>(ViewIds.rowContainer).setBackgroundColor(
            arrayOf(
                ActivityProvider.getColor2(R.color.primaryTableRow),
                ActivityProvider.getColor2(R.color.secondaryTableRow)
            )[index % 2]
        )
        return row
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_history)
        // When the extra is missing, finish() runs and the early return keeps initialize from
        // starting a load with an empty isin.
        if (!readIsinExtra()) {
            finish()
            return
        }
        initialize()
    }

    private fun Double.formatColoredPercent(): Spannable {
        // DialogHelper.colorFor picks the colour from the sign or size of this percent, and the
        // span covers the whole text including the "%".
        val color = DialogHelper.colorFor(this@TradeHistoryPage, this)
        val lastPriceText =
            this.formatDouble() + "%"
        val colorSpan =
            SpannableString(lastPriceText)
        colorSpan.setSpan(
            ForegroundColorSpan(color), 0, lastPriceText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return colorSpan
    }

    /**
     * Builds a new AppSettings on each call.
     */
    fun appSettings(): AppSettings = AppSettings()

    private fun setupToolbar() {
        setActionBarTitleRes(R.string.trade_history_title)
        // The label names the opposite mode: "less info" while in landscape and "more info" while
        // in portrait.
        val buttonTitle =
            if (ViewUtils.isLandscape(this)) getString(R.string.less_info) else getString(R.string.more_info)
        addLeftText(
            buttonTitle,
            { btnRef ->
                requestedOrientation =
                    if (ViewUtils.isLandscape(this))
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            })
    }

    private fun readIsinExtra(): Boolean {
        return try {
            val intent = intent
            val bundle = intent?.extras
            // The !! throws when the extras or the "isin" key are absent; the catch turns that
            // into false.
            isin = bundle?.getString("isin")!!
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun setupList() {
        findViewById<ListView>(ViewIds.historyList).adapter =
            TradeHistoryAdapter(
                this@TradeHistoryPage
            )
        // A refresh installs a brand-new adapter, so paging restarts from page 1. The spinner is
        // cleared right away rather than when the first page arrives.
        findViewById<SwipeRefreshLayout>(ViewIds.historySwipeLayout).setOnRefreshListener {
            setupList()
            findViewById<SwipeRefreshLayout>(ViewIds.historySwipeLayout).isRefreshing =
                false
        }
    }

    private fun initialize() {
        setupList()
        setupToolbar()
    }
}
