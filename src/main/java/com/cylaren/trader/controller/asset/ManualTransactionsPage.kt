/*
 * Shows a paged, filterable and sortable list of manually entered transactions, and lets the user
 * apply, delete, cancel or refuse single entries. The date range, tab, sort and filter state live
 * in fields of the activity. Every change to that state calls refresh, which shows the loading
 * dialog and posts setupList, and setupList installs a new TransactionAdapter on the list. The
 * adapter's loadPage reads those fields when each page is fetched. After a successful apply,
 * delete or cancel, or an OK result from the add screen, the list reloads with a 3000 ms delay
 * instead of none.
 */
package com.cylaren.trader.controller.asset

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.ui.PaginatedListAdapter
import app.media.NumberFormatter
import app.media.DateUtils
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import activity.BaseActivity

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.setClickListeners
import com.cylaren.trader.controller.helper.extension.setSortListeners
import com.cylaren.trader.controller.helper.extension.toggleVisibility
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.stripCommas
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.normalizeDate
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.extension.toUpperCamelJson
import com.cylaren.trader.controller.helper.view.DateTagView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import app.media.Browser
import app.media.DialogHelper

import app.data.manual_transaction.ManualTransactionRepository
import app.data.repository.ErrorLogger
import app.network.FailureResult
import app.dto.ManualTransactionDto
import app.dto.PaginationList

import java.util.Calendar

import kotlin.math.roundToLong


import util.ViewUtils

class ManualTransactionsPage : BaseActivity() {

    /**
     * Holds findViewById results by id, so the many repeated lookups in this class search the
     * layout once per id.
     */
    private val viewCache = mutableMapOf<Int, View>()

    private lateinit var searchView: View
    /**
     * Both bounds are set only by the DateTagView listener; a null bound is passed on as a null
     * date string, so no limit is sent for it.
     */
    var fromDate: Calendar? = null
    var toDate: Calendar? = null
    /**
     * The text filters hold the raw dialog input, with commas stripped for the numeric ones.
     * getCriteria turns them into numbers only when a request is built.
     */
    var instrumentFilter: String? = null
        private set
    var priceFilter: String? = null
        private set
    var commissionFilter: String? = null
        private set
    var valueFilter: String? = null
        private set
    var numberOfSharesFilter: String? = null
        private set
    /**
     * Holds a spinner position, with null meaning the "all" entry at position 0. The null default
     * comes from the companion object.
     */
    var operationTypeFilter: Int? = operationTypeFilterDefault
        private set
    var statusFilter: Int? = statusFilterDefault
        private set

    /**
     * A null sortColumn sends no sort argument. Otherwise the value becomes a one-entry JSON
     * object; for example, column "state" with order "asc" gives {"state":"asc"}.
     */
    private var sortColumn : String? = null
    private var sortOrder : String = "desc"

    /**
     * True while the tab at position 0 is selected. It is passed as the third argument of every
     * page request.
     */
    private var firstTabSelected = false


    /**
     * Vector compat is turned on before setContentView, so it is already in effect when the layout
     * is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_manual_transactions)
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result other than RESULT_OK, such as a cancelled add screen, leaves the list as it is.
        if (resultCode != Activity.RESULT_OK) return

        // Refresh data after a delay
        reload(true)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each loadPage call asks for 30 rows of the requested page, building the request from the
     * activity's fields as they are at that moment.
     */
    private inner class TransactionAdapter(activity: Activity) : PaginatedListAdapter(activity) {
        override fun loadPage(page: Int, onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
            // The arguments are the date strings or null, the tab flag, the filter JSON, the sort
            // JSON or null, the page and the page size. Errors are logged under
            // "manualTransactionsPage" and shown as a toast. Success goes through
            // LoadResultCallback and failure through LoadErrorCallback.
            ManualTransactionRepository().getManualTransactions(
                fromDate?.toDateString(),
                toDate?.toDateString(),
                firstTabSelected,
                getCriteria(),
                if (sortColumn != null) "{\"$sortColumn\":\"$sortOrder\"}" else null,
                page,
                30
            )
                .runOn(lifecycleScope, this@ManualTransactionsPage)
                .addHandler(ErrorLogger("manualTransactionsPage")).enableErrorToast()
                .onSuccess(LoadResultCallback(onReceivedData, page)).onResult(LoadErrorCallback(onReceivedData))
        }

        /**
         * The cast holds because LoadResultCallback fills the adapter only with the
         * ManualTransactionDto rows of each response.
         */
        override fun createItemView(item: Any?, index: Int): View =
            this@ManualTransactionsPage.createItemView(item as ManualTransactionDto)


        /**
         * Keeps the requested page number so that hasMorePages can be asked whether pages follow
         * this one.
         */
        private inner class LoadResultCallback(
            private val onLoaded: (PaginatedListAdapter.PageResult?) -> Unit, private val pageNumber: Int
        ) : (PaginationList<ManualTransactionDto>) -> Unit {
            @Suppress("UNCHECKED_CAST")
            override fun invoke(t: PaginationList<ManualTransactionDto>) {
                // Wraps the page's rows, together with the flag for whether more pages follow,
                // into the PageResult the adapter expects.
                onLoaded(PaginatedListAdapter.PageResult(t.hasMorePages(pageNumber), t.data as ArrayList<Any>))
            }
        }

        /** Handles errors and notifies the adapter with a null result */
        private inner class LoadErrorCallback(
            private val onLoaded: (PaginatedListAdapter.PageResult?) -> Unit
        ) : (FailureResult) -> Unit {
            override fun invoke(t: FailureResult) {
                onLoaded(null)
            }
        }
    }

