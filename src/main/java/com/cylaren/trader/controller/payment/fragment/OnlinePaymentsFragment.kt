/*
 * Shows the user's online payments as a sortable list with a header row, a detail dialog for each
 * payment and screenshot capture. initialize first wires the three column sort listeners and then
 * loads the payments. A successful load refills the shared payments list, orders it newest first
 * and attaches a new OnlinePaymentAdapter. Later header taps reorder that same list in place and
 * only notify the adapter. After each load, pull-to-refresh is set up again, and a PaymentsPage
 * host has finishIfReturned called on it about one second later.
 */
package com.cylaren.trader.controller.payment.fragment

import adapter.PagedAdapter
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.runDelayed
import com.cylaren.trader.controller.helper.extension.secondsOf
import com.cylaren.trader.controller.helper.extension.setOnSortChangeListener
import com.cylaren.trader.controller.helper.extension.setSortIndicator
import com.cylaren.trader.controller.payment.PaymentsPage
import dto.OnlinePaymentItemDto
import font.Fonts
import network.AnalyticsEvent
import pagination.Paginated
import repository.InstrumentRepository
import util.AmountFormatter
import util.DateFormatter
import util.DialogHelper

class OnlinePaymentsFragment : BaseFragment(), Paginated {

    /**
     * Stays null until the first successful load, so a sort tap before then reorders payments but
     * refreshes no adapter.
     */
    private var onlinePaymentAdapter: OnlinePaymentAdapter? = null
    /**
     * Keeps the same instance across reloads: loadPayments clears and refills it rather than
     * replacing it, and the sort listener reorders it in place.
     */
    private val payments = ArrayList<OnlinePaymentItemDto>()

    override fun layoutId() = R.layout.layout_payments

    override fun initialize() {
        setupSortableColumns()
        loadData()
    }

    override fun takeScreenshot() {
        captureScreenshot(requireContext(), getString(R.string.slug_online_payment)) {
            val listView = this@OnlinePaymentsFragment.requireView().findViewById<ListView>(R.id.listView)
            val adapter = (listView.adapter as OnlinePaymentAdapter)
            this.addView(Fonts.inflate(requireContext(), R.layout.layout_payment_header))
            // Only the positions that screenshotRange gives from the first visible row and the
            // adapter count are drawn below the header.
            val range = screenshotRange(listView.firstVisiblePosition, adapter.count)
            // An empty list holds only its placeholder row, so nothing beyond the header is drawn.
            if(payments.isEmpty()) return@captureScreenshot
            for (position in range) {
                // Positions where getItem returns null are skipped, not drawn as blank rows.
                adapter.getItem(position)?.let { item ->
                    this.addView(adapter.createView(item, position))
                }
            }
        }
    }

    /**
     * Loads the online payments.
     */
    private fun loadData() {
        loadPayments()
    }

    /**
     * Fetches all online payments, newest first, and shows them in the list view.
     * Also sets up pull-to-refresh and notifies the hosting payments page.
     */
    private fun loadPayments() {
        // Each load builds a new repository and runs the request in the view lifecycle scope
        // against the current activity.
        InstrumentRepository()
            .service().getOnlinePayments()
            .withEvent(AnalyticsEvent("onlinePaymentsFragment")).build()
            .execute(viewLifecycleOwner.lifecycleScope, requireActivity()).onSuccess {
                payments.clear()
                payments.addAll(it)
                // Newest first, which matches the date column indicator marked active in
                // setupSortableColumns.
                payments.sortByDescending { payment -> payment.paidDate }
                // Every successful load makes a new adapter and swaps it onto the list view,
                // replacing the previous one.
                onlinePaymentAdapter = OnlinePaymentAdapter(payments)
                requireView().findViewById<ListView>(R.id.listView).adapter = onlinePaymentAdapter
            }.onFinish {
                val swipeLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
                // The listener is set again after every load. A refresh reruns initialize, so the
                // sort listeners are rewired as well, and the spinner is cleared at once rather
                // than when the new load ends.
                swipeLayout.setOnRefreshListener {
                    initialize()
                    swipeLayout.isRefreshing = false
                }
                requireActivity().runOnUiThread {
                    if (hostActivity() is PaymentsPage) {
                        runDelayed(secondsOf(1)) {
                            // The host and the finishing state are checked again because the
                            // fragment may have detached, or the activity may be closing, during
                            // the one-second delay.
                            if (hostActivity() != null && !requireActivity().isFinishing) {
                                (hostActivity() as PaymentsPage).finishIfReturned()
                            }
                        }
                    }
                }
            }
    }

