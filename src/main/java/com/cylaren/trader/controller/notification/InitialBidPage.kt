/*
 * Shows one initial-offering bid, identified by the "isin" intent extra, and lets a logged-in user
 * place a buy order for it. onCreate reads the extra, sends guests to the login page, then fetches
 * the bid; on success prepareOrder builds a StockInfo and looks up commission coefficients, and
 * initialize fills the views, wires the buttons and sets the first buy state. Each price or
 * quantity edit calls scheduleReset, which posts updateBuyState; that asks loadFee for a
 * commission, and updateTotals weighs price plus fee against the tradable balance to show either
 * the buy group or the charge-account group. submitOrder checks the ranges, then either saves an
 * offline order request or hands the order to PriceTooltipHelper.
 */
package com.cylaren.trader.controller.notification

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import app.account.repository.CustomerDetailsRepository
import activity.BaseActivity
import app.order.CommissionRepository
import app.dto.CommissionListQuery
import app.dto.CommissionQuery
import app.dto.InitialBid
import app.dto.OfflineOrderQuery
import app.dto.StockInfo
import app.data.instrument.InstrumentRepository
import app.order2.InitialBidError
import app.order2.InitialBidRepository
import app.market.CommissionCoefficient
import app.market.MarketCommissionRepository
import app.data.repository.ErrorLogger
import app.order3.Order
import trader.repository.request.OfflineOrderRepository
import trader.repository.request.OnlinePaymentRepository
import app.ui.tooltip.PriceTooltipHelper
import app.media.DialogHelper
import user.UserRepository
import app.media.NumberFormatter
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.makeInvisible
import com.cylaren.trader.controller.helper.extension.normalizeDate
import com.cylaren.trader.controller.helper.extension.parseLongValue
import com.cylaren.trader.controller.helper.extension.setInputLimitWarning
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.styleRadioButton
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.payment.PaymentsPage
import com.cylaren.trader.controller.user.LoginPage
import com.cylaren.trader.data.service.ListWrapped
import kotlinx.android.synthetic.main.activity_initial_bid.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * initialBid and coefficients are lateinit and only set after the asynchronous fetch succeeds, so
 * every view method runs from that callback or checks for initialization first.
 */
class InitialBidPage : BaseActivity() {

    /**
     * Set by readIsinArgument before anything else runs, and forwarded unchanged to LoginPage as
     * the same extra.
     */
    private lateinit var initialBidIsin: String
    /**
     * Assigned only in the fetch success callback; onResume can run before that, hence its
     * isInitialized check.
     */
    private lateinit var initialBid: InitialBid
    /**
     * Commission for the current inputs, added into totalPrice; stays 0 until the first fee
     * result, and keeps the last result until a new one replaces it.
     */
    private var fee: Long = 0
    /**
     * Holds the checked radio button's view id, not an order side; -1 until the radio group's
     * listener fires.
     */
    private var orderType: Int = -1
    /**
     * Created during construction, so it posts to the thread that builds the activity; used only
     * by scheduleReset to debounce recomputation.
     */
    private var handler: Handler? = Handler()
    /**
     * Pending balance reload; cancelled and replaced on every qualifying edit, so only the last
     * edit within 700 ms triggers loadTradableAmount.
     */
    private var delayedJob: Job? = null

    private lateinit var coefficients: CommissionCoefficient
    /**
     * Set once by setupButtons; decides which branch submitOrder takes.
     */
    private var offlineMode: Boolean = false

