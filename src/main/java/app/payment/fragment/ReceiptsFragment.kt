/*
 * Shows receipts in a paged list, filtered by the host page's date range and sorted by a column
 * the user picks. Each receipt row opens a detail dialog, and a receipt that is in progress can be
 * cancelled from it. onRefresh rebuilds the header, the sort icons and a fresh ReceiptsAdapter,
 * and that adapter reads sortField and sortOrder every time it loads a page. A successful cancel
 * shows a loading dialog and schedules a delayed refresh on refreshHandler, which onDestroyView
 * removes. Screenshots rebuild the header and the visible rows into a separate layout.
 */
package app.payment.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.Receipt
import app.media.DateUtils
import app.media.DialogHelper
import app.media.NumberFormatter
import app.ui.PaginatedListAdapter
import app.ui.ScreenshotProvider
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setSortListeners
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.extension.updateSortIcon
import com.cylaren.trader.controller.payment.PaymentsPage
import co.belnetro.helper.ui.fragment.BaseFragment
import util.ViewUtils
import trader.repository.request.ReceiptRepository

class ReceiptsFragment : BaseFragment(), ScreenshotProvider {
    private var receiptDialog: Dialog? = null
    private var deleteDialog: Dialog? = null
    private val refreshHandler = android.os.Handler()
    /**
     * While this is non-null, a delayed refresh is queued on refreshHandler and its loading dialog
     * is still showing.
     */
    private var pendingRefresh: Runnable? = null
    
    
    /**
     * Holds "date", "resultId" or "amount". Sort header clicks write it, and loadPage and
     * updateSortHeaders read it.
     */
    private var sortField = "date"
    /**
     * Holds "asc" or "desc". A new fragment starts with the newest dates first.
     */
    private var sortOrder = "desc"
    
    override fun getLayoutId(): Int = R.layout.layout_payments
    
    /**
     * Each instance loads its pages through loadPage, so replacing the adapter restarts paging
     * with the current filters and sort.
     */
    inner class ReceiptsAdapter(activity: Activity) : PaginatedListAdapter(activity) {
        override fun loadPage(page: Int, onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
            // The host activity must be a PaymentsPage, or this cast throws. A null fromDate or
            // toDate is passed on as null.
            val fromDate = (this@ReceiptsFragment.activity as PaymentsPage).fromDate?.toDateString()
            val toDate = (this@ReceiptsFragment.activity as PaymentsPage).toDate?.toDateString()
            // Builds a one-key JSON object. For example, sortField "amount" with sortOrder "asc"
            // gives {"amount":"asc"}.
            val sortParam = """{"$sortField":"$sortOrder"}"""
            
            // Requests 30 receipts per page.
            ReceiptRepository().getReceipts(fromDate, toDate, sortParam, page, 30)
                .addHandler(ErrorLogger("receiptsFragment"))
                .runOn(viewLifecycleOwner.lifecycleScope, requireActivity())
                .onSuccess { list -> onReceivedData(list?.let { PaginatedListAdapter.PageResult(it.hasMorePages(page), it.data as ArrayList<Any>) }) }
                .onResult { onReceivedData(null) }
        }
        
        override fun createItemView(item: Any?, position: Int): View {
            return createReceiptView(item as Receipt)
        }
    }
    
    override fun onDestroyView() {
        // Drops the queued refresh, because its Runnable calls requireView() and would fail once
        // the view is gone.
        refreshHandler.removeCallbacksAndMessages(null)
        // The dropped Runnable would have dismissed the loading dialog, so it is dismissed here
        // instead.
        if (pendingRefresh != null) {
            pendingRefresh = null
            DialogHelper.dismissLoading()
        }
        super.onDestroyView()
    }
    
