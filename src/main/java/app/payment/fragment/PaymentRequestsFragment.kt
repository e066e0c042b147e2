/*
 * Shows the user's payment requests for a date range taken from the hosting PaymentsPage activity,
 * in a ListView with sortable column headers. The shared payments list is filled by loadPayments
 * and then reordered in place by the header sort listeners, which ask the adapter to redraw.
 * Tapping a row opens a detail dialog, which can lead to a confirmed cancellation followed by a
 * delayed reload. The same row views also feed the screenshot capture of the visible rows.
 */
package app.payment.fragment

import adapter.BaseListAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.ScreenshotProvider
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.PaymentRequestDto
import app.fastpay.FastPayRepository
import app.media.DateUtils
import app.media.DialogHelper
import app.media.NumberFormatter
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setSortListeners
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.extension.updateSortIcon
import com.cylaren.trader.controller.payment.PaymentsPage
import co.belnetro.helper.ui.fragment.BaseFragment
import util.ViewUtils
import trader.repository.request.PaymentRepository

class PaymentRequestsFragment : BaseFragment(), ScreenshotProvider {


    /**
     * Cleared and refilled on every load; the adapter is built from this list, and the sort
     * listeners reorder this same list.
     */
    private val payments = ArrayList<PaymentRequestDto>()
    /**
     * Holds only the most recently opened detail dialog, so a successful delete dismisses that
     * one.
     */
    private var dialog: Dialog? = null
    private var paymentRequestsAdapter: PaymentRequestsAdapter? = null
    /**
     * Runs the delayed reload after a deletion on the main thread; its pending callbacks are
     * removed in onDestroyView.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())


    override fun getLayoutId(): Int = R.layout.layout_payments

    /**
     * Resets the sort headers before reloading, then re-registers the swipe listener. A swipe
     * calls onRefresh again, and the spinner is hidden right after the request starts rather than
     * when data arrives.
     */
    override fun onRefresh() {
        setupSortColumns()
        loadPayments()

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).setOnRefreshListener {
            onRefresh()
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        }
    }


    /**
     * Requires the host activity to be a PaymentsPage, otherwise the cast throws; a null from or
     * to date is sent as an empty string.
     */
    private fun loadPayments() {
        FastPayRepository()
            .getPaymentRequests(
                (activity as PaymentsPage).fromDate?.toDateString().orEmpty(),
                (activity as PaymentsPage).toDate?.toDateString().orEmpty()
            )
            .enableLoading()
            .enableErrorToast()
            .addHandler(ErrorLogger("payments_Page"))
            .runOn(viewLifecycleOwner.lifecycleScope, requireActivity())
            .onSuccess { result ->
                payments.clear()
                // Results replace the old list rather than adding to it, so repeated refreshes
                // never duplicate rows.
                payments.addAll(result)

                // Newest request first, e.g. dates 1, 3, 2 become 3, 2, 1. This matches the date
                // header that setupSortColumns marks.
                if (payments.size > 1)
                    payments.sortWith { o1, o2 -> compareValues(o2.requestDate, o1.requestDate) }

                // A new adapter is attached on each load, replacing the previous one that the sort
                // listeners notify.
                paymentRequestsAdapter = PaymentRequestsAdapter(payments)
                requireView().findViewById<ListView>(ViewIds.listView).adapter = paymentRequestsAdapter

            }
    }

    /**
     * It is built with activity!! and the swipe layout from the current view, so it can only be
     * created while the fragment is attached and its view exists.
     */
    inner class PaymentRequestsAdapter(items: ArrayList<PaymentRequestDto>) :
        BaseListAdapter<PaymentRequestDto>(activity!!,items,requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)) {
        override fun createItemView(item: PaymentRequestDto?, position: Int): View =
            createPaymentItemView(item as PaymentRequestDto)
    }

    /**
     * Sets every header's tag to 1 and updateSortIcon(false, 1) on each, so each refresh starts
     * with no header marked before the date header is flagged.
     */
    private fun setupSortColumns() {
        val statusTextView = requireView().findViewById<TextView>(ViewIds.statusColumnTextView)
            .apply { tag = 1 }
        val priceTextView = requireView().findViewById<TextView>(ViewIds.priceColumnTextView)
            .apply { tag = 1 }
        val dateTextView = requireView().findViewById<TextView>(ViewIds.dateColumnTextView)
            .apply { tag = 1 }

        val allSortTextViews = listOf(statusTextView, priceTextView, dateTextView)
        allSortTextViews.forEach {
            it.updateSortIcon(false, 1)
        }


        // The "asc" order lists the items from highest to lowest
        allSortTextViews.setSortListeners { v, order ->
            val sortedList: MutableList<PaymentRequestDto> = payments

            // The clicked header is matched by view identity; a view other than these three leaves
            // the order unchanged but still triggers a redraw.
            when (v) {
                statusTextView -> {
                    // Here "asc" compares right before left, so the order is descending, e.g.
                    // state codes 2, 5, 1 become 5, 2, 1; any other order value sorts them 1, 2,
                    // 5.
                    when (order) {
                        "asc" -> {
                            if (sortedList.size > 1) sortedList.sortWith { left, right ->
                                compareValues(
                                    right.stateCode,
                                    left.stateCode
                                )
                            }
                        }

                        else -> {
                            if (sortedList.size > 1) sortedList.sortWith { left, right ->
                                compareValues(
                                    left.stateCode,
                                    right.stateCode
                                )
                            }
                        }
                    }
                }

                // Same inversion for amounts: under "asc", 5, 20, 10 become 20, 10, 5.
                priceTextView -> {
                    when (order) {
                        "asc" -> {
                            if (sortedList.size > 1) sortedList.sortWith { left, right ->
                                compareValues(right.amount, left.amount)
                            }
                        }

                        else -> {
                            if (sortedList.size > 1) sortedList.sortWith { left, right ->
                                compareValues(left.amount, right.amount)
                            }
                        }
                    }
                }

                dateTextView -> {
                    when (order) {
                        "asc" -> {
                            if (sortedList.size > 1) sortedList.sortWith { left, right ->
                                compareValues(right.requestDate, left.requestDate)
                            }
                        }

                        else -> {
                            if (sortedList.size > 1) sortedList.sortWith { left, right ->
                                compareValues(left.requestDate, right.requestDate)
                            }
                        }
                    }
                }
            }

            // Null before the first load completes, in which case sorting only reorders the data.
            paymentRequestsAdapter?.notifyDataSetChanged()
        }

        // Calls updateSortIcon(true, 1) on the date header, which is the column loadPayments has
        // already sorted by.
        dateTextView.updateSortIcon(true, 1)
    }

    /**
     * Amount is converted to a string before formatting with its unit. The row's click opens the
     * detail dialog for this exact item.
     */
    private fun createPaymentItemView(item: PaymentRequestDto): View {
        return inflateView(R.layout.layout_payment_item).apply {
            findViewById<TextView>(ViewIds.dateTextView).text =
                DateUtils.toPersianDate(item.requestDate)
            findViewById<TextView>(ViewIds.amountTextView).text =
                NumberFormatter.formatWithUnit(item.amount.toString())
            findViewById<TextView>(ViewIds.conditionTextView).text = item.stateTitle
            setOnClickListener { showPaymentRequest(item) }
        }
    }

    /**
     * Cancellation runs only from the dialog's yes action.
     */
    private fun confirmDeletePayment(item: PaymentRequestDto) {
        DialogHelper.showConfirmDialogRes(
            requireActivity(),
            R.string.delete,
            R.string.delete_description,
            onYes = { deletePaymentRequest(item.id) }
        )
    }

    /**
     * When the result is true, a loading indicator shows while a 3000 ms delay passes, then the
     * list reloads and the indicator closes. The detail dialog is dismissed at once. A false
     * result changes nothing and leaves the dialog open.
     */
    private fun deletePaymentRequest(id: String) {
        PaymentRepository().cancelPayment(id)
            .enableLoading()
            .addHandler(ErrorLogger("paymentRequestsFragment"))
            .enableErrorToast()
            .runOn(viewLifecycleOwner.lifecycleScope, requireActivity())
            .onSuccess { result ->
                if (result) {
                    // With no activity, the reload is skipped but the dialog is still dismissed.
                    activity?.let {
                        DialogHelper.showLoading(it)
                        refreshHandler.postDelayed({
                            onRefresh()
                            DialogHelper.dismissLoading()
                        }, 3000)
                    }
                    dialog?.dismiss()
                }
            }
    }

    /**
     * The dialog is shown first and its fields are filled afterwards on the same view instance.
     */
    private fun showPaymentRequest(item: PaymentRequestDto) {
        val view = inflateView(R.layout.dialog_payment_request)
        dialog = DialogHelper.showViewDialog(requireActivity(), view)

        view.findViewById<TextView>(ViewIds.bankTextView).text = item.bankTitle
        view.findViewById<TextView>(ViewIds.requestNumberTextView).text = item.number
        view.findViewById<TextView>(ViewIds.bankBranchTextView).text = item.brokerBranchTitle
        view.findViewById<TextView>(ViewIds.accountNumberTextView).text = item.bankAccountNumber

        view.findViewById<TextView>(ViewIds.requestDateTextView).let { v ->
            v.text = DateUtils.toPersianDate(item.creationDate)
        }
        view.findViewById<TextView>(ViewIds.amountTextView).text =
            NumberFormatter.formatWithUnit(item.amount.toString())
        view.findViewById<TextView>(ViewIds.conditionTextView).text = item.stateTitle
        view.findViewById<TextView>(ViewIds.paidDateTextView).text =
            DateUtils.toPersianDate(item.requestDate)
        view.findViewById<TextView>(ViewIds.payTypeTextView).text = item.paymentRequestTypeTitle
        // Only type 1 requests marked removable make the delete button visible; for the rest, the
        // layout's own visibility stands.
        if (item.paymentRequestType == 1 && item.isRemovable) {
            view.findViewById<TextView>(ViewIds.deleteButton).visibility = View.VISIBLE
        }

        view.findViewById<TextView>(ViewIds.deleteButton).setOnClickListener {
            confirmDeletePayment(item)
        }
    }

    // === Screenshot ===

    @SuppressLint("InlinedApi")
    override fun captureScreenshot(
        context: Context,
        slug: String?,
        block: suspend (ll: LinearLayout) -> Unit
    ) = super.captureScreenshot(context, slug, block)

    /**
     * Delegates unchanged to the base class; the result bounds which adapter rows are redrawn into
     * the screenshot.
     */
    override fun getVisibleRange(firstVisiblePosition: Int, totalCellCount: Int): IntRange =
        super.getVisibleRange(firstVisiblePosition, totalCellCount)

    /**
     * Adds the header layout first, then one freshly created row view per index in the visible
     * range.
     */
    override fun takeScreenshot() {
        captureScreenshot(requireContext(), getString(R.string.slug_payment_request)) {ll ->
            val listView = requireView().findViewById<ListView>(ViewIds.listView)
            // Before any load has attached this adapter type, the capture ends without even the
            // header.
            val adapter = listView.adapter as? PaymentRequestsAdapter ?: return@captureScreenshot

            ll.addView(ViewUtils.inflate(requireContext(), R.layout.layout_payment_header))

            val range =
                getVisibleRange(listView.firstVisiblePosition, adapter.count)
            // An empty list holds only its placeholder row, so only the header is captured.
            if (adapter.items.isEmpty()) {
                return@captureScreenshot
            }

            // Rows for which getItem returns null are skipped rather than drawn blank.
            for (i in range) {
                adapter.getItem(i)?.let { book ->
                    ll.addView(adapter.createItemView(book, i))
                }
            }
        }
    }

    /**
     * The delayed reload calls requireView, so its pending callbacks and the loading indicator are
     * cleared before the view goes away.
     */
    override fun onDestroyView() {
        refreshHandler.removeCallbacksAndMessages(null)
        DialogHelper.dismissLoading()
        super.onDestroyView()
    }
}