    /**
     * StockInfo built from the bid; null until prepareOrder runs, which updateBuyState treats as
     * "enable buy".
     */
    private var order: StockInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_bid)

        // The argument is read first because the login redirect needs the isin; each early exit
        // returns after finish so no request starts.
        if (!readIsinArgument()) {
            finish()
            return
        }
        if (!UserRepository.isLoggedIn) {
            startActivity(Intent(this, LoginPage::class.java).putExtra("isin", initialBidIsin))
            finish()
            return
        }
        loadInitialBid()
    }

    /**
     * Refreshes the balance when the user comes back, for example from the payment page opened by
     * openCharge.
     */
    override fun onResume() {
        super.onResume()
        if (this::initialBid.isInitialized)
            loadTradableAmount()
    }

    private fun loadInitialBid() {
        DialogHelper.showLoading(this)
        // The loading dialog is dismissed on both outcomes. An already-registered bid closes the
        // screen; otherwise prepareOrder must run before initialize, because populateViews reads
        // order and loadFee reads coefficients. On failure only BidEndTimeError closes the page;
        // other errors leave it open with nothing populated.
        InitialBidRepository.instance.fetchBid(initialBidIsin, this) {
            it.onSuccess {
                DialogHelper.dismissLoading()
                initialBid = it
                if (it.isAlreadyRegistered) {
                    showMessageRes(R.string.initial_bid_already_registered_error)
                    finish()
                } else {
                    prepareOrder()
                    initialize()
                }
            }
            it.onFailure {
                DialogHelper.dismissLoading()
                it.message?.let { showMessage(it) }
                if (it is InitialBidError.BidEndTimeError)
                    finish()
            }
        }
    }

    /**
     * The isin is taken from nscId. If the instrument is not found locally, securityTypeId keeps
     * StockInfo's default, which steers loadFee to the server-side commission path.
     */
    private fun prepareOrder() {
        val order = StockInfo()
        order.name = initialBid.instrumentName
        order.isin = initialBid.nscId
        order.instrumentId = initialBid.instrumentId
        order.maximumOrderQuantity = initialBid.maximumOrderQuantity
        order.market = initialBid.marketId
        InstrumentRepository.findById(initialBid.instrumentId)?.let {
            order.securityTypeId = it.securityTypeId
        }

        this.order = order
        // Runs after the fields are copied because the lookup takes the filled order.
        coefficients = MarketCommissionRepository.findCoefficient(order)
    }

    fun loadTradableAmount() {
        // The refresh button is hidden while the request runs and shown again in the success
        // callback.
        findViewById<ImageView>(R.id.tradableRefreshButton).makeInvisible()
        CustomerDetailsRepository().getDetails()
            .enableLoading()
            .addHandler(ErrorLogger("ipo_page"))
            .runOn(lifecycleScope, this)
            .onSuccess {
                // updateTotals reads the balance from UserRepository.currentUser.
                updateTotals()
                findViewById<ImageView>(R.id.tradableRefreshButton).show()
            }
    }

    private fun initialize() {
        // loadTradableAmount only starts a request; populateViews then attaches the listeners,
        // setupButtons sets offlineMode, and updateBuyState computes the first state.
        loadTradableAmount()
        populateViews()
        setupButtons()
        updateBuyState()
        findViewById<ImageView>(R.id.closeButton).setOnClickListener { onBackPressed() }
    }


    private fun populateViews() {
        // A special profile takes priority over a regular release when both flags are set.
        val initialBidLabel = getString(when {
            initialBid.isSpecialProfile -> R.string.under_writing
            initialBid.isRegularRelease -> R.string.ipo_combined_title
            else -> R.string.ipo_title
        })
        findViewById<TextView>(R.id.typeTitleTextView).text = initialBidLabel

        findViewById<TextView>(R.id.nameTextView).text = order?.name


        // A single date is shown when start and end dates match; otherwise the from-to range.
        val dateTime = getString(
            R.string.date_of_is,
            initialBidLabel,
            if (initialBid.toDate == initialBid.fromDate) initialBid.toDate.normalizeDate()
            else getString(
                R.string.to_,
                initialBid.fromDate.normalizeDate(),
                initialBid.toDate.normalizeDate()
            )
        )
        // A time range is shown only when both times are present; a missing start or end time
        // shows "announced later".
        val timeOfIpo = getString(
            R.string.time_of_is, initialBidLabel,
            if (initialBid.fromTime != null) {
                if (initialBid.toTime != null)
                    getString(R.string.to_, initialBid.fromTime ?: "", initialBid.toTime ?: "")
                else
                    getString(R.string.announced_later)
            } else
                getString(R.string.announced_later)
        )
        // Uses the discovered price for a regular release, a single value when the thresholds are
        // equal, and otherwise a formatted lower-to-upper range.
        val price = if (initialBid.isRegularRelease && initialBid.discoveredPrice != null)
            initialBid.discoveredPrice.toString()
        else if (initialBid.lowerPriceThreshold == initialBid.upperPriceThreshold)
            initialBid.upperPriceThreshold.toString()
        else
            getString(
                R.string.to_,
                NumberFormatter.formatLong(initialBid.lowerPriceThreshold.toLong()),
                NumberFormatter.formatLong(initialBid.upperPriceThreshold.toLong())
            )
        // A regular release without a discovered price shows "unknown" instead of the price
        // computed above.
        val priceIsText = getString(
            R.string.price_is,
            if (initialBid.isRegularRelease && initialBid.discoveredPrice == null)
                getString(R.string.unknown)
            else
                price + " " + getString(R.string.rial)
        )
        val maxQuantityIsText = getString(
            R.string.max_quantity_is,
            NumberFormatter.formatLong(initialBid.maximumOrderQuantity)
        )
        descriptionTextView.text =
            "${initialBid.description}\n$dateTime\n$timeOfIpo\n$priceIsText\n$maxQuantityIsText"

        (findViewById<AppCompatRadioButton>(R.id.orderByFund)).apply {
            styleRadioButton()
            text = getString(R.string.order_by, getString(R.string.fund))
        }

        findViewById<RadioButton>(R.id.orderByQuantity).apply {
            styleRadioButton()
            text = getString(R.string.order_by, getString(R.string.quantity))
        }

        findViewById<RadioGroup>(R.id.orderInitialBidTypRadioGroup).apply {
            // Every switch clears the unit input, hides the charge group and shows the buy group.
            // The min/max quantity labels are visible only in quantity mode.
            setOnCheckedChangeListener { _, checkedId ->
                unitEditText.setText("")
                groupChargeAccount.hide()
                groupBuy.show()
                orderType = checkedId
                orderUnitTypeTitle.text =
                    getString(if (checkedId == R.id.orderByFund) R.string.fund else R.string.quantity)
                listOf<TextView>(
                    minQuantityTextView,
                    maxQuantityTextView
                ).forEach {
                    it.setVisibilityState(
                        checkedId == R.id.orderByQuantity,
                        setGone = true
                    )
                }
                unitEditText.apply {
                    if (checkedId == R.id.orderByFund) {
                        setText("")
                        // Ordering by fund gets limits of 0..Long.MAX_VALUE, so any non-negative
                        // amount counts as in range.
                        setInputLimitWarning({ 0L }, { Long.MAX_VALUE }, R.color.darkText)
                    }
                    else {
                        // The callback runs on later edits and checks the fund button's state at
                        // that moment; only for a regular release ordered by fund does it debounce
                        // a balance reload and reset the totals.
                        setInputLimitWarning({ initialBid.minimumOrderQuantity }, { initialBid.maximumOrderQuantity }, okColor = R.color.darkText) {
                            if (initialBid.isRegularRelease && orderByFund.isChecked) {
                                delayedJob?.cancel()
                                delayedJob = lifecycleScope.launch(Dispatchers.Main) {
                                    delay(700)
                                    loadTradableAmount()
                                }
                                scheduleReset()
                            }
                        }
                    }
                }
            }
            // The group is visible only for regular releases. Checking the quantity button fires
            // the listener above, so quantity mode is set up even when the group is hidden.
            setVisibilityState(initialBid.isRegularRelease)
            orderByQuantity.isChecked = true
        }

        // Once a price has been discovered, ordering by fund is disabled and greyed out.
        if (initialBid.discoveredPrice != null)
            (findViewById<RadioButton>(R.id.orderByFund)).apply {
                isEnabled = false
                setTextColor(getColorCompat(R.color.lightGrey))
            }

        findViewById<View>(R.id.disabledPriceBackground).setVisibilityState(
            initialBid.isRegularRelease && initialBid.discoveredPrice == null
        )
        // Shows "unknown" for an undiscovered regular price, the discovered price, or the single
        // threshold; otherwise it is left empty for the user. It is editable only when there is a
        // real range and the release is not regular.
        priceEditText.run {
            setText(
                when {
                    initialBid.isRegularRelease && initialBid.discoveredPrice == null -> getString(
                        R.string.unknown
                    )
                    initialBid.isRegularRelease && initialBid.discoveredPrice != null -> NumberFormatter.formatLong(
                        initialBid.discoveredPrice!!
                    )
                    initialBid.lowerPriceThreshold == initialBid.upperPriceThreshold -> NumberFormatter.formatLong(
                        initialBid.upperPriceThreshold.toLong()
                    )
                    else -> ""
                }
            )
            isEnabled =
                initialBid.lowerPriceThreshold != initialBid.upperPriceThreshold
                        && !initialBid.isRegularRelease
        }
        // setAmountText blanks any bound equal to 0 rather than printing it.
        val values = mapOf(
            minPriceTextView to initialBid.lowerPriceThreshold,
            maxPriceTextView to initialBid.upperPriceThreshold,
            findViewById<TextView>(R.id.minQuantityTextView) to initialBid.minimumOrderQuantity,
            findViewById<TextView>(R.id.maxQuantityTextView) to initialBid.maximumOrderQuantity
        )
        values.forEach { (textView, value) -> setAmountText(textView, value.toLong()) }
        // Price bound labels show only when a price can be entered; tapping one copies its text
        // into the price input.
        listOf<TextView>(minPriceTextView, maxPriceTextView).run {
            forEach {
                it.setVisibilityState(
                    initialBid.lowerPriceThreshold != initialBid.upperPriceThreshold
                            && !initialBid.isRegularRelease,
                    setGone = true
                )
                it.setOnClickListener { priceEditText.setText((it as TextView).text) }
            }
        }
        listOf<TextView>(
            findViewById<TextView>(R.id.minQuantityTextView),
            findViewById<TextView>(R.id.maxQuantityTextView)
        ).forEach {
            // Tapping a quantity bound copies its displayed text into the unit input.
            it.setOnClickListener { unitEditText.setText((it as TextView).text) }
        }
        listOf<EditText>(priceEditText, unitEditText).forEach {
            NumberFormatter.bindNumberFormatting(it)
        }
        // Both inputs warn outside their bid limits, and every change goes through scheduleReset.
        priceEditText.setInputLimitWarning(
            { initialBid.lowerPriceThreshold.toLong() }, { initialBid.upperPriceThreshold.toLong() }, okColor = R.color.darkText
        ) {
            scheduleReset()
        }
        unitEditText.setInputLimitWarning(
            { initialBid.minimumOrderQuantity }, { initialBid.maximumOrderQuantity }, okColor = R.color.darkText
        ) {
            scheduleReset()
        }
        // Computes the initial state once all listeners are in place.
        scheduleReset()
    }

    private fun setAmountText(textView: TextView, amount: Long) {
        if (amount == 0L)
            textView.text = ""
        else
            DialogHelper.setLongText(textView, amount, false)
    }

    private fun readIsinArgument(): Boolean {
        return try {
            // A missing extras bundle or key throws from !!, which is caught, so onCreate finishes
            // the screen.
            initialBidIsin = intent.extras!!.getString("isin")!!
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Side 1 and validity type 1 are fixed here; price and quantity are parsed from the current
     * input text.
     */
    private fun buildOrder(): Order {
        val order = Order()
        order.bankAccountId = 0
        order.orderSide = 1
        order.validityType = 1
        order.instrumentName = this.order!!.name
        order.instrumentId = this.order!!.instrumentId
        order.price = NumberFormatter.parseNumber(priceEditText.text.toString())
        order.quantity = NumberFormatter.parseNumber(unitEditText.text.toString())
        return order
    }

    /**
     * Disables buy and shows "--" until recomputed. Removing pending callbacks collapses rapid
     * edits: typing three digits within 800 ms produces one updateBuyState. Without a discovered
     * price the delay is 0, but the update still runs later, not inline.
     */
    private fun scheduleReset() {
        buyButton.isEnabled = false
        listOf<TextView>(
            totalPriceTextView,
            findViewById<TextView>(R.id.chargeValueTextView)
        ).forEach { it.text = "--" }
        handler?.removeCallbacksAndMessages(null)
        handler?.postDelayed({
            updateBuyState()
        }, if (initialBid.discoveredPrice != null) 800L else 0L)
    }

    private fun updateBuyState() {
        // Before prepareOrder, or for a regular release with an unknown price (submitted offline
        // without a fee), buy is enabled and no fee is requested.
        if (order == null) {
            buyButton.isEnabled = true
            return
        }
        if (initialBid.isRegularRelease && initialBid.discoveredPrice == null) {
            buyButton.isEnabled = true
            return
        }
        val order = buildOrder()
        // buildOrder always sets side 1, so this is always "buy".
        val orderType = if (order.orderSide!! == 1)
            "buy"
        else
            "sell"
        val quantity = order.quantity
        val priceEditText = order.price
        // A fee is requested only when both price and quantity parse to non-zero values.
        if (priceEditText != 0L && quantity != 0L) {
            loadFee(orderType, priceEditText, quantity)
        }

    }

    private fun loadFee(orderType: String, priceEditText: Long, quantityEditText: Long) {
        val order = this.order!!
        // For security type 1 the fee is computed locally from the buy coefficient and truncated.
        // Example: price 1000, quantity 4, coefficient 0.25 gives 4000 × 1.25 = 5000, so the fee
        // is 5000 − 4000 = 1000. A null coefficient gives fee 0.
        if(order.securityTypeId == 1){
            fee = ((priceEditText * quantityEditText) * (1 + (coefficients.buy ?: 0.0))).toLong() - (priceEditText * quantityEditText)
            updateTotals()
        }
        else {
            // One commission request is made when there is no maximum (below 1) or the quantity
            // fits within it; otherwise the quantity is split.
            if (order.maximumOrderQuantity < 1 || order.maximumOrderQuantity >= quantityEditText) {
                CommissionRepository()
                    .getCommission(
                        CommissionQuery(
                            order.isin,
                            orderType,
                            priceEditText,
                            quantityEditText,
                            null
                        )
                    )
                    .enableErrorToast()
                    .runOn(lifecycleScope, this)
                    .addHandler(ErrorLogger("ipo_page"))
                    .onSuccess {
                        fee = it.commission
                        updateTotals()
                    }
            } else {
                // Split the quantity into parts no larger than the maximum order quantity
                var totalQuantity = quantityEditText
                // Despite its name, orderTypeList holds the isin once per part; it only drives the
                // part count for the query list.
                var orderTypeList = mutableListOf<String>()
                var priceList = mutableListOf<Long>()
                var quantityList = mutableListOf<Long>()
                // Example: quantity 250 with maximum 100 gives parts 100, 100 and 50, each with
                // the same isin and price.
                while (totalQuantity > 0) {
                    val currentQuantity = kotlin.math.min(totalQuantity, order.maximumOrderQuantity)
                    totalQuantity -= currentQuantity
                    orderTypeList.add(order.isin)
                    priceList.add(priceEditText)
                    quantityList.add(currentQuantity)
                }
                val param = orderTypeList.mapIndexed{ index,_ -> CommissionListQuery(orderTypeList[index],orderType,priceList[index],quantityList[index], 1)}

                CommissionRepository()
                    .commissionList(ListWrapped(param))
                    .enableErrorToast()
                    .runOn(lifecycleScope, this)
                    .addHandler(ErrorLogger("ipo_page"))
                    .onSuccess {
                        // The server's combined commission for all parts replaces fee.
                        fee = it.commission
                        updateTotals()
                    }
            }
        }
    }

    private val totalPrice: Long
        get() {
            val unit = NumberFormatter.parseNumber(unitEditText.text.toString())
            val price = NumberFormatter.parseNumber(priceEditText.text.toString())
            return (if (initialBid.discoveredPrice != null || orderType != R.id.orderByFund) unit * price
            else unit) + fee
        }
    private val availableBalance: Long
        get() = UserRepository.currentUser?.account?.tradableAmount ?: 0
    private val balanceDifference: Long
        get() = availableBalance - totalPrice
    private val isBalanceSufficient: Boolean
        get() = balanceDifference >= 0

    private fun updateTotals() {
        // The total is written first, then replaced with "unknown" for a regular release whose
        // price is not yet discovered.
        DialogHelper.setLongText(findViewById(R.id.totalPriceTextView), totalPrice, false)
        if (initialBid.discoveredPrice == null) {
            if (initialBid.isRegularRelease) {
                findViewById<TextView>(R.id.totalPriceTextView).text = getString(R.string.unknown)
                findViewById<TextView>(R.id.rialTextView).hide()
            }
        }
        // All four groups are hidden first, so exactly the groups chosen below end up visible,
        // plus the tradable-amount group.
        listOf<Group>(
            findViewById(R.id.groupBuy),
            findViewById(R.id.groupEnoughAmount),
            findViewById(R.id.groupChargeAccount),
            findViewById(R.id.groupTradableAmount)
        ).forEach { it.hide() }
        findViewById<Group>(R.id.groupTradableAmount).show()
        DialogHelper.setLongText(
            tradableAmountTextView,
            availableBalance,
            false
        )

        // The unit is required unless initialReleaseType is 1; the price is required only once a
        // price has been discovered.
        val amountIsMissing = (initialBid.initialReleaseType != 1 && unitEditText.text.isBlank()) ||
                (initialBid.discoveredPrice != null && priceEditText.text.isBlank())

        // With enough balance, buy is enabled when the inputs are complete, except for a zero
        // total on a discovered price; the enough-amount note shows only for a non-zero total.
        if (isBalanceSufficient) {
            if (!amountIsMissing) {
                if (initialBid.discoveredPrice != null && totalPrice == 0L) buyButton.isEnabled = false
                else {
                    buyButton.isEnabled = true
                    findViewById<Group>(R.id.groupEnoughAmount).setVisibilityState(
                        visible = totalPrice != 0L
                    )
                }
            } else buyButton.isEnabled = false
            findViewById<Group>(R.id.groupBuy).show()
        } else {
            // Without enough balance, missing inputs or a zero total keep buy disabled; otherwise
            // the charge group shows the shortfall, e.g. balance 100000 against total 130000 shows
            // 30000.
            if (amountIsMissing || totalPrice == 0L){
                buyButton.isEnabled = false
                findViewById<Group>(R.id.groupBuy).show()
            }
            else {
                findViewById<Group>(R.id.groupChargeAccount).show()
                findViewById<TextView>(R.id.chargeValueTextView).text =
                    NumberFormatter.formatLong(abs(balanceDifference)) + " " + getString(
                        R.string.rial
                    )
            }
        }
    }

    private fun setupButtons() {
        // Before the start time, after the end time, or with an undiscovered regular price, orders
        // are saved as offline requests and the button text changes to match.
        if (initialBid.isBeforeFromTime || initialBid.isAfterToTime || (initialBid.isRegularRelease && initialBid.discoveredPrice == null)) {
            offlineMode = true
            buyButton.text = getString(R.string.register_order_offline)
        }
        buyButton.setOnClickListener { submitOrder() }
        findViewById<View>(R.id.chargeButton).setOnClickListener {
            // Uses the absolute difference, which is the shortfall shown whenever the charge
            // button is visible.
            openCharge(abs(availableBalance - totalPrice))
        }
        tradableRefreshButton.setOnClickListener {
            loadTradableAmount()
        }
    }

    private fun openCharge(amount: Long) {
        // Creates an online payment for the amount and opens the returned page; coming back
        // triggers onResume, which reloads the balance.
        OnlinePaymentRepository()
            .addNewOnlinePayment(amount)
            .enableLoading()
            .addHandler(ErrorLogger("ipo_page"))
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { PaymentsPage.openWebPage(this, it) }
    }

    private fun submitOrder() {
        val order = buildOrder()
        // The price range is checked only for non-regular bids without a discovered price.
        if (initialBid.discoveredPrice == null && !initialBid.isRegularRelease) {
            if ((order.price !in initialBid.lowerPriceThreshold.toLong()..initialBid.upperPriceThreshold.toLong())) {
                showMessageRes(R.string.order_price_error)
                return
            }
        }
        // The quantity range is skipped only for a regular release ordered by fund, where the
        // input is a money amount.
        if (!initialBid.isRegularRelease || orderType != R.id.orderByFund) {
            if ((order.quantity !in initialBid.minimumOrderQuantity..initialBid.maximumOrderQuantity)) {
                showMessageRes(R.string.order_quantity_error)
                return
            }
        }
        if (offlineMode) {
            val orderQuery = OfflineOrderQuery()
            // Request type 2 applies when a price is discovered or the release is not regular; a
            // regular release uses 3 for quantity and 1 otherwise, including orderType -1.
            orderQuery.orderRequestType = when {
                initialBid.discoveredPrice != null -> 2
                initialBid.isRegularRelease -> if (orderType == R.id.orderByQuantity) 3 else 1
                else -> 2
            }
            orderQuery.orderSide = 1
            orderQuery.validityType = 2
            // Validity is set to the bid's end date, taking the text before the first "T".
            orderQuery.validityDate = initialBid.toDate.split("T")[0]
            orderQuery.marketId = initialBid.marketId
            orderQuery.requestType = orderQuery.resolveOrderCode(orderQuery.marketId)
            orderQuery.securityId = initialBid.securityId
            // An undiscovered regular release sends either fund or quantity depending on the mode;
            // all other bids send quantity plus the entered price as threshold.
            if (initialBid.discoveredPrice == null && initialBid.isRegularRelease) {
                if (orderType == R.id.orderByFund)
                    orderQuery.fund = parseLongValue(unitEditText.text.toString())
                else
                    orderQuery.quantity = parseLongValue(unitEditText.text.toString())
            } else {
                orderQuery.quantity = parseLongValue(unitEditText.text.toString())
                orderQuery.thresholdPrice =
                    NumberFormatter.parseNumber(priceEditText.text.toString())
            }
            OfflineOrderRepository().saveOrderRequest(orderQuery)
                .enableLoading()
                .addHandler(ErrorLogger("ipo_page"))
                .enableErrorToast()
                .runOn(lifecycleScope, this).onSuccess {
                    showMessageRes(R.string.offline_buy_order_registered)
                    onBackPressed()
                }
        } else {
            val stock = this.order!!
            // Online orders go to PriceTooltipHelper with the built order and the StockInfo; its
            // callback closes the page.
            PriceTooltipHelper.placeOrder(this, order, stock) { onBackPressed() }
        }
    }

}
