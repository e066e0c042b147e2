/*
 * Shows a screen for placing an offline buy or sell order on one instrument, where orderSide is 1
 * for buy and 2 for sell. The instrument comes from the intent extras or from the search page's
 * result, and loadData then loads it and builds the views through initViews. refreshData repaints
 * prices, the owned asset, the bid/ask table and the tradable amounts, and its table cells copy
 * prices and quantities into the input fields. The chosen side, requestType and validity decide
 * which inputs are shown, which are checked on submit, and which are copied into the
 * OfflineOrderQuery that confirmSendOrder saves.
 */
package com.cylaren.trader.controller.order.offline

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope

import androidx.transition.TransitionManager
import activity.KeyboardAwareActivity
import co.belnetro.helper.ui.view.AutoSizingTextView
import co.belnetro.helper.ui.view.LightTextView
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.agreement.AgreementContentPage
import com.cylaren.trader.controller.broker.SearchSecuritiesPage
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.fromJson
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.setClickListeners
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showDatePickerWithMinDate
import com.cylaren.trader.controller.helper.extension.toDateString
import com.cylaren.trader.controller.helper.view.BlurringView
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.data.repository.order.OrderAgreementError
import com.cylaren.trader.data.repository.order.OrderFail
import com.google.gson.FieldNamingPolicy
import app.account.repository.CustomerDetailsRepository
import app.account.repository.CustomerStatusRepository
import util.ViewUtils
import app.data.instrument.InstrumentRepository
import kotlinx.android.synthetic.main.activity_add_offline_order.*
import app.order2.OrderRequestManager
import app.order2.PushManager
import app.dto.OfflineOrderQuery
import app.dto.Security
import app.dto.StockInfo
import trader.repository.request.OfflineOrderRepository
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.settings3.AppSettings
import app.trade.otp.CustomerStatusView
import app.media.ActivityProvider
import app.media.DateUtils
import app.media.DialogHelper
import app.media.NumberFormatter
import user.UserRepository
import app.ui.AnalyticsLogger
import app.ui.RepeatingTask
import helper.UiHelper

/**
 * Most views are reached through Kotlin synthetic properties of activity_add_offline_order, so
 * they can only be used after setContentView in onCreate.
 */
class AddOfflineOrderPage : KeyboardAwareActivity() {

    /**
     * Set from the intent extras, from the search result in onActivityResult, or by
     * loadInstrument; onCreate uses isInitialized to tell whether a search is still needed.
     */
    lateinit var instrument: StockInfo
    /**
     * Zero means not given: confirmSendOrder then falls back to the instrument's market and
     * securityId.
     */
    var marketId = 0
    var securityId = 0
    /**
     * Index into offline_buy_order_types or offline_sell_order_types, depending on orderSide; the
     * same index drives which inputs are shown and which are validated.
     */
    var requestType: Int = 0
    /**
     * The instrument currently subscribed with PushManager, kept so the next subscribe call can
     * pass it as the one to replace and finish can unsubscribe it.
     */
    private var watchedInstrument: StockInfo? = null
    /**
     * 1-based index into the validity_type array; 2 means valid until validityDate, which must
     * then be non-null for updateValidityText.
     */
    private var validityType: Int = 1
    private var validityDate: String? = null
    private var orderSide: Int = 1
    private var refreshTimer: RepeatingTask? = null

    /**
     * Runs once the instrument is known; the agreement button and reload listener read instrument,
     * so it must not be called before that property is set.
     */
    private fun initViews() {
        setActionBarTitle(instrument.name + " (" + instrument.stateTitle + ")")
        loadFixedTradableAmount()
        initSearchButton()
        startRefreshTimer()
        initScrollListener()
        initTradableButtons()
        initSubmitButton()
        initEditTextFormatters()
        initShowMoreLess()

        val agreementButton = gotoAgreementPageButton
        agreementButton.setVisibilityState(instrument.agrementId != null)
        agreementButton.setOnClickListener {
            startActivity(createIntent(AgreementContentPage::class.java, bundleOf("code" to instrument.agrementId.toString())))
        }

        // Reloads only after creation and on an explicit request; reloading=true keeps
        // loadInstrument from rebuilding the views or closing the page.
        connectionLayout.setOnReloadRequestListener { requested ->
            if (created && requested) {
                loadInstrument(true, instrument.isin)
            }
        }
    }

