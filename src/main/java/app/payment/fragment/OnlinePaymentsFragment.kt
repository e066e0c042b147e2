/*
 * Shows a sortable list of online payments fetched from a repository, with a detail dialog for
 * each row and a screenshot export. onRefresh resets the three column headers and then fetches. On
 * success the fetch fills the shared payments list, sorts it newest first and builds a fresh
 * adapter over it. The sort listeners reorder that same list in place and refresh the adapter once
 * one exists. When each fetch finishes, the swipe layout's refresh listener is bound again to
 * onRefresh, and a PaymentsPage host is asked one second later to call finishIfReturned.
 */
package app.payment.fragment

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.OnlinePaymentItemDto
import app.media.DateUtils
import app.media.DialogHelper
import app.media.NumberFormatter
import app.ui.ScreenshotProvider
import adapter.BaseListAdapter
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.postDelayed2
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.setSortListeners
import com.cylaren.trader.controller.helper.extension.updateSortIcon
import com.cylaren.trader.controller.payment.PaymentsPage
import co.belnetro.helper.ui.fragment.BaseFragment
import trader.repository.request.OnlinePaymentRepository
import util.ViewUtils

class OnlinePaymentsFragment : BaseFragment(), ScreenshotProvider {
    /**
     * One backing list is shared by the adapter, the sort listeners and the fetch. It is cleared
     * and refilled in place rather than replaced, so the adapter always wraps the current rows.
     */
    private val payments = ArrayList<OnlinePaymentItemDto>()
    private lateinit var onlinePaymentAdapter: OnlinePaymentAdapter

    override fun getLayoutId(): Int {
        return R.layout.layout_payments
    }

    /**
     * The constructor calls activity!! and requireView(), so the adapter can only be built while
     * the fragment is attached and has a view, as it is in the fetch's success callback.
     */
    private inner class OnlinePaymentAdapter(items: ArrayList<OnlinePaymentItemDto>) :
        BaseListAdapter<OnlinePaymentItemDto>(
            activity!!, items,
            requireView().findViewById(ViewIds.swipeLayout)
        ) {
        override fun createItemView(item: OnlinePaymentItemDto?, index: Int): View {
            // The cast throws if the base adapter ever passes a null item.
            return createPaymentView(item as OnlinePaymentItemDto)
        }
    }

    override fun onRefresh() {
        setupSortHeaders()
        loadPayments()
    }

    private fun setupSortHeaders() {
        val statusHeader = requireView().findViewById<TextView>(ViewIds.statusColumnTextView)
        statusHeader.tag = 1
        val priceHeader = requireView().findViewById<TextView>(ViewIds.priceColumnTextView)
        priceHeader.tag = 1
        val dateHeader = requireView().findViewById<TextView>(ViewIds.dateColumnTextView)
        dateHeader.tag = 1

        val headers = listOf(statusHeader, priceHeader, dateHeader)
        headers.forEach { it.updateSortIcon(false, 1) }

        headers.setSortListeners { view, sortOrder ->
            if (view == requireView().findViewById<TextView>(ViewIds.statusColumnTextView)) {
                if (sortOrder == "asc") {
                    payments.sortByDescending { payment -> payment.status }
                } else {
                    payments.sortBy { payment -> payment.status }
                }
            } else if (view == requireView().findViewById<TextView>(ViewIds.priceColumnTextView)) {
                if (sortOrder == "asc") {
                    payments.sortByDescending { payment -> payment.price }
                } else {
                    payments.sortBy { payment -> payment.price }
                }
            } else if (view == requireView().findViewById<TextView>(ViewIds.dateColumnTextView)) {
                if (sortOrder == "asc") {
                    payments.sortByDescending { payment -> payment.entryDate }
                } else {
                    payments.sortBy { payment -> payment.entryDate }
                }
            }
            // Before the first successful load there is no adapter yet, so a header click still
            // reorders payments but nothing is redrawn.
            if (::onlinePaymentAdapter.isInitialized) {
                onlinePaymentAdapter.notifyDataSetChanged()
                // Scrolls back to the first row so the reordered list is seen from its top.
                requireView().findViewById<ListView>(ViewIds.listView).setSelection(0)
            }
        }
        dateHeader.updateSortIcon(true, 1)
    }

