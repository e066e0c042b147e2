/*
 * Shows the account's transactions for a chosen date range as a list, with a footer of totals, a
 * search dialog and a shareable screenshot. refreshList installs a fresh TransactionsAdapter whose
 * loadPage requests the transactions through AccountRepository and filters them in memory against
 * the member filter fields. The dialog, the date tags and the accumulative checkbox only change
 * those fields and then call refreshList, so every change goes through a full reload. The
 * unfiltered result is kept in transactions, and both the on-screen footer and the screenshot
 * footer total it.
 */
package com.cylaren.trader.controller.transactions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.view.DateTagView
import app.ui.AnalyticsLogger
import app.ui.PaginatedListAdapter
import core.ResultHandler
import app.ui.ScreenshotProvider
import app.dto.Transaction as TransactionDTO
import java.util.Calendar
import app.data.repository.ErrorLogger
import app.account.AccountRepository
import app.data.repository.TimedRequestFlow
import app.media.ActivityProvider
import app.context.ViewIds
import app.settings3.AppSettings
import util.ViewUtils
import app.media.DateUtils
import app.media.DialogHelper
import app.media.NumberFormatter

class TransactionsPage : BaseActivity(), ScreenshotProvider, ResultHandler {
    /**
     * Null until setupDateFilter runs; a null date is sent to the request as an empty string.
     */
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    /**
     * -1 disables the type filter; any other value is an index into the transaction_types_name
     * string array.
     */
    private var searchType: Int = -1
    /**
     * Empty filters match every row, because contains("") is always true.
     */
    private var debtorFilter: String = ""
    private var creditorFilter: String = ""
    private var remainingFilter: String = ""
    private var descriptionFilter: String = ""
    /**
     * The last unfiltered list returned by the server, so the footer totals ignore the search
     * filters.
     */
    private var transactions: List<TransactionDTO> = emptyList()
    /**
     * Toolbar filter icon, kept so the dialog can switch its image between the outline and filled
     * states.
     */
    private lateinit var searchView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transactions)
        AnalyticsLogger.logWithParam("page_opened", "source", "transaction")
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The shared result handling runs first, and the list is reloaded only on RESULT_OK.
        handleActivityResult(this, requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            refreshList()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Inner class so page loading can read the activity's dates, filters and checkbox directly.
     */
    inner class TransactionsAdapter(activity: Activity) : PaginatedListAdapter(activity) {
        override fun loadPage(page: Int, callback: (PaginatedListAdapter.PageResult?) -> Unit) {
            val startString = startDate?.toDateString()
            val endString = endDate?.toDateString()

            // The checkbox is read when the request is made, so it must be checked before the
            // adapter is rebuilt.
            val accumulative = findViewById<CheckBox>(ViewIds.accumulativeCheckBox).isChecked
            TimedRequestFlow {
                AccountRepository().getAccountTransactions(startString.orEmpty(), endString.orEmpty(), accumulative, "Fa")
            }.collect().addHandler(ErrorLogger("transactionsPage"))
                .runOn(lifecycleScope, this@TransactionsPage)
                .onSuccess { list ->
                    callback(buildResult(list, page))
                }
                .onResult {
                    callback(null)
                }
        }

        // Keeps the loaded transactions for the totals and returns them with the search filters applied.
        fun buildResult(list: List<TransactionDTO>?, page: Int): PaginatedListAdapter.PageResult {
            @Suppress("UNCHECKED_CAST")
            transactions = (list as ArrayList<TransactionDTO>?)?.toList() ?: emptyList()
            // Totals are drawn only for the first page, and this is posted to the UI thread
            // because it touches views.
            if (page == 1) {
                runOnUiThread {
                    val footerView = findViewById<View>(ViewIds.footerLayout)
                    updateTotals(footerView, transactions)
                }
            }

            // The type filter compares display titles, so the selected index is turned back into
            // its title, and an empty title means no type filter.
            val typeTitle = if (searchType == -1) {
                ""
            } else {
                resources.getStringArray(R.array.transaction_types_name)[searchType]
            }

            // Numeric filters are substring matches on the number's decimal text. For example,
            // debtorFilter "50" matches debits of 50, -50 and 1500. The description match is
            // case-sensitive.
            val filteredList =
                transactions.asSequence()
                    .filter { it.transactionTypeTitle == typeTitle || typeTitle == "" }
                    .filter { it.description.contains(descriptionFilter) }
                    .filter { it.debit.toString().contains(debtorFilter) }
                    .filter { it.credit.toString().contains(creditorFilter) }
                    .filter { it.lastBalance.toString().contains(remainingFilter) }
                    .toList()

            return PaginatedListAdapter.PageResult(false, ArrayList(filteredList))
        }

        override fun createItemView(item: Any?, position: Int): View {
            // Items come from buildResult, so they are assumed to be TransactionDTO.
            return createTransactionView(item as TransactionDTO)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun createTransactionView(item: TransactionDTO): View {
        val view = inflateItem(R.layout.layout_transaction_item)
        val transaction = item

        // The balance column is colored, and no plus sign is shown for it.
        DialogHelper.setLongColored(
            view.findViewById<TextView>(ViewIds.lastBalanceTextView),
            transaction.lastBalance,
            false
        )

        // This column shows the net amount credit minus debit. For example, credit 0 and debit 200
        // shows -200.
        DialogHelper.setLongText(
            view.findViewById<TextView>(ViewIds.creditTextView),
            transaction.credit - transaction.debit,
            false
        )

        // In accumulative mode the row prefixes the description with its type title, since types
        // are otherwise not shown.
        view.findViewById<TextView>(ViewIds.descriptionTextView).text =
            (if (findViewById<CheckBox>(ViewIds.accumulativeCheckBox).isChecked) {
                transaction.transactionTypeTitle + " - "
            } else {
                ""
            }) + transaction.description

        // Transaction type ids 3 and 4 get the positive and negative colors, and every other id
        // uses the normal page text color.
        view.findViewById<TextView>(ViewIds.descriptionTextView).setTextColor(
            ActivityProvider.getColor2(
                when (transaction.transactionTypeId) {
                    3 -> R.color.positiveColor
                    4 -> R.color.negativeColor
                    else -> R.color.pageText
                }
            )
        )

        view.findViewById<TextView>(ViewIds.transactionDateTextView).text =
            DateUtils.toPersianDate(transaction.transactionDate)

        // The Persian date set above is overwritten with a date-time when accumulative mode is
        // off, so only accumulative rows keep the plain date.
        if (!findViewById<CheckBox>(ViewIds.accumulativeCheckBox).isChecked) {
            view.findViewById<TextView>(ViewIds.transactionDateTextView).text =
                DateUtils.formatDateTime(transaction.transactionDate)
        }

        return view
    }

    private fun setupToolbar() {
        setActionBarTitleRes(R.string.transactions)
        // Toggling the checkbox reloads, because both the request and the row layout depend on it.
        findViewById<CheckBox>(ViewIds.accumulativeCheckBox)
            .setOnCheckedChangeListener { _, _ -> refreshList() }

        searchView = addLeftIcon(R.drawable.icon_filter_outline_white) {
            AnalyticsLogger.logWithParam("filter_button_clicked", "source", "transactions")
            showSearchDialog()
        }
        // The share icon builds the screenshot through takeScreenshot.
        addLeftIcon(R.drawable.icon_share) { takeScreenshot() }
    }

    private fun updateTotals(view: View, list: List<TransactionDTO>) {
        // Defaults are written first, so an empty list leaves the footer at 0, 0 and "--".
        view.findViewById<TextView>(ViewIds.debtorTextView).text = "0"
        view.findViewById<TextView>(ViewIds.creditorTextView).text = "0"
        view.findViewById<TextView>(ViewIds.remainedTextView).text = "--"
        val settings = AppSettings()
        if (list.isNotEmpty()) {
            var totalDebit = 0L
            for (item in list) {
                // Debits are negated before summing. For example, debits of -100 and -50 give a
                // total of 150.
                totalDebit += -item.debit
            }
            DialogHelper.setLongColored(
                view.findViewById<TextView>(ViewIds.debtorTextView),
                totalDebit,
                settings.isNumberSignShown()
                )

            var totalCredit = 0L
            for (item in list) {
                totalCredit += item.credit
            }
            DialogHelper.setLongColored(
                view.findViewById<TextView>(ViewIds.creditorTextView),
                totalCredit,
                settings.isNumberSignShown()
                )

            // The remaining balance is taken from the last item's lastBalance, so it depends on
            // the order the server returns.
            list.last().lastBalance.let {
                DialogHelper.setLongColored(
                    view.findViewById<TextView>(ViewIds.remainedTextView),
                    it,
                    settings.isNumberSignShown()
                    )
            }
        }
    }

    private fun setupDateFilter() {
        startDate = Calendar.getInstance()
        // Both dates refer to the same Calendar instance, which makes the default range a single
        // day.
        endDate = startDate
        // Tag 0 is preselected, and deselecting is disabled so a range is always chosen.
        findViewById<DateTagView>(ViewIds.dateTagView).setSelectedTag(0)
        findViewById<DateTagView>(ViewIds.dateTagView).canDeselectTag = false
        findViewById<DateTagView>(ViewIds.dateTagView)
            .setOnDateChangeListener { start, end ->
                startDate = start
                endDate = end
                // Each new range from the tag view replaces both dates and reloads.
                refreshList()
            }
    }

    private fun refreshList() {
        // A new adapter discards all loaded pages, so the next load starts again from page 1.
        findViewById<ListView>(ViewIds.listView).adapter =
            TransactionsAdapter(this)

        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
            .setOnRefreshListener {
                // The swipe listener is re-registered on every refresh. The spinner is cleared as
                // soon as the new adapter is set, without waiting for the load to finish.
                refreshList()
                findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
            }
    }

    private fun initViews() {
        refreshList()
        // initViews calls refreshList before setupDateFilter assigns the dates.
        setupToolbar()
        setupDateFilter()
    }

    private fun showSearchDialog() {
        val view: View = ViewUtils.inflate(this, R.layout.dialog_transactions_search)
        val alertDialog = DialogHelper.showViewDialog(this, view)
        // The chosen type stays local until the select button is pressed, so dismissing the dialog
        // in any other way leaves searchType unchanged.
        var selectedType: Int = searchType

        view.findViewById<EditText>(ViewIds.typeEditText).setOnClickListener {
            DialogHelper.showSelectDialog(this@TransactionsPage, R.array.transaction_types_name, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(position: Int) {
                    selectedType = position
                    view.findViewById<EditText>(ViewIds.typeEditText).setText(
                        resources.getStringArray(R.array.transaction_types_name)[position]
                    )
                }
            })
        }

        // Formatting is bound to each numeric field before it is filled with the stored filter
        // text.
        NumberFormatter.bindNumberFormatting(view.findViewById<EditText>(ViewIds.debtorEditText))
        view.findViewById<EditText>(ViewIds.debtorEditText).setText(debtorFilter)
        NumberFormatter.bindNumberFormatting(view.findViewById<EditText>(ViewIds.creditorEditText))
        view.findViewById<EditText>(ViewIds.creditorEditText).setText(creditorFilter)
        NumberFormatter.bindNumberFormatting(view.findViewById<EditText>(ViewIds.remainingEditText))
        view.findViewById<EditText>(ViewIds.remainingEditText).setText(remainingFilter)
        view.findViewById<EditText>(ViewIds.descriptionEditText).setText(descriptionFilter)

        // The type field is refilled from the current filter so that reopening the dialog shows
        // it.
        if (searchType != -1) {
            view.findViewById<EditText>(ViewIds.typeEditText).setText(
                resources.getStringArray(R.array.transaction_types_name)[searchType]
            )
        }

        view.findViewById<TextView>(ViewIds.clearTextView).setOnClickListener {
            // Clearing resets every filter to its match-all value and restores the outline icon.
            searchType = -1
            debtorFilter = ""
            creditorFilter = ""
            remainingFilter = ""
            descriptionFilter = ""
            searchView.findViewById<ImageView>(ViewIds.imageView).setImageResource(
                R.drawable.icon_filter_outline_white
            )
            alertDialog.dismiss()
            refreshList()
        }

        view.findViewById<TextView>(ViewIds.selectTextView).setOnClickListener {
            // The filters are committed only here. Each numeric field is passed through
            // NumberFormatter.parseNumber, so the stored text is what gets compared with the raw
            // numbers.
            searchType = selectedType
            debtorFilter =
                if (view.findViewById<EditText>(ViewIds.debtorEditText).text.isEmpty()) {
                    ""
                } else {
                    NumberFormatter.parseNumber(
                        view.findViewById<EditText>(ViewIds.debtorEditText).text.toString()
                    ).toString()
                }

            creditorFilter =
                if (view.findViewById<EditText>(ViewIds.creditorEditText).text.isEmpty()) {
                    ""
                } else {
                    NumberFormatter.parseNumber(
                        view.findViewById<EditText>(ViewIds.creditorEditText).text.toString()
                    ).toString()
                }

            remainingFilter =
                if (view.findViewById<EditText>(ViewIds.remainingEditText).text.isEmpty()) {
                    ""
                } else {
                    NumberFormatter.parseNumber(
                        view.findViewById<EditText>(ViewIds.remainingEditText).text.toString()
                    ).toString()
                }

            // Description text is stored as typed, with no parsing.
            descriptionFilter =
                view.findViewById<EditText>(ViewIds.descriptionEditText).text.toString()
            // The filled icon marks that a search is active, even if every field was left empty.
            searchView.findViewById<ImageView>(ViewIds.imageView).setImageResource(
                R.drawable.icon_filter_white
            )
            alertDialog.dismiss()
            refreshList()
        }
    }

    override fun takeScreenshot() {
        // The screenshot container is filled with a header, copies of the visible rows and a
        // footer.
        val slug = getString(R.string.slug_transactions)
        captureScreenshot(this, slug) { container ->
            val adapter = findViewById<ListView>(ViewIds.listView).adapter as TransactionsAdapter
            container.addView(
                ViewUtils.inflate(this@TransactionsPage, R.layout.layout_transactions_header)
            )

            // Only the rows currently visible in the list go into the screenshot.
            val visibleRange = getVisibleRange(
                findViewById<ListView>(ViewIds.listView).firstVisiblePosition,
                adapter.count
            )
            // The range is inclusive at both ends, and each row is built anew through the adapter
            // rather than copied from the screen.
            for (i in visibleRange.first..visibleRange.last) {
                val item = adapter.getItem(i)
                // Only TransactionDTO items become rows, so any other adapter item is skipped.
                if (item is TransactionDTO) {
                    container.addView(adapter.createItemView(item, i))
                }
            }

            container.addView(
                ViewUtils.inflate(this@TransactionsPage, R.layout.layout_transactions_footer).also {
                    // The screenshot footer shows the unfiltered totals from transactions, even
                    // when only filtered rows appear above it.
                    updateTotals(it, transactions)
                }
            )
        }
    }
}
