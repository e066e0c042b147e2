/*
 * Shows the payment requests fetched for the host page's date range and lets the user sort them by
 * status, amount or paid date, open one in a detail dialog and delete it. onRefresh sets up the
 * sort headers, starts the fetch and re-arms swipe-to-refresh. A successful fetch refills the
 * shared paymentRequests list, which both the adapter and the sort handlers read. A confirmed
 * delete calls the delete API and refreshes again after a delay. takeScreenshot rebuilds the
 * visible rows under a header for capture.
 */
package com.cylaren.trader.controller.payment.fragment

import adapter.BaseListAdapter
import android.app.Dialog
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setOnSortListener
import com.cylaren.trader.controller.helper.extension.setSortIndicator
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.payment.PaymentsPage
import deletion.DeleteRequestApi
import dto.PaymentRequestDto
import helper.AmountFormatter
import helper.DateFormatter
import helper.DialogHelper
import kotlinx.android.synthetic.main.layout_payments.*
import network.AnalyticsEvent
import payment.PaymentRequestsApi
import screen.Paginated
import ui.Fonts

class PaymentRequestsFragment : BaseFragment(), Paginated {

    /**
     * Single backing list for the adapter, so in-place clears and sorts show on screen once
     * notifyDataSetChanged is called.
     */
    val paymentRequests: ArrayList<PaymentRequestDto> = ArrayList()
    /**
     * Holds the most recently opened detail dialog so a successful delete can dismiss it.
     */
    var dialog: Dialog? = null
    /**
     * Assigned only in the fetch success callback, so code that runs before the first load must
     * check isInitialized.
     */
    private lateinit var paymentRequestsAdapter: PaymentRequestsAdapter

    override fun getLayoutId(): Int = R.layout.layout_payments

    override fun onRefresh() {
        setupSortableColumns()
        loadPayments()

        // The listener calls onRefresh, which installs this listener again. isRefreshing is
        // cleared as soon as onRefresh returns, not when the fetch finishes.
        swipeLayout.setOnRefreshListener {
            onRefresh()
            swipeLayout.isRefreshing = false
        }
    }

    private fun showPaymentDialog(request: PaymentRequestDto) {
        val paymentView = inflateView(R.layout.dialog_payment_request)
        dialog = DialogHelper.showViewDialog(requireActivity(), paymentView)

        paymentView.findViewById<TextView>(R.id.bankTextView).text = request.bankName
        paymentView.findViewById<TextView>(R.id.requestNumberTextView).text = request.requestNumber
        paymentView.findViewById<TextView>(R.id.bankBranchTextView).text = request.bankBranch
        paymentView.findViewById<TextView>(R.id.accountNumberTextView).text = request.accountNumber
        paymentView.findViewById<TextView>(R.id.requestDateTextView).text = DateFormatter.format(request.requestDate)
        paymentView.findViewById<TextView>(R.id.amountTextView).text = AmountFormatter.format(request.amount.toString())
        paymentView.findViewById<TextView>(R.id.conditionTextView).text = request.conditionTitle
        paymentView.findViewById<TextView>(R.id.paidDateTextView).text = DateFormatter.format(request.paidDate)
        paymentView.findViewById<TextView>(R.id.payTypeTextView).text = request.payType

        // The button is made visible only when state is 1 and the request is deletable. Otherwise
        // its visibility stays as the layout sets it.
        if (request.state == 1 && request.isDeletable) {
            paymentView.findViewById<TextView>(R.id.deleteButton).visibility = View.VISIBLE
        }

        paymentView.findViewById<TextView>(R.id.deleteButton).setOnClickListener {
            confirmDeletePayment(request)
        }
    }

    private fun setupSortableColumns() {
        // All three headers get tag 1 before the sort listener is attached. The tag is handled by
        // the setOnSortListener extension.
        val columns = listOf<TextView>(
            statusColumnTextView.apply { tag = 1 },
            priceColumnTextView.apply { tag = 1 },
            dateColumnTextView.apply { tag = 1 }
        )

        columns.forEach { column ->
            column.setSortIndicator(false, 1)
        }

        // Here a sortOrder of "asc" sorts by descending key, and any other value sorts ascending.
        // The list is sorted in place, so no copy is made.
        columns.setOnSortListener { clickedView, sortOrder ->
            when (clickedView) {
                statusColumnTextView -> {
                    if (sortOrder == "asc") {
                        paymentRequests.sortByDescending { it.condition }
                    } else {
                        paymentRequests.sortBy { it.condition }
                    }
                }
                priceColumnTextView -> {
                    if (sortOrder == "asc") {
                        paymentRequests.sortByDescending { it.amount }
                    } else {
                        paymentRequests.sortBy { it.amount }
                    }
                }
                dateColumnTextView -> {
                    if (sortOrder == "asc") {
                        paymentRequests.sortByDescending { it.paidDate }
                    } else {
                        paymentRequests.sortBy { it.paidDate }
                    }
                }
            }
            // A header tapped before the first fetch succeeds only sorts the empty list. Without
            // this check the lateinit adapter would throw UninitializedPropertyAccessException.
            if (::paymentRequestsAdapter.isInitialized) {
                paymentRequestsAdapter.notifyDataSetChanged()
            }
        }

        // Marks the date column as active, matching the descending paid-date sort applied after
        // each fetch.
        dateColumnTextView.setSortIndicator(true, 1)
    }