    private fun initSearchButton() {
        addLeftIcon(R.drawable.icon_search_white) {
            // Request code 1; onActivityResult handles it the same way as the code 0 used from
            // onCreate, so a cancelled search also finishes this page.
            startActivityForResult(createIntent(SearchSecuritiesPage::class.java, bundleOf("action" to "return")), 1)
        }
    }


    /**
     * Both buttons toggle the extra rows and then call updateScrollButtons with its default delay,
     * so the button placement is measured after the transition's layout pass.
     */
    private fun initShowMoreLess() {
        initRequestType()
        initValidityType()

        showLessButton.setOnClickListener {
            TransitionManager.beginDelayedTransition(singleOrderLayout.parent as ViewGroup)
            rowContainer.visibility = View.GONE
            showLessContainer.visibility = View.GONE
            showMoreContainer.visibility = View.VISIBLE
            updateScrollButtons()
        }

        showMoreButton.setOnClickListener {
            TransitionManager.beginDelayedTransition(singleOrderLayout.parent as ViewGroup)
            rowContainer.visibility = View.VISIBLE
            showMoreContainer.visibility = View.GONE
            showLessContainer.visibility = View.VISIBLE
            updateScrollButtons()
        }
    }


    /**
     * Refreshes the type label and visible inputs, then resets the validity options, because some
     * request types only allow a single-day validity.
     */
    private fun initRequestType() {
        updateRequestTypeViews()
        initValidityType()
        requestTypeTextView.setOnClickListener {
            val items = if (orderSide == 1) {
                R.array.offline_buy_order_types
            } else {
                R.array.offline_sell_order_types
            }

            DialogHelper.showSelectDialog(this@AddOfflineOrderPage, items, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(index: Int) {
                    // Inputs are cleared only on a real change, so picking the same type again
                    // keeps what the user typed.
                    val requestTypeChanged = requestType != index
                    requestType = index

                    if (requestTypeChanged) {
                        clearInputs()
                    }

                    // Re-running initRequestType applies the new index to the inputs and the
                    // validity choice, and sets the click listener again.
                    initRequestType()
                }
            })
        }
    }

    private fun initSubmitButton() {
        submitButton.setText(if (orderSide == 1) R.string.submit_offline_buy_order else R.string.submit_offline_sell_order)
        submitButton.setBackgroundResource(if (orderSide == 1) R.drawable.shape_big_round_positive else R.drawable.shape_big_round_negative)

        submitButton.setOnClickListener {
            // These flags are true when a field is empty; the when below checks only the fields
            // that the current side and type show.
            val quantity = quantityEditText.text.length == 0
            val price = priceEditText.text.length == 0
            val fund = fundEditText.text.length == 0

            val sell: Boolean = (orderSide == 2)
            val buy: Boolean = (orderSide == 1)

            // Sell types 0 and 1 map to buy types 1 and 2. For example, a sell order with
            // requestType 0 and an empty price shows please_enter_quantity_and_price, while buy
            // type 0 needs only the fund.
            val messageRes = when {
                (sell && requestType == 0 || buy && requestType == 1) && (price || quantity) -> R.string.please_enter_quantity_and_price
                (sell && requestType == 1 || buy && requestType == 2) && quantity -> R.string.please_enter_quantity
                buy && requestType == 0 && fund -> R.string.please_enter_fund
                buy && requestType == 3 && (fund || price) -> R.string.please_enter_fund_and_price
                else -> null
            }

            if (messageRes != null) {
                showMessageRes(messageRes)
            } else {
                confirmSendOrder()
            }
        }
    }

    /**
     * Hides all three input pairs first and then shows the ones the side and type use: sell 0
     * shows price and quantity and sell 1 quantity only; buy 0 shows fund, buy 1 price and
     * quantity, buy 2 quantity and buy 3 fund and price.
     */
    private fun updateRequestTypeViews() {
        val requestTypes = resources.getStringArray(if (orderSide == 1) R.array.offline_buy_order_types else R.array.offline_sell_order_types)
        requestTypeTextView.text = requestTypes[requestType]

        for (view in arrayOf<TextView>(fundTextView, fundEditText)) {
            view.visibility = View.GONE
        }
        for (view in arrayOf<TextView>(priceTextView, priceEditText)) {
            view.visibility = View.GONE
        }
        for (view in arrayOf<TextView>(quantityTextView, quantityEditText)) {
            view.visibility = View.GONE
        }

        if (orderSide == 2) {
            // For a sell order the price field is labelled as a floor, and for a buy order as a
            // ceiling.
            priceTextView.setText(R.string.price_floor)
            if (requestType == 0) {
                for (view in arrayOf<TextView>(priceTextView, priceEditText)) {
                    view.visibility = View.VISIBLE
                }
            }
            if (requestType == 0 || requestType == 1) {
                for (view in arrayOf<TextView>(quantityTextView, quantityEditText)) {
                    view.visibility = View.VISIBLE
                }
            }
        } else {
            priceTextView.setText(R.string.price_ceiling)
            if (requestType == 0 || requestType == 3) {
                for (view in arrayOf<TextView>(fundTextView, fundEditText)) {
                    view.visibility = View.VISIBLE
                }
            }
            if (requestType == 1 || requestType == 3) {
                for (view in arrayOf<TextView>(priceTextView, priceEditText)) {
                    view.visibility = View.VISIBLE
                }
            }
            if (requestType == 1 || requestType == 2) {
                for (view in arrayOf<TextView>(quantityTextView, quantityEditText)) {
                    view.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun clearInputs() {
        fundEditText.setText("")
        priceEditText.setText("")
        quantityEditText.setText("")
    }

    /**
     * Sell type 1 and buy types 0 and 2 allow only a single-day validity, so any earlier date
     * choice is dropped. The other types let the user pick from offline_validity_type, and picking
     * the second option opens a date picker.
     */
    private fun initValidityType() {
        val singleDayOnly =
            (orderSide == 2 && requestType == 1) || (orderSide == 1 && requestType == 0) || (orderSide == 1 && requestType == 2)
        if (singleDayOnly) {
            validityType = 1
            validityDate = null
            //only show single day validity
            validityTypeTextView.setOnClickListener {
                DialogHelper.showListDialog(
                    this@AddOfflineOrderPage,
                    arrayListOf(getString(R.string.day)),
                    object : DialogHelper.OptionSelectListener {
                        override fun onItemSelected(index: Int) {
                            validityDate = null
                            // The list holds only one item, so index 0 always gives validityType
                            // 1.
                            validityType = index + 1
                            initValidityType()
                        }
                    })
            }
        } else {
            validityTypeTextView.setOnClickListener {
                DialogHelper.showSelectDialog(this@AddOfflineOrderPage, R.array.offline_validity_type, object : DialogHelper.OptionSelectListener {
                    override fun onItemSelected(index: Int) {
                        val type = index + 1
                        // validityType is set to 2 only inside the date callback, so closing the
                        // picker without a date keeps the previous validity and never leaves type
                        // 2 without a date.
                        if (type == 2) {
                            showDatePickerWithMinDate {
                                validityType = type
                                validityDate = it.toDateString()
                                initValidityType()
                            }
                        } else {
                            validityDate = null
                            validityType = index + 1
                            initValidityType()
                        }
                    }
                })
            }
        }

        updateValidityText()
    }

    /**
     * The fields show formatted numbers, which is why the get...Amount methods read them back
     * through NumberFormatter.parseNumber.
     */
    private fun initEditTextFormatters() {
        NumberFormatter.bindNumberFormatting(fundEditText)

        NumberFormatter.bindNumberFormatting(priceEditText)

        NumberFormatter.bindNumberFormatting(quantityEditText)
    }


    private fun initScrollListener() {
        updateScrollButtons(false)
        mainScroll.viewTreeObserver.addOnScrollChangedListener {
            updateScrollButtons(false)
        }
    }

    /**
     * With delay, the check is posted 50 ms later so that it uses heights measured after a layout
     * change. Without it, the check compares how much content is left below the top of the scroll
     * view with the viewport height minus 50dp.
     */
    private fun updateScrollButtons(delay: Boolean = true) {
        if (delay) {
            Handler().postDelayed({
                updateScrollButtons(false)
            }, 50)
            return
        }

        val mainHeight = mainList.height
        val scrollY = mainScroll.scrollY
        val total = mainHeight - scrollY
        val maxY = mainScroll.height - ViewUtils.dpToPx(50)
        // Example: a list of 2000px, scrollY 0, a viewport of 1000px and 50dp of 150px give 2000 >
        // 850, so the scrollable buttons show. At scrollY 1200, 800 <= 850, so the fixed buttons
        // show.
        if (total > maxY) {
            fixedTradableButtons.visibility = View.INVISIBLE
            scrollableTradableButtons.visibility = View.VISIBLE
        } else {
            fixedTradableButtons.visibility = View.VISIBLE
            scrollableTradableButtons.visibility = View.INVISIBLE
        }
    }

    /**
     * Picks the scrollY at which mainList.height minus scrollY equals the viewport height minus
     * 50dp, which is the first position where updateScrollButtons shows the fixed buttons.
     */
    private fun scrollToBottom() {
        mainScroll.scrollY = ViewUtils.dpToPx(50) - mainScroll.height + mainList.height
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showBlurring() {
        val blurringView = findViewById<BlurringView>(R.id.blurView)
        blurringView.setBlurredView(mainLayout)
        blurringView.visibility = View.VISIBLE
        // Returning true consumes every touch on the blur overlay, so a tap outside the popup
        // closes it and does not reach the views below.
        blurringView.setOnTouchListener { _, _ ->
            hideFinancialPopup()
            true
        }
    }

    private fun hideFinancialPopup() {
        customerFinancialLayout.visibility = View.GONE
        blurView.visibility = View.GONE
    }

    /**
     * Called again on every refreshData, so each call replaces the click listeners on both buttons
     * with the same handler.
     */
    private fun initTradableButtons() {
        val tradableButtons = listOf(tradableButton, scrollableTradableButton)
        tradableButtons.setClickListeners { view ->
            AnalyticsLogger.logWithParam("financial_status_popup_opened", "source", "send_offline_order")
            if (view.id == R.id.scrollableTradableButton) {
                // The scrollable copy first scrolls to the bottom, so the popup opens in the same
                // scroll position as the fixed button's.
                scrollToBottom()
            }
            showBlurring()
            customerFinancialLayout.visibility = View.VISIBLE
            customerFinancialLayout.findViewById<LinearLayout>(R.id.tradableCloseButton).setOnClickListener {
                hideFinancialPopup()
            }
            // The table is hidden and the spinner shown until onFinished restores them, whatever
            // the result of the status request.
            customerFinancialLayout.findViewById<LinearLayout>(R.id.tableLayout).visibility = View.INVISIBLE
            customerFinancialLayout.findViewById<ProgressBar>(R.id.progressLayout).visibility = View.VISIBLE
            CustomerStatusRepository().getStatus()
                    .addHandler(ErrorLogger("addOfflineOrderPage"))
                    .runOn(lifecycleScope, this)
                    .onSuccess {
                        CustomerStatusView.bindCustomerStatus(this, customerFinancialLayout, it, false)
                    }
                    .onResult {
                        // The popup is closed in the onResult callback, while onSuccess fills it
                        // through CustomerStatusView.
                        hideFinancialPopup()
                    }
                    .onFinished {
                        customerFinancialLayout.findViewById<LinearLayout>(R.id.tableLayout).visibility = View.VISIBLE
                        customerFinancialLayout.findViewById<ProgressBar>(R.id.progressLayout).visibility = View.GONE
                    }
        }
    }

    /**
     * Any earlier timer is cancelled before a new one is made, so repeated calls do not add extra
     * refresh loops. refreshData is also called once right away, so values show at once.
     */
    private fun startRefreshTimer() {
        refreshTimer?.cancel()
        refreshTimer = RepeatingTask({
            refreshData()
        })
        refreshData()
    }

    /**
     * reloading=true means the views already exist. noAnimation=true means loadData has already
     * shown the views, and in both cases runOn gets null instead of this activity.
     */
    private fun loadInstrument(reloading: Boolean, isin: String, noAnimation: Boolean = false) {
        //if instrument is loaded, no animation is needed for loading
        val instrumentIsReady = reloading || noAnimation
        val errorObservable = if (instrumentIsReady) null else this
        InstrumentRepository().getInstrument(isin)
                .runOn(lifecycleScope, errorObservable)
                .addHandler(ErrorLogger("addOfflineOrderPage"))
                .onSuccess {
                    if (it != null) {
                        // watchInstrument subscribes only when the isin changes, so repeated
                        // reloads of the same instrument do not subscribe again.
                        instrument = it
                        watchInstrument(instrument)
                        if (!reloading) {
                            initViews()
                        }
                    } else {
                        // A null instrument is handled like the onResult path: on a first load the
                        // page shows a retry message and closes, while a reload leaves the current
                        // state as it is.
                        onInitResult(reloading)
                    }
                }
                .onResult {
                    onInitResult(reloading)
                }

    }

    /**
     * The amount view stays hidden until the customer details load, and on any other result it
     * stays hidden.
     */
    private fun loadFixedTradableAmount() {
        fixedTradableAmountTextView.hide()
        CustomerDetailsRepository().getDetails()
                .addHandler(ErrorLogger("addOfflineOrderPage"))
                .runOn(lifecycleScope, this)
                .onSuccess {
                    fixedTradableAmountTextView.show()
                }
    }

    private fun onInitResult(reloading: Boolean) {
        if (!reloading) {
            showMessageRes(R.string.please_try_again)
            finish()
        }
    }

    /**
     * Returns false when there are no extras or any step throws. Examples are an unknown isin,
     * which fails the non-null assertion, and a missing or non-numeric marketId, whose "" default
     * makes toInt throw. Without an "instrument" key the result is true with instrument unset.
     */
    private fun readIntentExtras(): Boolean {
        val extras = intent.extras
        if (extras != null) {
            return try {
                orderSide = extras.getInt("orderSide")
                if (extras.containsKey("instrument")) {
                    instrument = InstrumentRepository.findByIsin(extras.getString("instrument")!!)!!
                    marketId = extras.getString("marketId", "").toInt()
                    securityId = extras.getString("securityId", "").toInt()
                }
                true
            } catch (e: Exception) {
                false
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_offline_order)
        if (!readIntentExtras()) {
            finish()
            return
        }

        // No instrument in the extras means the user picks one first on the search page, with
        // request code 0.
        if (!::instrument.isInitialized) {
            startActivityForResult(createIntent(SearchSecuritiesPage::class.java, bundleOf("action" to "return")), 0)
        } else {
            loadData()
        }
    }

    private fun loadData() {
        // A zero maximumOrderQuantity is used as the sign that the cached instrument is
        // incomplete, so the views wait for the full load. Otherwise the views are built at once
        // and the instrument is refreshed in the background.
        if (instrument.maximumOrderQuantity == 0L) {
            loadInstrument(false, instrument.isin)
        } else {
            initViews()
            loadInstrument(false, instrument.isin, true)
        }
    }

    /**
     * Unsubscribing in finish, not onDestroy, also covers the early finish calls in onCreate and
     * onActivityResult, where nothing has been subscribed yet.
     */
    override fun finish() {
        unwatchInstrument()
        super.finish()
    }

    override fun onDestroy() {
        refreshTimer?.cancel()
        super.onDestroy()
    }

    private fun watchInstrument(instrument: StockInfo) {
        // Comparing by isin, not by identity, lets a fresh StockInfo object for the same
        // instrument keep the existing subscription.
        if (instrument.isin == watchedInstrument?.isin) {
            return
        }
        // Passing the old instrument along with the new one lets PushManager swap the subscription
        // in one call. unwatchInstrument passes null as the new one to drop it.
        PushManager.subscribe("addOfflineOrderPage", instrument, watchedInstrument)
        watchedInstrument = instrument
    }

    private fun unwatchInstrument() {
        if (watchedInstrument != null) {
            PushManager.subscribe("addOfflineOrderPage", null, watchedInstrument)
            watchedInstrument = null
        }
    }

    /**
     * Each refresh reads the current instrument, so values that arrive through the PushManager
     * subscription appear on the next run.
     */
    private fun refreshData() {
        updatePriceInfo()
        updateAssetInfo()
        updateBidAskTable()
        updateTradableButtons()
    }

    private fun updatePriceInfo() {
        setPriceText(finalPriceTextView, instrument.finalPrice)
        setPriceText(lastTradePriceTextView, instrument.lastTradePrice)

        val showSign = AppSettings().isNumberSignShown()

        // The text reads as percent change, then the absolute change in parentheses, and
        // setTextColoredByValue colours it by the sign of the absolute change.
        DialogHelper.setTextColoredByValue(lastTradePriceChangeTextView, formatNumber(instrument.lastTradePercentChange, showSign) + "% (" + formatNumber(instrument.lastTradeChange, showSign) + ')',
                instrument.lastTradeChange.toDouble())
        DialogHelper.setTextColoredByValue(finalPriceChangeTextView, formatNumber(instrument.finalPricePercentChange, showSign) + "% (" + formatNumber(instrument.finalPriceChange, showSign) + ')',
                instrument.finalPriceChange.toDouble())

        DialogHelper.setLongText(tradesQuantityTextView, instrument.tradesQuantity)
        setPriceText(lowestTradePriceTextView, instrument.lowestTradePrice)
        setPriceText(highestTradePriceTextView, instrument.highestTradePrice)
        setPriceText(lowerPriceThresholdTextView, instrument.lowerPriceThreshold)
        setPriceText(upperPriceThresholdTextView, instrument.upperPriceThreshold)

        // Whichever price is emphasized gets 22sp bold, and the other 20sp regular; both branches
        // set both views, so a setting change takes effect on the next refresh.
        if (InstrumentPage.isLastTradePriceEmphasized()) {
            finalPriceTextView.textSize = 20F
            finalPriceTextView.typeface = ViewUtils.getTypeface(this)
            lastTradePriceTextView.textSize = 22F
            lastTradePriceTextView.typeface = ViewUtils.getBoldTypeface(this)

        } else {
            lastTradePriceTextView.textSize = 20F
            lastTradePriceTextView.typeface = ViewUtils.getTypeface(this)
            finalPriceTextView.textSize = 22F
            finalPriceTextView.typeface = ViewUtils.getBoldTypeface(this)
        }
    }

    /**
     * Hides the whole asset section when the user holds no tradable asset of this isin; the values
     * below are only written when one exists.
     */
    private fun updateAssetInfo() {
        val ownedAsset = AssetRepository.findTradableAsset(instrument.isin)
        if (ownedAsset == null) {
            assetLayout.visibility = View.GONE
            return
        } else {
            assetLayout.visibility = View.VISIBLE
        }

        setQuantityText(numberOfSharesTextView, ownedAsset.numberOfShares)
        setPriceText(calculatedHeadLinePriceTextView, ownedAsset.calculatedHeadLinePrice.toLong())
    }

    private fun updateBidAskTable() {
        val layoutBidAskTable = layoutBidAskTable
        with(layoutBidAskTable) {
            val rowsLayout = findViewById<View>(R.id.mainLayout) as LinearLayout

            // Rows are removed from the end or inflated until the layout holds exactly one row per
            // bidAsk entry, so existing row views are reused between refreshes.
            while (rowsLayout.childCount > instrument.bidAskList.size) {
                rowsLayout.removeViewAt(rowsLayout.childCount - 1)
            }

            while (rowsLayout.childCount < instrument.bidAskList.size) {
                rowsLayout.addView(inflateItem(R.layout.layout_bid_ask_item))
            }

            for ((index, bidAsk) in instrument.bidAskList.withIndex()) {
                val rowView = rowsLayout.getChildAt(index)

                // Rows whose index parity matches the list size are shaded. With 5 entries, rows 1
                // and 3 are shaded; with 4, rows 0 and 2. Either way the last row is unshaded.
                if (index % 2 == instrument.bidAskList.size % 2) {
                    rowView.setBackgroundColor(ActivityProvider.getColor2(R.color.secondaryTableRow))
                }

                val askNumberCell = rowView.findViewById<LightTextView>(R.id.askNumberTextView)
                DialogHelper.setLongText(askNumberCell, bidAsk.askNumber)

                val askQuantityCell = rowView.findViewById<LightTextView>(R.id.askQuantityTextView)
                setQuantityText(askQuantityCell, bidAsk.askQuantity)

                val askPriceCell = rowView.findViewById<LightTextView>(R.id.askPriceTextView)
                setPriceText(askPriceCell, bidAsk.askPrice)
                // Ask cells are drawn in the out-of-bound colour when the ask price is outside the
                // lower to upper price thresholds, and so are bid cells for the bid price.
                val askTextColor = if (bidAsk.askPrice < instrument.lowerPriceThreshold || bidAsk.askPrice > instrument.upperPriceThreshold) R.color.tableOutboundText else R.color.pageText
                askNumberCell.setTextColor(ActivityProvider.getColor2(askTextColor))
                askQuantityCell.setTextColor(ActivityProvider.getColor2(askTextColor))
                askPriceCell.setTextColor(ActivityProvider.getColor2(askTextColor))

                val bidNumberCell = rowView.findViewById<LightTextView>(R.id.bidNumberTextView)
                DialogHelper.setLongText(bidNumberCell, bidAsk.bidNumber)

                val bidQuantityCell = rowView.findViewById<LightTextView>(R.id.bidQuantityTextView)
                setQuantityText(bidQuantityCell, bidAsk.bidQuantity)

                val bidPriceCell = rowView.findViewById<LightTextView>(R.id.bidPriceTextView)
                setPriceText(bidPriceCell, bidAsk.bidPrice)
                val bidTextColor = if (bidAsk.bidPrice < instrument.lowerPriceThreshold || bidAsk.bidPrice > instrument.upperPriceThreshold) R.color.tableOutboundText else R.color.pageText
                bidNumberCell.setTextColor(ActivityProvider.getColor2(bidTextColor))
                bidQuantityCell.setTextColor(ActivityProvider.getColor2(bidTextColor))
                bidPriceCell.setTextColor(ActivityProvider.getColor2(bidTextColor))

                // chunked(2) gives the pairs (bidPrice, bidQuantity) and (askPrice, askQuantity):
                // the first of each pair fills the price field and the second the quantity field.
                // These listeners replace the plain ones set by setPriceText and setQuantityText.
                for (tableCells in listOf(bidPriceCell, bidQuantityCell, askPriceCell, askQuantityCell).chunked(2)) {
                    tableCells[0].setOnClickListener { view ->
                        val textView = view as TextView
                        if (priceEditText.visibility == View.VISIBLE) {
                            UiHelper.animateFlyingText(this@AddOfflineOrderPage, container, view, priceEditText, PointF(-10F, -20F), PointF(-70F, -15F), textView.text.toString(), true) {
                                // The field gets the raw Long stored in the tag by setPriceText,
                                // not the formatted text that the flying animation shows.
                                priceEditText.setText(textView.tag.toString())
                            }
                        }
                    }

                    tableCells[1].setOnClickListener { view ->
                        val textView = view as TextView
                        if (quantityEditText.visibility == View.VISIBLE) {
                            UiHelper.animateFlyingText(this@AddOfflineOrderPage, container, view, quantityEditText, PointF(-16F, -20F), PointF(-65F, -25F), textView.text.toString(), true) {
                                quantityEditText.setText(textView.tag.toString())
                            }
                        }
                    }
                }

                // A long press fills the quantity field with the sum of this row's quantity and
                // the same side's quantities in every row above it, and consumes the event so no
                // click follows.
                for (tableTextCell in listOf(bidQuantityCell, askQuantityCell)) {
                    tableTextCell.setOnLongClickListener { textView ->
                        val selectedCells: ArrayList<TextView> = arrayListOf(textView as TextView)
                        // add the cells of the same side from all rows above this one
                        for (k in index - 1 downTo 0) {
                            // The side is found by comparing the pressed view with this row's bid
                            // quantity cell; anything else is treated as the ask side.
                            val cell = if (textView == rowView.findViewById<LightTextView>(R.id.bidQuantityTextView)) {
                                rowsLayout.getChildAt(k).findViewById<LightTextView>(R.id.bidQuantityTextView)
                            } else {
                                rowsLayout.getChildAt(k).findViewById<LightTextView>(R.id.askQuantityTextView)
                            }
                            selectedCells.add(cell)
                        }
                        for (cell in selectedCells) {
                            if (quantityEditText.visibility == View.VISIBLE) {
                                UiHelper.animateFlyingText(this@AddOfflineOrderPage, container, cell, quantityEditText, PointF(-16F, -26F), PointF(-68F, -25F), cell.text.toString(), true) {
                                    // Example: bid quantities of 100, 200 and 300 in rows 0 to 2,
                                    // long-pressed on row 2, give 600. Every animated cell sets
                                    // the same total when it lands.
                                    quantityEditText.setText(selectedCells.map { it.tag as Long }.sum().toString())
                                }
                            }
                        }
                        true
                    }
                }
            }
        }
    }

    private fun updateTradableButtons() {
        // Without a current user the amounts are left as they are, but the button listeners are
        // still set up below.
        UserRepository.currentUser?.let {
            for (tradableAmountView in listOf(
                    tradableButton.findViewById<AutoSizingTextView>(R.id.fixedTradableAmountTextView),
                    scrollableTradableButton.findViewById<AutoSizingTextView>(R.id.scrollableTradableAmountTextView))) {
                DialogHelper.setLongText(tradableAmountView, it.account.availableAmount, false)
            }
            DialogHelper.setLongText(tradableCloseButton.findViewById<AutoSizingTextView>(R.id.tradableAmountTextView), it.account.availableAmount, false)
        }
        initTradableButtons()
    }

    private fun updateValidityText() {
        if (validityType == 2) {
            // Type 2 shows the chosen date converted by DateUtils.toPersianDate after the to_date
            // label; other types take their label from validity_type at validityType minus 1.
            validityTypeTextView.text = getString(R.string.to_date) + " " + DateUtils.toPersianDate(validityDate!!)
        } else {
            val validityTypes = resources.getStringArray(R.array.validity_type)
            validityTypeTextView.text = validityTypes[validityType - 1]
        }
    }

    /**
     * Handles both request codes the same way: the selection is parsed from the "model" JSON extra
     * and then matched by name. If the result is not OK, the extra is missing or no instrument has
     * that name, the page finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val model = data?.getStringExtra("model")
        var security: Security? = null
        if (data != null && model != null) {
            security = model.fromJson(Security::class.java, FieldNamingPolicy.IDENTITY)
        }

        val found = InstrumentRepository.findByName(security?.name ?: "")

        if (security == null || found == null || resultCode != Activity.RESULT_OK) {
            finish()
            return
        }

        instrument = found
        // The ids from the search result take priority over the instrument's own in
        // confirmSendOrder.
        marketId = security.marketId
        securityId = security.id
        loadData()
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The raw value goes into the view's tag so the bid/ask listeners can copy an exact number.
     * The click listener fills the price field only while that field is shown.
     */
    private fun setPriceText(textView: TextView, value: Long) {
        DialogHelper.setLongText(textView, value, false)
        textView.tag = value
        textView.setOnClickListener {
            if (priceEditText.visibility == View.VISIBLE) {
                ViewUtils.setInputText(priceEditText, value.toString())
            }
        }
    }

    /**
     * Same as setPriceText, but for quantities and the quantity field, and setLongText gets true
     * instead of false.
     */
    private fun setQuantityText(textView: TextView, value: Long) {
        DialogHelper.setLongText(textView, value, true)
        textView.tag = value
        textView.setOnClickListener {
            if (quantityEditText.visibility == View.VISIBLE) {
                ViewUtils.setInputText(quantityEditText, value.toString())
            }
        }
    }

    private fun getFundAmount(): Long {
        return NumberFormatter.parseNumber(fundEditText.text.toString())
    }

    private fun getPriceAmount(): Long {
        return NumberFormatter.parseNumber(priceEditText.text.toString())
    }

    private fun getQuantityAmount(): Long {
        return NumberFormatter.parseNumber(quantityEditText.text.toString())
    }

    /**
     * Sell types are shifted up by one so both sides share one numbering: 0 fund, 1 quantity and
     * price, 2 quantity, 3 fund and price. For example, sell type 1 becomes 2, sends only the
     * quantity and sets orderRequestType to 3.
     */
    private fun confirmSendOrder() {
        DialogHelper.showConfirmDialogRes(this, R.string.are_you_sure, R.string.send_order_message) {
            var requestTypeAmount = requestType
            if (orderSide == 2) {
                requestTypeAmount += 1
            }

            val orderRequest = OfflineOrderQuery()
            orderRequest.orderSide = orderSide
            orderRequest.marketId = if (marketId != 0) marketId else instrument.market
            orderRequest.securityId = if (securityId != 0) securityId.toLong() else instrument.securityId.toLong()
            // The order code is resolved from marketId, so marketId has to be set before this
            // line.
            orderRequest.requestType = orderRequest.resolveOrderCode(orderRequest.marketId)
            orderRequest.validityType = validityType
            // The date is copied only when one was chosen, which in this class happens only with
            // validityType 2.
            validityDate?.let { orderRequest.validityDate = it }
            orderRequest.orderRequestType = requestTypeAmount + 1
            if (requestTypeAmount == 0 || requestTypeAmount == 3) {
                orderRequest.fund = getFundAmount()
            }
            if (requestTypeAmount == 1 || requestTypeAmount == 2) {
                orderRequest.quantity = getQuantityAmount()
            }
            if (requestTypeAmount == 1 || requestTypeAmount == 3) {
                orderRequest.thresholdPrice = getPriceAmount()
            }

            OfflineOrderRepository().saveOrderRequest(orderRequest)
                    .addHandler(ErrorLogger("addOfflineOrderPage"))
                    .runOn(lifecycleScope, this)
                    .onSuccess {

                        // After a buy, the customer details are requested again so the financial
                        // status is refreshed; the page closes without waiting for that request.
                        if (orderSide == 1) {
                            // refresh financial status
                            CustomerDetailsRepository().getDetails()
                                    .addHandler(ErrorLogger("addOfflineOrderPage"))
                                    .runOn(lifecycleScope, this)

                            showMessageRes(R.string.offline_buy_order_registered)
                        } else {
                            showMessageRes(R.string.offline_sell_order_registered)
                        }

                        finish()
                    }
                    .onResult { error ->
                        if (error is OrderAgreementError) {
                            OrderRequestManager.showAgreementError(error, instrument)
                        }
                        if (error is OrderFail) {
                            showMessage(error.message)
                        }
                    }
        }
    }

    companion object
}