    /**
     * setupToolbar runs first because it assigns searchView, which the search dialog later
     * updates. The early refresh queues a first load. setupTabs then triggers a second one after
     * layout, and each load installs a new adapter.
     */
    private fun initViews() {
        setupToolbar()
        refresh()
        setupTabs()
        setupSortHeaders()
        setupDateTag()
        setupAddButton()
    }
    // --- Navigation & External Handlers ---

    private fun setupAddButton() {
        (findViewCached(R.id.addButton) as FloatingActionButton).setOnClickListener {
            // Request code 0 is not checked on return; onActivityResult looks only at the result
            // code.
            startActivityForResult(createIntent(AddManualTransactionPage::class.java, Bundle()), 0)
        }
    }

    private fun setupTabs() {
        (findViewCached(R.id.tabLayout) as TabLayout).getTabAt(1)?.select()
        // Tab 1 is selected before layout, so the first load after layout requests with isBought
        // false; later tab changes update firstTabSelected through the tab listener below.
        ViewUtils.whenLaidOut(findViewCached(R.id.tabLayout) as TabLayout) {
            firstTabSelected = (findViewCached(R.id.tabLayout) as TabLayout).selectedTabPosition == 0
            refresh()
        }
        (findViewCached(R.id.tabLayout) as TabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A tab switch updates the flag and reloads, so paging starts again under a new
                // adapter.
                firstTabSelected = tab.position == 0
                refresh()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun setupSortHeaders() {
        listOf(
            findViewCached(R.id.instrumentColumnTextView) as TextView,
            findViewCached(R.id.dateColumnTextView) as TextView,
            findViewCached(R.id.typeColumnTextView) as TextView,
            findViewCached(R.id.statusColumnTextView) as TextView,
        ).setSortListeners { textView, order ->
            sortOrder = order
            // The when compares against the same cached view instances, so the clicked header
            // matches its branch. For example, the date header with order "asc" yields
            // {"transactionDate":"asc"}. An unmatched view clears the sort.
            sortColumn = when(textView) {
                findViewCached(R.id.instrumentColumnTextView) as TextView -> "securityTitle"
                findViewCached(R.id.dateColumnTextView) as TextView -> "transactionDate"
                findViewCached(R.id.typeColumnTextView) as TextView -> "transactionType"
                findViewCached(R.id.statusColumnTextView) as TextView -> "state"
                else -> null
            }
            refresh()
        }
    }

    /**
     * The listener reports both bounds at once. Its parameters shadow the fields, so the qualified
     * this is needed to assign them.
     */
    private fun setupDateTag() {
        (findViewCached(R.id.dateTagView) as DateTagView).setOnDateChangeListener { fromDate, toDate ->
            this@ManualTransactionsPage.fromDate = fromDate
            this@ManualTransactionsPage.toDate = toDate
            refresh()
        }
    }

    /**
     * Reloads with no delay; used for every change of filter, sort, tab or date.
     */
    private fun refresh() {
        reload(false)
    }

    /**
     * Replaces the adapter on each call instead of reusing it, so paging restarts from the first
     * page. It also sets the swipe listener again, and it closes the loading dialog from reload as
     * soon as the adapter is set.
     */
    private fun setupList() {
        (findViewCached(R.id.listView) as ListView).adapter = TransactionAdapter(this)

        (findViewCached(R.id.swipeLayout) as SwipeRefreshLayout).setOnRefreshListener {
            refreshList()
        }
        DialogHelper.dismissLoading()
    }

    /**
     * The swipe spinner is hidden right away; the loading dialog shown by reload gives the
     * feedback instead.
     */
    private fun refreshList() {
        refresh()
        (findViewCached(R.id.swipeLayout) as SwipeRefreshLayout).isRefreshing = false
    }

    /**
     * With slowly set, setupList runs after 3000 ms. Otherwise it is posted with a 0 delay, which
     * still runs on a later turn of the current thread's message loop, not inline.
     */
    private fun reload(slowly: Boolean) {
        DialogHelper.showLoading(this)
        Handler().postDelayed({
            setupList()
        }, if (slowly) 3000L else 0L)
    }

    // --- Search Logic ---

    /** Shows the advanced search dialog and applies selected filters */
    private fun showSearchDialog() {
        // Inflates a new dialog view on each call and fills it from the stored filters, so
        // reopening the dialog shows the last applied values.
        val view = ViewUtils.inflate(this, R.layout.dialog_manual_transaction_search)
        val dialog = DialogHelper.showViewDialog(this, view)

        // Apply formatting to inputs
        listOf(
            view.findViewById<EditText>(R.id.priceEditText),
            view.findViewById<EditText>(R.id.numberOfSharesEditText),
            view.findViewById<EditText>(R.id.commissionEditText),
            view.findViewById<EditText>(R.id.valueEditText)
        ).forEach { NumberFormatter.bindNumberFormatting(it) }

        // Restore existing filter values
        mapOf(
            view.findViewById<EditText>(R.id.instrumentEditText) to instrumentFilter,
            view.findViewById<EditText>(R.id.priceEditText) to priceFilter,
            view.findViewById<EditText>(R.id.numberOfSharesEditText) to numberOfSharesFilter,
            view.findViewById<EditText>(R.id.commissionEditText) to commissionFilter,
            view.findViewById<EditText>(R.id.valueEditText) to valueFilter,
        ).forEach { (editText, v) ->
            editText.setText(v ?: "")
        }

        val allText = getString(R.string.all)
        val buyText = getString(R.string.buy)
        val sellText = getString(R.string.sell)
        (view.findViewById<Spinner>(R.id.operationTypeSpinner))
            .adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf(allText, buyText, sellText))
        // Spinner positions are 0 for all, 1 for buy and 2 for sell, and the stored filter equals
        // the position. Because the default is null, any non-default value is non-null, which the
        // !! relies on.
        if (operationTypeFilter != operationTypeFilterDefault) {
            view.findViewById<Spinner>(R.id.operationTypeSpinner).setSelection(operationTypeFilter!!)
        }
        (view.findViewById<Spinner>(R.id.statusSpinner)).adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.manual_transaction_states)
        )
        // The status positions follow the manual_transaction_states array, and position 0 is
        // stored as null by the Select handler.
        if (statusFilter != statusFilterDefault) {
            view.findViewById<Spinner>(R.id.statusSpinner).setSelection(statusFilter!!)
        }