    /**
     * Configures sortable columns for the payments list.
     * Sets up sort listeners for the Status, Price, and Date columns; the list is sorted by date initially.
     */
    private fun setupSortableColumns() {
        // Each header gets tag 1 and a cleared indicator before the listener is attached.
        val columns = listOf(
            requireView().findViewById<TextView>(R.id.statusColumnTextView).apply { tag = 1 },
            requireView().findViewById<TextView>(R.id.priceColumnTextView).apply { tag = 1 },
            requireView().findViewById<TextView>(R.id.dateColumnTextView).apply { tag = 1 }
        )

        columns.forEach { it.setSortIndicator(false, 1) }

        // The tapped view is matched by looking up each header again. A view that matches none of
        // them leaves the order unchanged, but the adapter is still notified.
        columns.setOnSortChangeListener { it, sort ->
            if(it == requireView().findViewById<TextView>(R.id.statusColumnTextView)) {
                if(sort == "asc") {
                    payments.sortByDescending { payment -> payment.condition }
                } else {
                    payments.sortBy { payment -> payment.condition }
                }

            } else if(it == requireView().findViewById<TextView>(R.id.priceColumnTextView)) {
                if(sort == "asc") {
                    payments.sortByDescending { payment -> payment.amount }
                } else {
                    payments.sortBy { payment -> payment.amount }
                }
            } else if(it == requireView().findViewById<TextView>(R.id.dateColumnTextView)) {
                if(sort == "asc") {
                    payments.sortByDescending { payment -> payment.paidDate }
                } else {
                    payments.sortBy { payment -> payment.paidDate }
                }
            }
            onlinePaymentAdapter?.let {
                it.notifyDataSetChanged()
                // Jumps back to the top so the reordered list is seen from its first row.
                requireView().findViewById<ListView>(R.id.listView).setSelection(0)
            }
        }

        // Marks date as the active column, matching the newest-first order that loadPayments
        // applies.
        requireView().findViewById<TextView>(R.id.dateColumnTextView).setSortIndicator(true, 1)
    }

    /**
     * Shows a dialog with detailed information about the selected payment.
     */
    private fun showPaymentDetailDialog(payment: OnlinePaymentItemDto) {
        val contentView = inflateLayout(R.layout.dialog_online_payment)
        // A null or blank follow-up number, such as "  ", shows the empty placeholder string.
        contentView.findViewById<TextView>(R.id.followUpNumberView).text =  payment.followUpNumber?.takeUnless { it.isBlank() } ?: getString(R.string.empty_placeholder)
        contentView.findViewById<TextView>(R.id.paidDateTextView).text = DateFormatter.format(payment.paidDate)
        contentView.findViewById<TextView>(R.id.conditionTextView).text = payment.condition
        // The amount is turned into a string before AmountFormatter formats it, as in the list
        // rows.
        contentView.findViewById<TextView>(R.id.amountTextView).text = AmountFormatter.format(payment.amount.toString())

        DialogHelper.showDialog(requireActivity(), contentView)

    }

    /**
     * Inner adapter class for displaying online payments in a ListView.
     */
    inner class OnlinePaymentAdapter(items: ArrayList<OnlinePaymentItemDto>)
        : PagedAdapter<OnlinePaymentItemDto>(this@OnlinePaymentsFragment.hostActivity()!!, items, this@OnlinePaymentsFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)) {
        /**
         * Row views come from the fragment's createItemView; the position is not used.
         */
        override fun createView(item: OnlinePaymentItemDto, position: Int): View = createItemView(item)
    }

    /**
     * Creates a custom view for a single payment item in the ListView.
     * Displays payment date, amount and condition.
     */
    private fun createItemView(payment: OnlinePaymentItemDto): View {
        val view = inflateLayout(R.layout.layout_payment_item)

        /**
         * Set basic payment item data to UI elements.
         */
        view.findViewById<TextView>(R.id.dateTextView).text = DateFormatter.format(payment.paidDate)
        view.findViewById<TextView>(R.id.amountTextView).text = AmountFormatter.format(payment.amount.toString())
        view.findViewById<TextView>(R.id.conditionTextView).text = payment.condition

        /**
         * Set click listener to show detailed payment info in a dialog.
         */
        view.setOnClickListener {
            // Each row's listener captures its own payment, so a tap opens that row's details
            // whatever the current sort order.
            showPaymentDetailDialog(payment)
        }

        return view
    }
}