    /**
     * Fills a detail dialog from one receipt and keeps it in receiptDialog so a successful cancel
     * can close it.
     */
    private fun showReceiptDetails(receipt: Receipt) {
        val layout = inflateView(R.layout.dialog_receipt)
        receiptDialog = DialogHelper.showViewDialog(requireActivity(), layout)
        
        layout.findViewById<TextView>(ViewIds.requestNumberTextView).text = receipt.number
        layout.findViewById<TextView>(ViewIds.bankAccountTextView).text = receipt.bankAccountTitle
        layout.findViewById<TextView>(ViewIds.receiptNumberTextView).text = receipt.declerationNumber
        layout.findViewById<TextView>(ViewIds.depositTypeTextView).text = receipt.receiptRequestTypeTitle
        layout.findViewById<TextView>(ViewIds.conditionTextView).text = receipt.summary
        layout.findViewById<TextView>(ViewIds.requestDateTextView).text = DateUtils.toPersianDate(receipt.date)
        layout.findViewById<TextView>(ViewIds.amountBottomTextView).text = NumberFormatter.formatWithUnit(receipt.amount.toString())
        layout.findViewById<TextView>(ViewIds.receiptDateTextView).text = DateUtils.toPersianDate(receipt.receiptDate)
        layout.findViewById<TextView>(ViewIds.sourceAccountNumberTextView).text = receipt.sourceAccountNumber
        layout.findViewById<TextView>(ViewIds.rejectReasonTextView).text = receipt.getReasonTitle()
        
        val deleteButton = layout.findViewById<TextView>(ViewIds.deleteButton)
        // The delete button's visibility follows receipt.isInProgress.
        deleteButton.setVisibilityState(receipt.isInProgress)
        deleteButton.setOnClickListener {
            confirmDelete(receipt)
        }
    }
    
    /**
     * Nothing is cancelled until the user confirms the dialog.
     */
    private fun confirmDelete(receipt: Receipt) {
        DialogHelper.showConfirmDialogRes(requireActivity(), R.string.delete, R.string.delete_description, onYes = {
            deleteReceipt(receipt)
        })
    }
    
    private fun deleteReceipt(receipt: Receipt) {
        ReceiptRepository().cancelReceipt(receipt.id)
            .enableLoading()
            .addHandler(ErrorLogger("receiptsFragment"))
            .enableErrorToast()
            .runOn(viewLifecycleOwner.lifecycleScope, requireActivity())
            .onSuccess {
                // A false result leaves the dialogs open and schedules no refresh.
                if (it) {
                    // Show loading dialog for 3 seconds, then refresh
                    activity?.let { activity ->
                        DialogHelper.showLoading(activity)
                        // The refresh runs on a 3000 ms delay while the loading dialog is shown.
                        // The callback uses requireView(), so it is removed in onDestroyView before
                        // the view is gone.
                        pendingRefresh = Runnable {
                            // Cleared first so that onDestroyView no longer sees a pending refresh
                            // once this has started.
                            pendingRefresh = null
                            onRefresh()
                            DialogHelper.dismissLoading()
                        }.also { refreshHandler.postDelayed(it, 3000) }
                    }
                    deleteDialog?.dismiss()
                    // Closes the detail dialog of the receipt that was just cancelled.
                    receiptDialog?.dismiss()
                }
            }
    }
    
    /**
     * Resets the date header text and the sort icons, then installs a new adapter, which reloads
     * from the first page.
     */
    override fun onRefresh() {
        val dateLayout = requireView().findViewById<View>(ViewIds.headerLayout)
        setDateHeader(dateLayout)
        updateSortHeaders()
        setupList()
    }
    
    @SuppressLint("InlinedApi")
    override fun captureScreenshot(context: Context, slug: String?, content: suspend (LinearLayout) -> Unit) = super.captureScreenshot(context, slug, content)
    
