/*
 * Shows a fund's account transactions for a date range picked in a date tag view, starting with
 * today. Each load sends the intent's type id and the stored start and end dates to the
 * transactions repository, then replaces the list adapter and recomputes the debit, credit and
 * balance totals. A date change or a swipe-to-refresh starts a new load with the stored dates. An
 * error result shows its message and closes the page.
 */
package com.cylaren.trader.controller.fund

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapter.BaseListAdapter
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.view.DateTagView
import app.media.DialogHelper
import util.ViewUtils
import app.data.repository.ErrorLogger
import app.context.ViewIds
import app.data.fund.FundResult
import app.data.fund.FundTransactionsRepository
import app.settings3.AppSettings
import app.dto.AccountTransaction
import java.util.ArrayList
import java.util.Calendar

class FundTransactionsPage : BaseActivity() {
    /**
     * Filled from the intent's "typeId" extra by readTypeId; stays empty if that fails.
     */
    private var typeId: String = ""
    /**
     * Both dates are set to today by setupDateTags before the first load and replaced on each tag
     * change; they are passed to the repository unchanged, null included.
     */
    private var startDate: String? = null
    private var endDate: String? = null

    private fun onRefresh() {
        loadTransactions()
        // The swipe indicator is cleared as soon as the request has been started, without waiting
        // for its callbacks.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
    }

    @SuppressLint("SetTextI18n")
    private fun createItemFor(item: AccountTransaction): View {
        val view = ViewUtils.inflate(this, R.layout.layout_fund_transaction_item)

        DialogHelper.setLongText(
            view.findViewById<TextView>(ViewIds.lastBalanceTextView),
            item.balance.toLong(),
            false
        )
        // Shows one row's net movement: credit 500 and debit 200 give 300.
        DialogHelper.setLongColored(
            view.findViewById<TextView>(ViewIds.creditTextView),
            item.creditAmount.toLong() - item.debitAmount.toLong(),
            false
        )

        // When the helper leaves a field empty, "--" is shown instead.
        if (view.findViewById<TextView>(ViewIds.lastBalanceTextView).text.isBlank()) {
            view.findViewById<TextView>(ViewIds.lastBalanceTextView).text = "--"
        }
        if (view.findViewById<TextView>(ViewIds.creditTextView).text.isBlank()) {
            view.findViewById<TextView>(ViewIds.creditTextView).text = "--"
        }

        view.findViewById<TextView>(ViewIds.branchTextView).text = "${getString(R.string.branch)}: ${item.branchName}"
        view.findViewById<TextView>(ViewIds.descriptionTextView).text = item.comments
        view.findViewById<TextView>(ViewIds.transactionDateTextView).text = item.transactionDate

        return view
    }

    private fun loadTransactions() {
        // Each call builds a new request, and on success the adapter is replaced with a copy of
        // the result list rather than updated in place.
        FundTransactionsRepository().getTransactions(typeId, startDate, endDate)
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("fundTransactionsPage"))
            .onSuccess { result ->
                when (result) {
                    is FundResult.Success -> {
                        findViewById<ListView>(ViewIds.listView).adapter =
                            TransactionAdapter(ArrayList(result.data))
                        updateSummary(result.data)
                    }
                    else -> {
                        showMessage((result as FundResult.Error).message)
                        finish()
                    }
                }
            }.onResult {
                finish()
            }
    }

    private fun initViews() {
        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).setOnRefreshListener {
            onRefresh()
        }
        setupTitle()
        setupDateTags()
        // setupDateTags must run first so the initial load uses today's dates.
        loadTransactions()
    }

    private fun setupDateTags() {
        findViewById<DateTagView>(ViewIds.dateTagView).selectTodayTag()
        findViewById<DateTagView>(ViewIds.dateTagView).canDeselectTag = false

        // Start and end get the same date string, so the first query covers today only.
        Calendar.getInstance().toDateString().let { date ->
            startDate = date
            endDate = date
        }
        // The lambda parameters shadow the fields, so the setters are what update the stored
        // range; a null date from the view is stored as null.
        findViewById<DateTagView>(ViewIds.dateTagView).setOnDateChangeListener { startDate, endDate ->
            setStartDate(startDate?.toDateString())
            setEndDate(endDate?.toDateString())

            loadTransactions()
        }
    }

    fun setupTitle() {
        setActionBarTitleRes(R.string.transactions)
    }

    private fun newSettings(): AppSettings {
        return AppSettings()
    }

    private fun updateSummary(list: List<AccountTransaction>) {
        // These defaults stay visible when the list is empty.
        findViewById<TextView>(ViewIds.debtorTextView).text = "0"
        findViewById<TextView>(ViewIds.creditorTextView).text = "0"
        findViewById<TextView>(ViewIds.remainedTextView).text = "--"

        if (list.isNotEmpty()) {
            // Debits are negated before summing, so debits of 100 and 250 show as -350.
            list.sumOf { -it.debitAmount.toLong() }.let { amount ->
                DialogHelper.setLongColored(
                    findViewById<TextView>(ViewIds.debtorTextView),
                    amount,
                    newSettings().isNumberSignShown()
                )
            }
            list.sumOf { it.creditAmount.toLong() }.let { amount ->
                DialogHelper.setLongColored(
                    findViewById<TextView>(ViewIds.creditorTextView),
                    amount,
                    newSettings().isNumberSignShown()
                )
            }
            // The remaining amount is the last row's balance, so it depends on the order in which
            // the repository returns rows.
            list.last().balance.toLong().let { amount ->
                DialogHelper.setLongColored(
                    findViewById<TextView>(ViewIds.remainedTextView),
                    amount,
                    newSettings().isNumberSignShown()
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_transactions)
        if (!readTypeId()) {
            finish()
        }
        initViews()
    }

    fun setStartDate(date: String?) {
        startDate = date
    }

    fun setEndDate(date: String?) {
        endDate = date
    }

    private fun readTypeId(): Boolean {
        return try {
            // A null "typeId" returns false directly; missing extras throw on the !! and are
            // caught.
            typeId = intent.extras!!.getString("typeId") ?: return false
            true
        } catch (_: Exception) {
            false
        }
    }

    private inner class TransactionAdapter(data: ArrayList<AccountTransaction>) : BaseListAdapter<AccountTransaction>(
        this@FundTransactionsPage,
        data,
        this@FundTransactionsPage.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
    ) {
        override fun createItemView(item: AccountTransaction?, position: Int): View {
            // The cast throws on a null item.
            return createItemFor(item as AccountTransaction)
        }
    }
}
