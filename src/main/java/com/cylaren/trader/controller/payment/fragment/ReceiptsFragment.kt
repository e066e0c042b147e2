/*
 * Shows a sortable, paged list of receipts with pull-to-refresh, a detail dialog, deletion and
 * screenshot capture. onRefresh sets the header title, redraws the sort indicators and binds a
 * fresh ReceiptsAdapter, whose loadPage requests each page with the host PaymentsPage's date range
 * and the current sortColumn and sortOrder. Tapping a row opens the detail dialog, and its delete
 * button leads through a confirmation to a delete request and a delayed refresh. Views come from
 * findCachedView, whose cache is emptied in onDestroyView so a recreated view never reuses the old
 * hierarchy's views.
 */
package com.cylaren.trader.controller.payment.fragment

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.bindSortHeaders
import com.cylaren.trader.controller.helper.extension.formatDate
import com.cylaren.trader.controller.helper.extension.setSortIndicator
import com.cylaren.trader.controller.helper.extension.setTextOrHide
import com.cylaren.trader.controller.payment.PaymentsPage
import com.cylaren.trader.data.dto.ReceiptDto
import util.AmountFormatter
import util.DateFormatter
import util.DialogHelper
import api.ReceiptRequestBuilder
import ui.Fonts
import network.AnalyticsEvent
import paging.Paginated
import paging.ReceiptPagedAdapter

class ReceiptsFragment : BaseFragment(), Paginated {
    private var deleteDialog: Dialog? = null
    private var detailDialog: Dialog? = null
    override val layoutId: Int
        get() = R.layout.layout_payments
    /**
     * Maps a view id to the view found for it in the current hierarchy; it is only valid until
     * onDestroyView clears it.
     */
    private var viewCache = mutableMapOf<Int, View>()
    /**
     * Both sort fields start as date descending, are changed by header clicks and are read by
     * loadPage on every page request.
     */
    private var sortColumn: String = "date"
    private var sortOrder: String = "desc"

    override fun onRefresh() {
        // The !! throws if headerLayout is missing from the layout.
        setHeaderTitle(findCachedView(R.id.headerLayout)!!)
        updateSortColumns()
        setupList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a recreated view would get views from the destroyed hierarchy out of the
        // cache.
        clearViewCache()
    }

