/*
 * Shows one security's transactions as a paged, pull-to-refresh list whose rows expand to show
 * more detail. onRefresh builds a new coroutine scope, reads securityId from the arguments and
 * sets a new AssetTransactionAdapter. That adapter gets its pages from loadTransactions, using the
 * host page's date range, and subclasses override loadTransactions to fetch them. onRefresh must
 * have run before onDestroyView, which cancels the lateinit scope.
 */
package app.portfolio.assets

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import app.context.ViewIds
import app.dto.StockTransaction as AssetTransactionDto
import app.media.DialogHelper
import app.ui.PaginatedListAdapter
import app.ui.PaginatedListAdapter.PageResult
import app.settings3.AppSettings
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.asset.MicroTransactionsPage
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.normalizeDate
import com.cylaren.trader.controller.helper.extension.toggleVisibility
import com.cylaren.trader.controller.helper.extension.wrapIf
import co.belnetro.helper.ui.fragment.BaseFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import java.util.Calendar
import kotlin.math.roundToLong

open class BaseTransactionsFragment : BaseFragment() {

    companion object {
        private fun bindTransaction(fragment: BaseTransactionsFragment, transaction: AssetTransactionDto) =
            fragment.createTransactionView(transaction)

        /**
         * Refreshing sets a new adapter through onRefresh, and the spinner is stopped at once
         * rather than when data arrives.
         */
        private fun refreshData(fragment: BaseTransactionsFragment) {
            fragment.onRefresh()
            fragment.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        }

        private fun toggleExpand(v: View, expandImageView: View) {
            val itemLayout = v.findViewById<LinearLayout>(ViewIds.itemLayout)

            // The delayed transition has to begin before the visibility change so that the change
            // is animated.
            TransitionManager.beginDelayedTransition(itemLayout, AutoTransition())

            // The arrow turns to 0 degrees when the section is open and about to close, and to 180
            // when it is about to open.
            val newState = if (v.findViewById<LinearLayout>(ViewIds.expandableLayout).visibility == View.VISIBLE) 0f else 180f

            v.findViewById<LinearLayout>(ViewIds.expandableLayout).toggleVisibility()
            v.findViewById<ImageView>(ViewIds.expandImageView).animate().rotation(newState)
        }
    }

    var securityId: Long = 0
        private set
    lateinit var coroutineScope : CoroutineScope


    override fun onDestroyView() {
        coroutineScope.cancel()
        super.onDestroyView()
    }

    private fun setupViews() {
        // When there is no view yet, neither the adapter nor the refresh listener is set.
        view?.findViewById<ListView>(ViewIds.listView)?.adapter = AssetTransactionAdapter(requireActivity())
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)?.setOnRefreshListener { refreshData(this) }
    }

    override fun onRefresh() {
        // Each refresh replaces the scope that onDestroyView later cancels.
        coroutineScope = CoroutineScope(Dispatchers.Main);
        loadSecurityId()
        setupViews()
    }

    override fun getLayoutId(): Int = R.layout.layout_asset_transactions


    /**
     * This body never calls data, so without an override the list receives no pages.
     */
    open fun loadTransactions(page: Int, from : Calendar?, to : Calendar?, data: (PaginatedListAdapter.PageResult?) -> Unit) {
    }

    inner class AssetTransactionAdapter constructor(activity: Activity) : PaginatedListAdapter(activity) {
        override fun loadPage(page: Int, onReceivedData: (PageResult?) -> Unit) {
            // The host activity must be a MicroTransactionsPage. Its range is read on every page
            // load, so a changed range applies to the next page fetched.
            val from = (this@BaseTransactionsFragment.activity as MicroTransactionsPage).fromDate
            val to = (this@BaseTransactionsFragment.activity as MicroTransactionsPage).toDate
            loadTransactions(page, from, to,  onReceivedData)
        }

        /**
         * Items are cast to transaction DTOs, and anything else, null included, throws on the
         * cast.
         */
        override fun createItemView(item: Any?, position: Int) = bindTransaction(this@BaseTransactionsFragment, item as AssetTransactionDto)
    }

    fun createTransactionView(q: AssetTransactionDto) : View {
        var myView : View
        try {
            myView = inflateView(R.layout.layout_asset_transaction_item)
        } catch (e: Exception) {
            return View(context)
        }
        myView.findViewById<TextView>(ViewIds.dateTextView).text = q.transactionDate.normalizeDate()
        myView.findViewById<TextView>(ViewIds.transactionTypeTextView).text = q.assetTransactionTypeTitle
        myView.findViewById<TextView>(ViewIds.priceTextView).text = formatNumber(q.price.roundToLong())
        // Rounding comes before the sign test. A gain of -0.4 rounds to 0 and shows without
        // parentheses, while -1234.6 becomes -1235 and is shown in parentheses.
        val checkValueGain = q.gain.roundToLong()

        myView.findViewById<TextView>(ViewIds.gainTextView).text = checkValueGain.formatLong(appSettings().isNumberSignShown()).wrapIf(checkValueGain < 0, "(", ")")
        // colorFor gets the rounded gain, the same value the text shows.
        myView.findViewById<TextView>(ViewIds.gainTextView).setTextColor(DialogHelper.colorFor(requireContext(), checkValueGain.toDouble()))
        myView.findViewById<TextView>(ViewIds.salableTextView).text = q.salableNumberOfShare.formatLong()
        myView.findViewById<TextView>(ViewIds.nonSalableTextView).text = q.nonSalableNumberOfShare.formatLong()
        myView.findViewById<TextView>(ViewIds.totalSharesTextView).text = q.numberOfSharesTotal.formatLong()
        myView.findViewById<TextView>(ViewIds.costTextView).text = formatNumber(q.cost.roundToLong())
        myView.findViewById<TextView>(ViewIds.valueTextView).text = formatNumber(q.transactionValue.roundToLong())
        myView.findViewById<TextView>(ViewIds.averageBuyPriceTextView).text = q.averageBuyPriceByCommision.roundToLong().formatLong()
        myView.findViewById<TextView>(ViewIds.cashGainTextView).text = q.cashGain.roundToLong().formatLong()
        myView.findViewById<TextView>(ViewIds.channelTextView).text = q.channelTypeTitle
        myView.findViewById<LinearLayout>(ViewIds.itemLayout).setOnClickListener { toggleExpand(myView, it) }

        return myView
    }

    private fun loadSecurityId() {
        // requireArguments throws when the fragment has no arguments, and a missing key reads as
        // 0.
        securityId = requireArguments().getLong("securityId")
    }

    /**
     * Builds a new AppSettings on every call rather than keeping one.
     */
    private fun appSettings(): AppSettings {
        return AppSettings()
    }
}