    override fun takeScreenshot() {
        // Builds the image in a separate layout: a newly inflated header followed by the rows
        // currently on screen.
        captureScreenshot(requireContext(), getString(R.string.slug_receipt)) { layout ->
            val adapter = requireView().findViewById<ListView>(ViewIds.listView).adapter as ReceiptsAdapter
            
            val receiptHeader = ViewUtils.inflate(requireContext(), R.layout.layout_payment_header)
            setDateHeader(receiptHeader)
            layout.addView(receiptHeader)
            // The range starts at the list's first visible position and is bounded by the number
            // of items the adapter holds.
            val range = getVisibleRange(requireView().findViewById<ListView>(ViewIds.listView).firstVisiblePosition, adapter.count)
            
            for (position in range) {
                val item = adapter.getItem(position)
                // Only Receipt items get a row. Any other adapter item is left out of the
                // screenshot.
                if (item is Receipt) {
                    layout.addView(adapter.createItemView(item, position))
                }
            }
        }
    }
    
    private fun setDateHeader(dateLayout: View) {
        dateLayout.findViewById<TextView>(ViewIds.dateColumnTextView).setText(R.string.request_date)
    }
    
    
    /**
     * Builds one list row with date, amount and summary. The summary is tinted with the receipt's
     * own text colour, and tapping the row opens its details.
     */
    private fun createReceiptView(receipt: Receipt): View = inflateView(R.layout.layout_payment_item).apply {
        findViewById<TextView>(ViewIds.dateTextView).text = DateUtils.toPersianDate(receipt.date)
        
        findViewById<TextView>(ViewIds.amountTextView).text = NumberFormatter.formatWithUnit(receipt.amount.toString())
        findViewById<TextView>(ViewIds.conditionTextView).apply {
            text = receipt.summary
            setTextColor(receipt.textColor)
        }
        
        
        setOnClickListener {
            showReceiptDetails(receipt)
        }
    }
    
    /**
     * Shows which column is sorted and wires the header clicks that change the sort.
     */
    private fun updateSortHeaders() {
        val headers = listOf(
                requireView().findViewById<TextView>(ViewIds.statusColumnTextView),
                requireView().findViewById<TextView>(ViewIds.priceColumnTextView),
                requireView().findViewById<TextView>(ViewIds.dateColumnTextView)
        )
        
        // Clears every icon first so only the active column ends up marked.
        headers.forEach { it.updateSortIcon(false, 0) }
        
        // Direction code 0 means ascending and 1 means descending. Any sortField other than
        // "resultId" or "amount" is drawn on the date column.
        when (sortField) {
            "resultId" -> requireView().findViewById<TextView>(ViewIds.statusColumnTextView).updateSortIcon(true, if (sortOrder == "asc") 0 else 1)
            "amount" -> requireView().findViewById<TextView>(ViewIds.priceColumnTextView).updateSortIcon(true, if (sortOrder == "asc") 0 else 1)
            else -> requireView().findViewById<TextView>(ViewIds.dateColumnTextView).updateSortIcon(true, if (sortOrder == "asc") 0 else 1)
        }
        
        // The clicked header view is compared by identity against the three column views to pick
        // the field. The adapter is then rebuilt so the list reloads with the new order.
        headers.setSortListeners { field, order ->
            sortOrder = order
            when (field) {
                requireView().findViewById<TextView>(ViewIds.statusColumnTextView) -> sortField = "resultId"
                requireView().findViewById<TextView>(ViewIds.priceColumnTextView) -> sortField = "amount"
                requireView().findViewById<TextView>(ViewIds.dateColumnTextView) -> sortField = "date"
            }
            val ascending = sortOrder == "asc"
            field.updateSortIcon(true, if (ascending) 0 else 1)
            setupList()
        }
    }
    
    /**
     * Called on every refresh and every sort change. Each call replaces the adapter and sets the
     * swipe listener again.
     */
    private fun setupList() {
        requireView().findViewById<ListView>(ViewIds.listView).setAdapter(ReceiptsAdapter(requireActivity()))
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).setOnRefreshListener {
            onRefresh()
            // The spinner is stopped straight away, because the new adapter loads its pages on its
            // own.
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        }
    }
}