    // Views are looked up once and kept until the view is destroyed.
    override fun findCachedView(id: Int): View? {
        viewCache[id]?.let { return it }
        // A miss returns null without caching anything, so a later call tries the lookup again.
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    private fun showReceiptDetails(receipt: ReceiptDto) {
        val view = inflateView(R.layout.dialog_receipt)
        // The dialog is kept so that a successful delete can dismiss it.
        detailDialog = DialogHelper.showDialog(requireActivity(), view)
        view.findViewById<TextView>(R.id.requestNumberTextView).text = receipt.requestNumber
        view.findViewById<TextView>(R.id.bankAccountTextView).text = receipt.bankAccount
        view.findViewById<TextView>(R.id.receiptNumberTextView).text = receipt.receiptNumber
        view.findViewById<TextView>(R.id.depositTypeTextView).text = receipt.depositType
        view.findViewById<TextView>(R.id.conditionTextView).text = receipt.condition
        view.findViewById<TextView>(R.id.requestDateTextView).text = DateFormatter.formatDate(receipt.requestDate)
        view.findViewById<TextView>(R.id.amountBottomTextView).text = AmountFormatter.format(receipt.amount.toString())
        view.findViewById<TextView>(R.id.receiptDateTextView).text = DateFormatter.formatDate(receipt.receiptDate)
        view.findViewById<TextView>(R.id.sourceAccountNumberTextView).text = receipt.sourceAccountNumber
        view.findViewById<TextView>(R.id.rejectReasonTextView).text = receipt.rejectReason
        view.findViewById<TextView>(R.id.deleteButton).setTextOrHide(deleteLabel = receipt.deleteLabel)
        view.findViewById<TextView>(R.id.deleteButton).setOnClickListener {
            confirmDelete(receipt)
        }
    }

    private fun confirmDelete(receipt: ReceiptDto) {
        DialogHelper.showConfirmDialog(
            activity = requireActivity(),
            message = R.string.delete,
            positive = R.string.delete_description,
            onConfirm = {
                val request = ReceiptRequestBuilder()
                    .byReceiptId(receiptId = receipt.id)
                    .delete()
                    .withEvent(AnalyticsEvent("receiptsFragment"))
                    .build()
                request.attach(viewLifecycleOwner.lifecycleScope, requireActivity())
                    .onSuccess {
                        // Only a true result refreshes the list and closes the dialogs; false does
                        // nothing.
                        if (it) {
                            activity?.let {
                                DialogHelper.showProgressDialog(it)
                                // Waits 3000 ms before refreshing. If the view is gone by then,
                                // the refresh is skipped, but the progress dialog is still hidden.
                                Handler().postDelayed({
                                    if (view != null) onRefresh()
                                    DialogHelper.hideProgressDialog()
                                }, 3000)
                            }
                            deleteDialog?.dismiss()
                            // The dialogs close at once, while the progress dialog stays up until
                            // the delayed task runs.
                            detailDialog?.dismiss()
                        }
                    }
            }
        )
    }

    private fun buildItemView(receipt: ReceiptDto): View {
        val view = inflateView(R.layout.layout_payment_item)
        view.findViewById<TextView>(R.id.dateTextView).text = DateFormatter.formatDate(receipt.requestDate)
        view.findViewById<TextView>(R.id.amountTextView).text = AmountFormatter.format(receipt.amount.toString())
        view.findViewById<TextView>(R.id.conditionTextView).text = receipt.condition
        // The status text is coloured with the colour value carried by the receipt itself.
        view.findViewById<TextView>(R.id.conditionTextView).setTextColor(receipt.color)
        view.setOnClickListener {
            showReceiptDetails(receipt)
        }
        return view
    }

    private fun updateSortColumns() {
        val views = listOf(
            findCachedView(R.id.statusColumnTextView) as TextView,
            findCachedView(R.id.priceColumnTextView) as TextView,
            findCachedView(R.id.dateColumnTextView) as TextView
        )
        // All three headers are cleared first, so only the active column shows an indicator.
        views.forEach { setSortIndicator(it, false, 0) }
        // Any sortColumn other than "resultId" or "amount" maps to the date column.
        val targetView = when (sortColumn) {
            "resultId" -> findCachedView(R.id.statusColumnTextView) as TextView
            "amount" -> findCachedView(R.id.priceColumnTextView) as TextView
            else -> findCachedView(R.id.dateColumnTextView) as TextView
        }
        // Any order other than "asc" gives 1. For example, "desc" gives 1 and "asc" gives 0.
        setSortIndicator(targetView, true, if (sortOrder != "asc") 1 else 0)
        bindSortHeaders(views) { clickedView, order ->
            sortOrder = order
            // Views are matched against the cached header views. A click on any other view leaves
            // sortColumn unchanged, but sortOrder is still updated.
            when (clickedView) {
                findCachedView(R.id.statusColumnTextView) -> sortColumn = "resultId"
                findCachedView(R.id.priceColumnTextView) -> sortColumn = "amount"
                findCachedView(R.id.dateColumnTextView) -> sortColumn = "date"
            }
            setSortIndicator(clickedView, true, if (sortOrder != "asc") 1 else 0)
            // Rebinding the adapter restarts paging under the new sort.
            setupList()
        }
    }

    private fun setupList() {
        val listView = findCachedView(R.id.listView) as ListView
        // A new adapter each time drops the pages loaded under the previous sort and date range.
        listView.adapter = ReceiptsAdapter(requireActivity())
        (findCachedView(R.id.swipeLayout) as SwipeRefreshLayout)
            .setOnRefreshListener {
                // Rebuilds the header, indicators and list. The spinner is stopped right after,
                // without waiting for the first page to arrive.
                onRefresh()
                (findCachedView(R.id.swipeLayout) as SwipeRefreshLayout).isRefreshing = false
            }
    }

    private fun setHeaderTitle(headerView: View) {
        // The date header is labelled with the request date, matching the date shown in each row.
        headerView.findViewById<TextView>(R.id.dateColumnTextView)!!.setText(R.string.request_date)
    }

    override fun takeScreenshot() {
        captureLayout(requireContext(), getString(R.string.slug_receipt)) { layout ->
            val listView = findCachedView(R.id.listView) as ListView
            val adapter = listView.adapter as ReceiptsAdapter
            // A separate header is inflated so the screenshot does not take the one on screen.
            val header = Fonts.inflate(requireContext(), R.layout.layout_payment_header)
            setHeaderTitle(header)
            layout.addView(header)
            // Only the items in this range are copied into the screenshot layout.
            val visibleRange = computeVisibleRange(
                firstVisiblePosition = listView.firstVisiblePosition,
                totalItemCount = adapter.count
            )
            for (index in visibleRange) {
                val item = adapter.getItem(index)

                // Items that are not ReceiptDto are left out of the screenshot.
                if (item is ReceiptDto) {
                    layout.addView(adapter.getItemView(item, index))
                }
            }
        }
    }

    private inner class ReceiptsAdapter(activity: Activity) :
        ReceiptPagedAdapter(activity) {
        override fun loadPage(
            page: Int,
            onReceivedData: (PageData?) -> Unit
        ) {
            ReceiptRequestBuilder()
                .page(
                    from = (this@ReceiptsFragment.activity as PaymentsPage).from?.formatDate(),
                    to = (this@ReceiptsFragment.activity as PaymentsPage).to?.formatDate(),
                    // Sort is sent as a one-entry JSON object: {"column":"order"}
                    sort = "{\"$sortColumn\":\"$sortOrder\"}",
                    pageNumber = page,
                    pageSize = 30
                )
                .withEvent(AnalyticsEvent(tag = "receiptsFragment"))
                .attach(viewLifecycleOwner.lifecycleScope, requireActivity())
                .onSuccess {
                    // The next-page flag is computed from the response for the requested page
                    // number.
                    onReceivedData(PageData(it.hasNext(page), it.items))
                }
                .onError {
                    // Any error is reported to the adapter as null instead of page data.
                    onReceivedData(null)
                }
        }

        override fun getItemView(
            item: Any?,
            position: Int
        ): View {
            // Any item that is not a ReceiptDto makes this cast throw.
            return buildItemView(item as ReceiptDto)
        }
    }
}