        // Clear resets every filter to its default, switches the icon back to the outline version,
        // and reloads.
        view. findViewById<TextView>(R.id.clearTextView).setOnClickListener {
            instrumentFilter = null
            priceFilter = null
            valueFilter = null
            numberOfSharesFilter = null
            commissionFilter = null
            operationTypeFilter = operationTypeFilterDefault
            statusFilter = statusFilterDefault
            (searchView).findViewById<ImageView>(R.id.imageView)
                .setImageResource(R.drawable.icon_filter_outline_white)
            dialog.dismiss()
            refresh()
        }

        // Instrument text is stored even when empty; getCriteria drops an empty value later. The
        // numeric fields go through stripCommas before they are stored.
        view.findViewById<TextView>(R.id.selectTextView).setOnClickListener {
            instrumentFilter = view.findViewById<EditText>(R.id.instrumentEditText).text.toString()
            priceFilter = view.findViewById<EditText>(R.id.priceEditText).text.stripCommas()
            valueFilter = view.findViewById<EditText>(R.id.valueEditText).text.stripCommas()
            numberOfSharesFilter = view.findViewById<EditText>(R.id.numberOfSharesEditText).text.stripCommas()
            commissionFilter = view.findViewById<EditText>(R.id.commissionEditText).text.stripCommas()
            val selectedSideId = view.findViewById<Spinner>(R.id.operationTypeSpinner).selectedItemPosition
            // Position 0 becomes null, meaning no filter; for example, Sell at position 2 is
            // stored as 2 and sent as transactionType 2.
            operationTypeFilter = if (selectedSideId == 0) null else selectedSideId
            val status = view.findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition
            statusFilter = if (status == 0) null else status

            (searchView).findViewById<ImageView>(R.id.imageView)
                .setImageResource(R.drawable.icon_filter_white)
            // The filled filter icon is shown whenever Select is pressed, even if every field was
            // left empty.
            dialog.dismiss()
            refresh()
        }
    }

    // --- View Builders (List Item) ---

    /** Builds and populates a single transaction row */
    @SuppressLint("SetTextI18n", "RtlHardcoded")
    private fun createItemView(item: ManualTransactionDto) = inflateItem(R.layout.layout_manual_transaction_item)
        .apply {
            // Amounts are rounded to whole numbers before formatting; for example, a price of
            // 1234.6 becomes 1235. A null amount reaches formatLong as null.
            val quantity = item.numberOfShares.formatLong()
            val price = item.price?.roundToLong().formatLong()
            val value = item.totalAmount?.roundToLong().formatLong()
            // The state indexes the states array directly, so it must be non-null and within the
            // array's range.
            val stateLabel = resources.getStringArray(R.array.manual_transaction_states)[item.state!!]

            // Each view gets its paired text, and null text shows as empty. The commission alone
            // shows "--" when its formatted text is blank.
            mapOf(
                findViewById<TextView>(R.id.instrumentTextView) to item.securityTitle,
                findViewById<TextView>(R.id.dateTextView) to item.transactionDate?.normalizeDate(),
                findViewById<TextView>(R.id.transactionTypeTextView) to item.transactionTypeName,
                findViewById<TextView>(R.id.statusTextView) to stateLabel,
                findViewById<TextView>(R.id.priceTextView) to price,
                findViewById<TextView>(R.id.numberOfSharesTextView) to quantity,
                findViewById<TextView>(R.id.commissionTextView) to item.cost?.roundToLong()
                    .formatLong().let { if (it.isBlank()) "--" else it },
                findViewById<TextView>(R.id.valueTextView) to value,
                findViewById<TextView>(R.id.applyDateTextView) to item.applyDate?.normalizeDate(),
                findViewById<TextView>(R.id.applyTimeTextView) to item.applyDate?.let { DateUtils.parseDateTime(it) }?.let { DateUtils.formatTime(it) },
            ).forEach { (textView, text) -> textView.text = text ?: "" }

            // Each action button is shown or hidden according to the matching flag on the item.
            findViewById<Button>(R.id.applyButton).setVisibilityState(item.canApply)
            findViewById<Button>(R.id.cancelButton).setVisibilityState(item.canCancel)
            findViewById<Button>(R.id.refuseButton).setVisibilityState(item.canRefuse)
            findViewById<Button>(R.id.deleteButton).setVisibilityState(item.canDelete)

            // The already formatted quantity, price and value strings are reused in the
            // confirmation text.
            findViewById<Button>(R.id.applyButton).setOnClickListener {showApplyConfirm(item, quantity, price, value, it )}
            findViewById<Button>(R.id.deleteButton).setOnClickListener { confirmDelete(item, it) }
            // Cancel and refuse share one confirmation and the same server call.
            listOf(
                findViewById<Button>(R.id.cancelButton),
                findViewById<Button>(R.id.refuseButton)
            ).setClickListeners { confirmCancel(item, it) }

            // Toggles the detail section with an animated layout change.
            findViewById<LinearLayout>(R.id.itemLayout).setOnClickListener {
                TransitionManager.beginDelayedTransition(
                    findViewById<LinearLayout>(R.id.itemLayout) as ViewGroup,
                    AutoTransition()
                )
                // The rotation is chosen from the visibility before the toggle: a visible section
                // sends the arrow to 0 and a hidden one to 180.
                findViewById<ImageView>(R.id.expandImageView)
                    .animate()
                    .rotation(
                        if (findViewById<LinearLayout>(R.id.expandableLayout).visibility == View.VISIBLE) 0f else 180f
                    )
                findViewById<LinearLayout>(R.id.expandableLayout).toggleVisibility()
            }
        }

    /**
     * Fills the confirmation text with the type, quantity, title, price, value and an empty side
     * string, and applies the transaction only on yes.
     */
    private fun showApplyConfirm(item: ManualTransactionDto, quantity: String, price: String, value: String, view: View) {
        val side = ""
        val data = getString(R.string.apply_transaction_confirm_description,
            item.transactionType,
            quantity,
            item.securityTitle,
            price,
            value,
            side)
        DialogHelper.showConfirmDialog(this,
            getString(R.string.transaction_confirm_title),
            data,
            onYes = { applyTransaction(item) })
    }

    private fun applyTransaction(item: ManualTransactionDto) {
        // Needs a non-null id. A loading indicator and error toast are enabled, and success
        // triggers the delayed reload.
        ManualTransactionRepository().applyManualTradeAsset(item.id!!).enableLoading().enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { reload(true) }
    }

    private fun confirmDelete(item: ManualTransactionDto, view: View) {
        DialogHelper.showConfirmDialogRes(this, R.string.transaction_confirm_title, R.string.delete_transaction_confirm_description, onYes = { deleteTransaction(item) })
    }

    private fun deleteTransaction(item: ManualTransactionDto) {
        // Reloads only when the call reports true.
        ManualTransactionRepository().deleteManualTradeAsset(item.id!!).enableLoading().enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { if (it) reload(true) }
    }

    private fun confirmCancel(item: ManualTransactionDto, view: View) {
        DialogHelper.showConfirmDialogRes(this, R.string.transaction_confirm_title, R.string.cancel_transaction_confirm_description, onYes = { cancelTransaction(item) })
    }
    private fun cancelTransaction(item: ManualTransactionDto) {
        // Sends the item's id to deleteManualTradeAssetByRefNo. No error toast is enabled here,
        // and the list reloads only when the call reports true.
        ManualTransactionRepository().deleteManualTradeAssetByRefNo(item.id!!).enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess { if (it) reload(true) }
    }

    // --- Toolbar Actions ---

    private fun onSearchClick(view: View) = showSearchDialog()

    /**
     * Opens the help page in a browser.
     */
    private fun onHelpClick(view: View) =
        Browser.openUrl(this, "https://help.example/portfolio")

    /** Sets up the custom toolbar with search and help actions */
    fun setupToolbar() {
        // searchView keeps the filter icon so the search dialog can switch its image between
        // outline and filled. It must be set before showSearchDialog runs.
        setActionBarTitleRes(R.string.manual_transactions)
        searchView = addLeftIcon(R.drawable.icon_filter_outline_white, ::onSearchClick)
        addLeftIcon(R.drawable.icon_help_white, ::onHelpClick)
    }

    /**
     * On a miss, findViewById returning null makes the non-local return give null without caching
     * anything, so that id is searched again on the next call. Views that are found stay cached
     * for the activity's lifetime.
     */
    fun findViewCached(i: Int): View? = viewCache.getOrPut(i) { findViewById(i) ?: return null }

    /** Serializes the current search filters into the request criteria */
    private fun getCriteria(): String = toUpperCamelJson(ManualTransactionDto().apply {
        // An empty instrument and numeric text that does not parse both become null; for example,
        // "" gives null and "1250" gives 1250.0. Status and type pass through as spinner
        // positions.
        securityTitle = instrumentFilter.takeUnless { it.isNullOrEmpty() }
        price = priceFilter?.toDoubleOrNull()
        cost = commissionFilter?.toDoubleOrNull()
        totalAmount = valueFilter?.toDoubleOrNull()
        numberOfShares = numberOfSharesFilter?.toLongOrNull()
        state = statusFilter
        transactionType = operationTypeFilter
    })

    // Default filter values
    companion object {
        // Both defaults are null, meaning no filter. The dialog's restore checks and its Clear
        // button depend on this.
        private val statusFilterDefault: Int? = null
        private val operationTypeFilterDefault: Int? = null
    }
}
