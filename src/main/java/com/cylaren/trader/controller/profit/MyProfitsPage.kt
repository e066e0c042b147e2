/*
 * Shows the user's profit records in a paged list that can be filtered, sorted, split by tab and
 * limited to a date range, and lets the user record how much of each profit was received. The
 * filter, sort, tab and date settings are kept in fields on the activity. Each change sets a field
 * and calls reloadList, which installs a fresh ProfitListAdapter. The adapter's loadPage reads
 * those fields again for every page it requests. Saving a received amount goes through
 * submitReceivedProfit, which later calls the refresh listener that reloadList stored. That
 * listener reloads the list again.
 */
package com.cylaren.trader.controller.profit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import app.ui.PaginatedListAdapter
import app.ui.PaginatedListAdapter.PageResult
import app.data.repository.ErrorLogger
import portfolio.PortfolioRepository
import app.data.repository.TimedRequestFlow
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.setGravity
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.stripCommas
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.extension.toUpperCamelJson
import com.cylaren.trader.controller.helper.view.DateTagView
import com.google.android.material.tabs.TabLayout
import app.media.Browser
import app.media.DateUtils
import app.media.DialogHelper
import app.media.NumberFormatter
import app.media.ActivityProvider
import util.ViewUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.dto.AddReceivedProfitQuery
import app.dto.ProfitDto
import app.order3.ProfitFilter
import java.util.Calendar

class MyProfitsPage : BaseActivity() {