    private fun createPaymentView(dto: OnlinePaymentItemDto): View {
        return inflateView(R.layout.layout_payment_item).apply {
            findViewById<TextView>(ViewIds.dateTextView).text = DateUtils.toPersianDate(dto.entryDate)
            findViewById<TextView>(ViewIds.amountTextView).text =
                NumberFormatter.formatWithUnit(dto.price.toString())
            findViewById<TextView>(ViewIds.conditionTextView).text = dto.status
            // Each row opens its own detail dialog, bound to the dto captured when the row was
            // built.
            setOnClickListener {
                showPaymentDialog(dto)
            }
        }
    }

    private fun showPaymentDialog(dto: OnlinePaymentItemDto) {
        val dialogView = inflateView(R.layout.dialog_online_payment)

        // A null or blank traceNo shows the empty placeholder string instead.
        dialogView.findViewById<TextView>(ViewIds.followUpNumberView).text =
            dto.traceNo.takeIf { it != null }?.takeIf { it.isNotBlank() }
                ?: getString(R.string.empty_placeholder)
        dialogView.findViewById<TextView>(ViewIds.paidDateTextView).text =
            DateUtils.toPersianDate(dto.entryDate)
        dialogView.findViewById<TextView>(ViewIds.conditionTextView).text = dto.status
        dialogView.findViewById<TextView>(ViewIds.amountTextView).text =
            NumberFormatter.formatWithUnit(dto.price.toString())

        DialogHelper.showViewDialog(requireActivity(), dialogView)
    }

    private fun loadPayments() {
        fetchPayments()
    }

    private fun fetchPayments() {
        OnlinePaymentRepository()
            .getOnlinePayments()
            .enableLoading()
            .addHandler(ErrorLogger("onlinePaymentsFragment"))
            .enableErrorToast()
            .runOn(viewLifecycleOwner.lifecycleScope, requireActivity())
            .onSuccess { result ->
                payments.clear()
                payments.addAll(result)
                // Orders rows newest first by entryDate, the order the date header's icon shows
                // after setupSortHeaders.
                payments.sortByDescending { it.entryDate }
                // A new adapter is created on every load instead of notifying the old one; it
                // wraps the same payments list.
                onlinePaymentAdapter = OnlinePaymentAdapter(payments)
                requireView().findViewById<ListView>(ViewIds.listView).adapter = onlinePaymentAdapter
            }
            .onFinished {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).apply {
                    // Pulling to refresh runs onRefresh and then clears isRefreshing as soon as
                    // that call returns.
                    setOnRefreshListener {
                        onRefresh()
                        isRefreshing = false
                    }
                }
                requireActivity().runOnUiThread {
                    if (activity is PaymentsPage) {
                        // Give the page a second before asking it to react to the loaded list
                        postDelayed2(1.secondsToMillis()) {
                            // The check runs after the one-second wait because the fragment may
                            // have lost its activity, or the activity may be finishing, by then.
                            if (activity != null && !requireActivity().isFinishing) {
                                (activity as PaymentsPage).finishIfReturned()
                            }
                        }
                    }
                }
            }
    }

    override fun takeScreenshot() {
        captureScreenshot(
            requireContext(),
            getString(R.string.slug_online_payment)
        ) { screenshotContainer ->
            val list = requireView().findViewById<ListView>(ViewIds.listView)
            // Nothing is captured if the screenshot is taken before the first successful load sets
            // the adapter.
            val adapter = list.adapter as? OnlinePaymentAdapter ?: return@captureScreenshot
            val headerViewLayout = ViewUtils.inflate(requireContext(), R.layout.layout_payment_header)
            screenshotContainer.addView(headerViewLayout)
            // The visible range starts from the list's first visible position and is bounded by
            // the adapter's count.
            val visibleRange = getVisibleRange(list.firstVisiblePosition, adapter.count)
            // An empty list holds only its placeholder row, so only the header is captured.
            if (adapter.items.isEmpty()) return@captureScreenshot
            for (index in visibleRange) {
                // Rows whose item comes back null are skipped.
                adapter.getItem(index)?.let { item ->
                    val view = adapter.createItemView(item, index)
                    screenshotContainer.addView(view)
                }
            }
        }
    }

}
