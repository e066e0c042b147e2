/*
 * Shared list screen for transaction fragments. On each onRefresh it makes a new main-thread
 * coroutine scope, reads securityId from the arguments, then installs a new paged adapter. Both
 * must be set before the adapter asks for pages, because subclasses read them in
 * fetchTransactions. The adapter gets the date range from the host MicroTransactionsPage and draws
 * each row as a collapsible item. onDestroyView cancels the scope, so it assumes onRefresh has
 * already run.
 */
package com.cylaren.trader.controller.asset.fragments

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.Fade
import androidx.transition.TransitionManager
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.MicroTransactionsPage
import com.cylaren.trader.controller.helper.extension.formatDate
import com.cylaren.trader.controller.helper.extension.formatDouble
import com.cylaren.trader.controller.helper.extension.formatGain
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.toggleVisibility
import com.cylaren.trader.controller.helper.extension.wrapSign
import common.ColorFormatter
import common.ReceiptPagedAdapter
import dto.AssetTransactionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import state.SelectionState
import java.util.Calendar
import kotlin.math.roundToLong

open class BaseTransactionsFragment : BaseFragment() {

    /**
     * Subclasses bind their API calls to this scope, so cancelling it in onDestroyView stops
     * requests that are still running.
     */
    protected lateinit var coroutineScope: CoroutineScope

    override fun getLayoutId() = R.layout.layout_asset_transactions

    override fun onRefresh() {
        coroutineScope = CoroutineScope(Dispatchers.Main)

        readArguments()
        setupListView()
    }

    private fun setupListView() {
        view?.findViewById<ListView>(R.id.listView)?.run {
            // A new adapter on each refresh drops the loaded pages and starts paging again from
            // the beginning.
            adapter = TransactionsAdapter(requireActivity())
        }
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.run {
            setOnRefreshListener {
                // The spinner is cleared at once, without waiting for the first page of the new
                // adapter.
                onRefresh()
                isRefreshing = false
            }
        }
    }

    private inner class TransactionsAdapter(baseActivity: Activity) : ReceiptPagedAdapter(baseActivity) {

        override fun requestPage(currentPage: Int, requestDoneListener: (ReceiptPagedAdapter.PageData?) -> Unit) {
            // The host must be a MicroTransactionsPage, or the cast throws. The dates are read on
            // every page request, so a refresh picks up a changed range.
            val startDate = (this@BaseTransactionsFragment.hostActivity as MicroTransactionsPage).startDate
            val endDate = (this@BaseTransactionsFragment.hostActivity as MicroTransactionsPage).endDate
            fetchTransactions(currentPage, startDate, endDate) { pageData -> requestDoneListener(pageData) }
        }

        /**
         * Every row is cast to AssetTransactionDto, so fetchTransactions must supply only that
         * type.
         */
        override fun getItemView(data: Any?, position: Int): View = createItemViewFor(data as AssetTransactionDto)

    }

    protected fun createValueFormatter() = SelectionState()

    private fun createItemViewFor(dto: AssetTransactionDto): View {
        val itemView: View
        try {
            itemView = inflateView(R.layout.layout_asset_transaction_item)
        } catch (ex: Exception) {
            return View(context)
        }

        itemView.findViewById<TextView>(R.id.dateTextView).run {
            text = formatDate(dto.date)
        }

        itemView.findViewById<TextView>(R.id.transactionTypeTextView).run {
            text = dto.transactionType
        }

        itemView.findViewById<TextView>(R.id.priceTextView).run {
            text = formatDouble(dto.price)
        }

        // Gain is rounded once and used for text, brackets and colour. For example, -12.6 becomes
        // -13, is shown in parentheses because it is negative, and is coloured by its sign.
        val gain = dto.gain.roundToLong()
        itemView.findViewById<TextView>(R.id.gainTextView).run {
            text = formatGain(gain, createValueFormatter().state()).wrapSign(gain < 0, "(", ")")
            setTextColor(ColorFormatter.colorFor(gain))
        }

        itemView.findViewById<TextView>(R.id.salableTextView).run {
            text = formatLong(dto.salable)
        }

        itemView.findViewById<TextView>(R.id.nonSalableTextView).run {
            text = formatLong(dto.nonSalable)
        }

        itemView.findViewById<TextView>(R.id.totalSharesTextView).run {
            text = formatLong(dto.totalShares)
        }

        itemView.findViewById<TextView>(R.id.costTextView).run {
            text = formatDouble(dto.cost)
        }

        itemView.findViewById<TextView>(R.id.valueTextView).run {
            text = formatDouble(dto.value)
        }

        itemView.findViewById<TextView>(R.id.averageBuyPriceTextView).run {
            text = formatLong(dto.averageBuyPrice.roundToLong())
        }

        itemView.findViewById<TextView>(R.id.cashGainTextView).run {
            text = formatLong(dto.cashGain.roundToLong())
        }

        itemView.findViewById<TextView>(R.id.channelTextView).run {
            text = dto.channel
        }

        itemView.findViewById<LinearLayout>(R.id.itemLayout).setOnClickListener { toggleExpand(itemView, it) }
        return itemView
    }

    private fun toggleExpand(itemView: View, view: View) {
        itemView.findViewById<LinearLayout>(R.id.itemLayout).run {
            TransitionManager.beginDelayedTransition(this, Fade())
            val expandableLayout = itemView.findViewById<LinearLayout>(R.id.expandableLayout)
            // This is read before the toggle. If the panel is visible now, it is collapsing and
            // the arrow returns to 0 degrees; otherwise it turns to 180.
            val shouldRotate = expandableLayout.visibility == View.VISIBLE
            expandableLayout.toggleVisibility()
            itemView.findViewById<ImageView>(R.id.expandImageView).run {
                animate().rotation(if (shouldRotate) 0f else 180f)
            }
        }
    }

    override fun onDestroyView() {
        coroutineScope.cancel()
        super.onDestroyView()
    }

    /**
     * Stays 0 until readArguments runs in onRefresh.
     */
    protected var securityId : Long = 0

    private fun readArguments() {
        // requireArguments throws if the fragment has no arguments bundle, and getLong returns 0
        // when the key is missing.
        securityId = requireArguments().getLong("securityId")
    }

    /**
     * The base version never calls data, so pages load only in subclasses that override this
     * method.
     */
    protected open fun fetchTransactions(page: Int, startDate: Calendar?, endDate: Calendar?,
                                         data: (ReceiptPagedAdapter.PageData?) -> Unit) {
    }
}