    /**
     * Optional date range bounds; a null bound is sent to the server as an empty string.
     */
    var startDate: Calendar? = null
    var endDate: Calendar? = null
    /**
     * Filter values from the search dialog, stored with commas removed; an empty string means no
     * value was entered.
     */
    var instrument = ""
        private set
    var afterProfit = ""
        private set
    var eps = ""
        private set
    var dps = ""
        private set
    var saleableShares = ""
        private set
    var profitAmount = ""
        private set
    var receivedProfit = ""
        private set
    /**
     * Spinner position of the status filter: 0 for all, 1 for cleared, 2 for not cleared, in the
     * order the search dialog lists them.
     */
    var statusIndex = 0
        private set
    /**
     * True while tab position 1 is selected; the default matches the tab that setupTabs selects
     * first.
     */
    var isHistoryTab = true
    /**
     * Sort key and direction are sent together as a one-entry JSON object, so only one column
     * sorts at a time.
     */
    var sortField = "SocietyDate"
        private set
    var sortOrder = "desc"
        private set
    private lateinit var searchView: View
    /**
     * Set on every reloadList call; submitReceivedProfit calls it, so reloadList must run before
     * any save can finish.
     */
    private lateinit var refreshListener: SwipeRefreshLayout.OnRefreshListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_my_profits)

        initialize()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than OK returns before calling super and leaves the list as it is.
        if (resultCode != RESULT_OK) return

        reloadList()
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initialize() {
        // Runs first so that refreshListener is set before any later step can use it.
        reloadList()
        setupToolbar()
        setupTabs()
        setupSortHeaders()
        setupDatePicker()
    }


    fun setupToolbar() {
        setActionBarTitleRes(R.string.my_profits)
        searchView = addLeftIcon(R.drawable.icon_filter_outline_white) {
            showSearchDialog()
        }
        addLeftIcon(R.drawable.icon_help_white) {
            Browser.openUrl(this, "https://broker.example/receivedprofit")
        }
    }

    private fun setupTabs() {
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        // Tab 1 is selected before the listener is added, so this first selection does not start a
        // second reload.
        tabLayout.getTabAt(1)?.select()

        val listener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                isHistoryTab = tab?.position == 1
                reloadList()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        }

        tabLayout.addOnTabSelectedListener(listener)
    }

    private fun setupSortHeaders() {
        // Below API 23 the date header's left icon gets a colour filter by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val color = getColorCompat(R.color.actionIcon)
            findViewById<TextView>(R.id.dateHeader).compoundDrawables[0]?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
        val fields = mapOf(
            findViewById<TextView>(R.id.instrumentHeader) to "SecurityTitle",
            findViewById<TextView>(R.id.dateHeader) to "SocietyDate",
            findViewById<TextView>(R.id.profitHeader) to "ProfitAmount",
            findViewById<TextView>(R.id.statusHeader) to "IsCleared"
        )

        // The click is set on each header's parent, so the whole header cell responds.
        fields.forEach { (view, key) ->
            (view.parent as View).setOnClickListener {
                // A new column always starts descending, and clicking the same column again flips
                // the direction; for example, date desc becomes asc, then desc, and then clicking
                // the instrument column gives SecurityTitle desc.
                when {
                    sortField != key -> {
                        sortField = key
                        sortOrder = "desc"
                    }

                    sortOrder == "asc" -> {
                        sortOrder = "desc"
                    }

                    else -> {
                        sortOrder = "asc"
                    }
                }

                // Every header loses its arrow first, so only the clicked column shows one.
                listOf(
                    findViewById<TextView>(R.id.instrumentHeader),
                    findViewById<TextView>(R.id.dateHeader),
                    findViewById<TextView>(R.id.profitHeader),
                    findViewById<TextView>(R.id.statusHeader)
                ).forEach { it.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null) }

                val icon = if (sortOrder == "asc") R.drawable.icon_arrow_up_black else R.drawable.icon_arrow_down_black
                view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                reloadList()
            }
        }
    }

    private fun reloadList() {
        // A new adapter replaces the old one, so paging starts again from the first page with the
        // current filters.
        val adapter = ProfitListAdapter(activity = this)
        findViewById<ListView>(R.id.listView).adapter = adapter

        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).apply {
            // The listener calls reloadList itself, which also makes a new listener, and then it
            // stops the refresh spinner.
            refreshListener = SwipeRefreshLayout.OnRefreshListener {
                reloadList()
                this@MyProfitsPage.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
            }
            setOnRefreshListener(refreshListener)
        }
    }

    private fun setupDatePicker() {
        // The date view returns both bounds at once; both are stored before the reload so the
        // request uses the new range.
        findViewById<DateTagView>(R.id.dateTagView).setOnDateChangeListener { startCal, endCal ->
            startDate = startCal
            endDate = endCal
            reloadList()
        }
    }

    private fun showSearchDialog() {
        val view = ViewUtils.inflate(this, R.layout.dialog_profit_search)
        val dialog = DialogHelper.showViewDialog(this, view)

        // Only the numeric inputs get number formatting; the instrument field is filled but keeps
        // its raw text.
        val numberFields = listOf(
            view.findViewById<EditText>(R.id.afterProfitEditText),
            view.findViewById<EditText>(R.id.epsEditText),
            view.findViewById<EditText>(R.id.dpsEditText),
            view.findViewById<EditText>(R.id.saleableSharesEditText),
            view.findViewById<EditText>(R.id.profitAmountEditText),
            view.findViewById<EditText>(R.id.receivedProfitEditText)
        )

        numberFields.forEach(NumberFormatter::bindNumberFormatting)

        // Fills the dialog with the filters in use now, so closing it without pressing a button
        // leaves them unchanged.
        mapOf(
            view.findViewById<EditText>(R.id.instrumentEditText) to instrument,
            view.findViewById<EditText>(R.id.afterProfitEditText) to afterProfit,
            view.findViewById<EditText>(R.id.epsEditText) to eps,
            view.findViewById<EditText>(R.id.dpsEditText) to dps,
            view.findViewById<EditText>(R.id.saleableSharesEditText) to saleableShares,
            view.findViewById<EditText>(R.id.profitAmountEditText) to profitAmount,
            view.findViewById<EditText>(R.id.receivedProfitEditText) to receivedProfit
        ).forEach { (field, value) -> field.setText(value) }

        view.findViewById<Spinner>(R.id.statusSpinner).apply {
            adapter = ArrayAdapter(
                this@MyProfitsPage,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(getString(R.string.all), getString(R.string.cleared), getString(R.string.not_cleared))
            )
            // Position 0 is the spinner's own starting selection, so it is only set for the other
            // two.
            if (statusIndex != 0) setSelection(statusIndex)
        }

        // Clearing resets every filter, switches the toolbar icon back to the outline version and
        // reloads.
        view.findViewById<TextView>(R.id.clearTextView).setOnClickListener {
            instrument = ""
            afterProfit = ""
            eps = ""
            dps = ""
            saleableShares = ""
            profitAmount = ""
            receivedProfit = ""
            statusIndex = 0
            searchView.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.icon_filter_outline_white)
            dialog.dismiss()
            reloadList()
        }

        view.findViewById<TextView>(R.id.selectTextView).setOnClickListener {
            instrument = view.findViewById<EditText>(R.id.instrumentEditText).text.toString()
            // Commas added by the number formatting are stripped before storing, so the server
            // receives plain digits.
            afterProfit = view.findViewById<EditText>(R.id.afterProfitEditText).text.stripCommas()
            eps = view.findViewById<EditText>(R.id.epsEditText).text.stripCommas()
            dps = view.findViewById<EditText>(R.id.dpsEditText).text.stripCommas()
            saleableShares = view.findViewById<EditText>(R.id.saleableSharesEditText).text.stripCommas()
            profitAmount = view.findViewById<EditText>(R.id.profitAmountEditText).text.stripCommas()
            receivedProfit = view.findViewById<EditText>(R.id.receivedProfitEditText).text.stripCommas()
            statusIndex = view.findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition
            // The filled icon marks that filters are applied, even when every field was left
            // empty.
            searchView.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.icon_filter_white)
            dialog.dismiss()
            reloadList()
        }
    }


    private fun showReceivedProfitDialog(isEdit: Boolean, item: ProfitDto, profitAmountText: String) {
        val options = ActivityProvider.getStringArray2(R.array.received_profit_options)
        // optionIndex is 0 only when editing a record that is not cleared; every other case gives
        // 1.
        val optionIndex = if (isEdit && item.getCleared() != true) 0 else 1

        val view = ViewUtils.inflate(this, R.layout.dialog_received_profit)
        val dialog = DialogHelper.showViewDialog(this, view)
        dialog.setGravity(Gravity.BOTTOM)

        view.findViewById<TextView>(R.id.titleTextView).text =
            getString(if (isEdit) R.string.edit_received_profit else R.string.add_received_profit)

        view.findViewById<TextView>(R.id.profitAmountTextView).text = profitAmountText.toLongOrNull()?.let(NumberFormatter::formatLong) ?: "--"
        view.findViewById<EditText>(R.id.receivedAmountEditText).transformationMethod = null
        NumberFormatter.bindNumberFormatting(view.findViewById<EditText>(R.id.receivedAmountEditText))

        // Only the text-change callback updates this value, and the save button sends it as typed.
        var receivedAmount = 0L
        ViewUtils.onTextChanged(view.findViewById<EditText>(R.id.receivedAmountEditText)) {
            receivedAmount = NumberFormatter.parseNumber(view.findViewById<EditText>(R.id.receivedAmountEditText).text.toString())
            // Save is enabled only for a whole amount from 1 up to the profit truncated to a whole
            // number; for a profit of "12500.7", 12500 enables it and 12501 does not.
            view.findViewById<TextView>(R.id.saveTextView).isEnabled = receivedAmount in 1..item.profitAmount.toDouble().toLong()
        }

        val optionTypeIndexLiveData = MutableLiveData<Int>()
        // The XOR flips the index: editing a record that is not cleared starts at option 1, and
        // add or cleared records start at option 0.
        optionTypeIndexLiveData.value = 1 xor optionIndex
        // Each time the option changes, the radio buttons, label, amount field and layout are set
        // to match it.
        optionTypeIndexLiveData.observe(this) { index ->
            view.findViewById<RadioButton>(R.id.profitClearedYes).isChecked = (index == 0)
            view.findViewById<RadioButton>(R.id.profitClearedNo).isChecked = (index != 0)
            view.findViewById<TextView>(R.id.optionTypeTextView).text = options[index]
            view.findViewById<EditText>(R.id.receivedAmountEditText).isEnabled = (index != 0)
            view.findViewById<LinearLayout>(R.id.profitClearedLayout).setVisibilityState(index != 0)
            // Option 0 fills in the full profit and locks the field; any other option empties it
            // so the user types a part amount.
            view.findViewById<EditText>(R.id.receivedAmountEditText).setText(if (index != 0) "" else profitAmountText)
        }

        view.findViewById<TextView>(R.id.optionTypeTextView).setOnClickListener {
            // Choosing from the list only sets the LiveData, so all view changes go through the
            // observer above.
            DialogHelper.showSelectDialog(this, R.array.received_profit_options, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(selectedIndex: Int) {
                    optionTypeIndexLiveData.value = selectedIndex
                }
            })
        }

        view.findViewById<TextView>(R.id.cancelTextView).setOnClickListener {
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.saveTextView).setOnClickListener {
            // The cleared flag comes from the radio button that the observer checked, not straight
            // from the option index.
            val isCleared = view.findViewById<RadioButton>(R.id.profitClearedYes).isChecked
            val recerivedProfitQuery = AddReceivedProfitQuery(
                societyId = item.id,
                amount = receivedAmount,
                isCleared = isCleared
            )

            submitReceivedProfit(recerivedProfitQuery, dialog)
        }
    }

    private fun submitReceivedProfit(query: AddReceivedProfitQuery, dialog: Dialog) {
        // The request runs on the activity's lifecycleScope, and nothing is done on the dialog
        // when the call fails.
        TimedRequestFlow { PortfolioRepository().addReceivedProfit(query) }.collect()
            .runOn(lifecycleScope, this)
            .onSuccess {
                dialog.dismiss()
                // After a successful save the spinner shows for three seconds before refreshing;
                // the coroutine belongs to lifecycleScope, so it stops if the activity is
                // destroyed.
                lifecycleScope.launch {
                    findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
                    delay(3000)
                    findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                    // This runs the listener that the last reloadList stored, which loads the list
                    // again.
                    refreshListener.onRefresh()
                }
            }
    }

    @SuppressLint("SetTextI18n", "RtlHardcoded")
    private fun createProfitItemView(dto: ProfitDto): View {
        val view = inflateItem(R.layout.layout_profit_item)

        // A blank received amount is treated as missing and shown as "--".
        val receivedProfitAmount = if (dto.receivedProfitAmount.isBlank()) null else dto.receivedProfitAmount
        val receivedProfitText = receivedProfitAmount?.toDouble()?.toLong()?.toString() ?: "--"
        // Amount strings are read as decimals and truncated to whole numbers; for example,
        // "1500.9" becomes "1500".
        val profitAmountText = dto.profitAmount.toDouble().toLong().toString()

        val data = mapOf(
            view.findViewById<TextView>(R.id.instrumentTextView) to dto.securityTitle,
            view.findViewById<TextView>(R.id.dateTextView) to DateUtils.toPersianDate(dto.societyDate),
            view.findViewById<TextView>(R.id.profitAmountTextView) to profitAmountText,
            view.findViewById<TextView>(R.id.statusTextView) to dto.getClearedStatus(),
            view.findViewById<TextView>(R.id.afterProfitTextView) to dto.afterPeriodProfit.toDouble().toLong().toString(),
            view.findViewById<TextView>(R.id.numberofSharesTextView) to dto.saleableNumberOfShares.toDouble().toLong().toString(),
            view.findViewById<TextView>(R.id.receivedProfitTextView) to receivedProfitText,
            view.findViewById<TextView>(R.id.financialYearTextView) to DateUtils.toPersianDate(dto.financialYear)
        )

        // Amounts are written with thousands separators, other texts as they are, "--" for a blank.
        data.forEach { (target, text) -> target.text = text.toLongOrNull()?.let(NumberFormatter::formatLong) ?: text.ifBlank { "--" } }

        val profitEditImageView = view.findViewById<ImageView>(R.id.profitEditImageView)
        // The add icon is shown only when a received amount exists and truncates to 0, such as
        // "0.4". A blank amount counts as an edit.
        val isEdit = !(receivedProfitAmount != null && receivedProfitAmount.toDouble().toLong() == 0L)

        profitEditImageView.setImageResource(if (isEdit) R.drawable.icon_edit_circle_blue else R.drawable.icon_add_circle_outline_green)
        profitEditImageView.setOnClickListener {
            showReceivedProfitDialog(isEdit, dto, profitAmountText)
        }

        // EPS and DPS are truncated to whole numbers and given to setLongColored instead of the
        // shared formatting above.
        mapOf(
            view.findViewById<TextView>(R.id.epsTextView) to dto.netIncomeLoss.toDouble().toLong(),
            view.findViewById<TextView>(R.id.dpsTextView) to dto.shareProfit.toDouble().toLong()
        ).forEach { (textView, amount) ->
            DialogHelper.setLongColored(textView, amount, false)
        }

        view.findViewById<TextView>(R.id.linkLayout).setOnClickListener {
            Browser.openUrl(this, dto.pdfUrl)
        }

        view.findViewById<LinearLayout>(R.id.itemLayout).setOnClickListener {
            // The current visibility of the expandable section decides which way to toggle, so no
            // open state is stored.
            val itemOpen = view.findViewById<LinearLayout>(R.id.expandableLayout).visibility == View.VISIBLE
            TransitionManager.beginDelayedTransition(view.findViewById<LinearLayout>(R.id.itemLayout) as ViewGroup, AutoTransition())
            // The arrow turns to 180 degrees when opening and back to 0 when closing.
            val angle = if (itemOpen) 0f else 180f
            view.findViewById<LinearLayout>(R.id.expandableLayout).visibility = if (itemOpen) View.GONE else View.VISIBLE
            view.findViewById<ImageView>(R.id.expandImageView).animate().rotation(angle)
        }

        return view
    }

    /**
     * Inner class, so each page request reads the activity's current filter, sort, tab and date
     * fields.
     */
    inner class ProfitListAdapter(activity: Activity) : PaginatedListAdapter(activity) {

        override fun createItemView(item: Any?, position: Int): View =
            createProfitItemView(item as ProfitDto)

        override fun loadPage(pageNumber: Int, onReceivedData: (PageResult?) -> Unit) {
            // Maps the spinner position to the cleared filter; all, and any unexpected position,
            // send null.
            val cleared = when (statusIndex) {
                0 -> null
                1 -> true
                2 -> false
                else -> null
            }

            val query = ProfitFilter(instrument, afterProfit, eps, dps, saleableShares, profitAmount, receivedProfit, cleared)

            TimedRequestFlow {
                PortfolioRepository().getReceivedProfit(
                    startDate?.toDateString().orEmpty(),
                    endDate?.toDateString().orEmpty(),
                    "{\"$sortField\":\"$sortOrder\"}",
                    toUpperCamelJson(query),
                    isHistoryTab.toString(),
                    pageNumber,
                    30
                )
            }.collect()
                .addHandler(ErrorLogger("myProfitsPage"))
                .runOn(lifecycleScope, this@MyProfitsPage)
                .onSuccess {
                    // Whether more pages follow is worked out from the response for the page
                    // number asked for.
                    onReceivedData(PageResult(it.hasMorePages(pageNumber), it.data as ArrayList<Any>))
                }
                .onResult {
                    // Reports null to the adapter through its page callback.
                    onReceivedData(null)
                }
        }
    }

    companion object
}