    private fun loadPayments() {
        // Both date bounds come from the host, which must be a PaymentsPage or the cast throws. A
        // null date is passed on as null.
        PaymentRequestsApi()
            .fetch(
                (hostActivity() as PaymentsPage).getFromDate()?.toDateString(),
                (hostActivity() as PaymentsPage).getToDate()?.toDateString()
            )
            .withLoading()
            .withErrorHandler()
            .withEvent(AnalyticsEvent("payments_Page"))
            .launch(viewLifecycleOwner.lifecycleScope, requireActivity())
            .onSuccess { requests ->
                paymentRequests.clear()
                paymentRequests.addAll(requests)
                // With zero or one row there is nothing to order, so the sort is skipped.
                if (paymentRequests.size > 1) {
                    paymentRequests.sortByDescending { it.paidDate }
                }
                // A new adapter is built on every successful fetch and replaces the one on
                // listView.
                paymentRequestsAdapter = PaymentRequestsAdapter(paymentRequests)
                listView.adapter = paymentRequestsAdapter
            }
    }

    private fun confirmDeletePayment(request: PaymentRequestDto) {
        DialogHelper.showConfirmDialog(
            requireActivity(),
            R.string.delete,
            R.string.delete_description
        ) {
            // Runs only when the user confirms, and only the request's id is sent.
            deletePaymentRequest(request.id)
        }
    }

    private fun deletePaymentRequest(id: String) {
        DeleteRequestApi().delete(id)
            .withLoading()
            .withEvent(AnalyticsEvent("paymentRequestsFragment"))
            .withErrorHandler()
            .launch(viewLifecycleOwner.lifecycleScope, requireActivity())
            .onSuccess { success ->
                if (success) {
                    // If the fragment has no host activity, no refresh is scheduled, but the
                    // detail dialog is still dismissed.
                    hostActivity()?.let {
                        DialogHelper.showLoading(it)
                        // After 3000 ms, onRefresh runs only if the fragment still has a view,
                        // because it reaches views through synthetic accessors. hideLoading runs
                        // in either case.
                        Handler().postDelayed({
                            if (view != null) onRefresh()
                            DialogHelper.hideLoading()
                        }, 3000)
                    }
                    dialog?.dismiss()
                }
            }
    }

    /**
     * Builds one row view per item. Tapping the row opens the detail dialog for that same item.
     */
    private fun createItemView(item: PaymentRequestDto): View {
        val itemView: View = inflateView(R.layout.layout_payment_item)
        itemView.findViewById<TextView>(R.id.dateTextView).text = DateFormatter.format(item.paidDate)
        itemView.findViewById<TextView>(R.id.amountTextView).text = AmountFormatter.format(item.amount.toString())
        itemView.findViewById<TextView>(R.id.conditionTextView).text = item.conditionTitle
        itemView.setOnClickListener {
            showPaymentDialog(item)
        }
        return itemView
    }

    override fun takeScreenshot() {
        // Builds fresh row views for the indices in the visible range rather than reusing the ones
        // on screen. Each row is added under the header in mainLayout.
        captureLayout(requireContext(), getString(R.string.slug_payment_request)) { mainLayout ->
            val adapter = listView.adapter as PaymentRequestsAdapter

            val headerView = Fonts.inflate(requireContext(), R.layout.layout_payment_header)
            mainLayout.addView(headerView)

            val range = getVisibleRange(
                listView.firstVisiblePosition,
                adapter.count
            )

            // An empty list holds only its placeholder row, so only the header is captured.
            if (paymentRequests.isEmpty()) return@captureLayout

            for (i in range.first..range.last) {
                val itemView = adapter.getItem(i)
                itemView?.let {
                    mainLayout.addView(adapter.createView(it, i))
                }
            }
        }
    }

    /**
     * Declared inner so createView can call the fragment's createItemView. The hostActivity()!!
     * call throws if the adapter is built while the fragment is detached.
     */
    inner class PaymentRequestsAdapter(items: ArrayList<PaymentRequestDto>) : BaseListAdapter<PaymentRequestDto>(
        hostActivity()!!,
        items,
        swipeLayout
    ) {
        /**
         * Casting a null item to PaymentRequestDto throws, so the base adapter must pass a
         * non-null item.
         */
        override fun createView(item: PaymentRequestDto?, index: Int): View = createItemView(item as PaymentRequestDto)
    }
}
