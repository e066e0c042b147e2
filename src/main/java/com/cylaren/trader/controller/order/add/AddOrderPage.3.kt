package com.cylaren.trader.controller.order.add

import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.View
import app.ui.AnalyticsLogger
import app.ui.DialogHelper
import app.data.repository.CustomerRepository
import c3.BaseActivity2
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.parseEditableLong
import com.cylaren.trader.controller.helper.extension.parseLong
import com.cylaren.trader.controller.helper.extension.setEnabledState
import com.cylaren.trader.controller.helper.extension.setInputLimitWarning
import com.cylaren.trader.controller.helper.extension.show
import user.UserRepository
import app.media.NumberFormatter
import app.media.ResourceHelper
import k2.ViewUtils
import kotlinx.android.synthetic.main.layout_simple_order_request_item.view.*
import app.market.CommissionCoefficient
import app.dto.StockInfo
import app.order2.PushManager
import app.order3.Order
import app.order3.OrderRequest
import app.settings3.AppSettings

class AddOrderPage : BaseActivity2() {

    private lateinit var coefficients: CommissionCoefficient

    var orderSide: Int = 1
        private set

    private lateinit var instrument: StockInfo

    private var commission: Long = -1

    var pendingOrderId: Long = -1

    private var orderType = 1
    private var accountType: Int = 0
    private var pickedText: String? = null

    private var changedOrders: ArrayList<Order> = arrayListOf()

    private var priceChangeType = 0
    private var quantityChangeType = 0
    private var orders: ArrayList<OrderRequest> = arrayListOf()
    private var useOrders = false
    private var autoFileEnabled = true

    fun initPage() {
        setupPriceField()
        setupQuantityField()
        setupQuantityFields()
    }

    
    /**
     * Without a loaded instrument, a first entry in changedOrders also counts as enough data to
     * enable the account picker.
     */
    private fun hasFieldsValid() = ::instrument.isInitialized || getFirstPosition() != null

    /**
     * Batch mode applies when an explicit order list is in use or more than one order was handed
     * in through setOrders.
     */
    private fun hasMultipleEntries() = useOrders || (getFirstPosition()?.size ?:0) > 1

    /**
     * With showErrors false the same checks run silently, so callers can test the form without
     * showing a message.
     */
    fun validateInput(showErrors: Boolean = true): Boolean {
        // In batch mode only the change controls are checked; price and quantity limits of the
        // instrument are not checked here.
        val isSelected = hasMultipleEntries()
        if (isSelected) {
            // At least one of price or quantity must be set to change, otherwise the batch would
            // be resent unchanged.
            if (priceChangeType == 0 && quantityChangeType == 0) {
                if (showErrors) {
                    showError(R.string.please_select_change_type)
                }
                return false
            }
            if (priceChangeType == 1 &&
                    changePriceEditText.text.isEmpty()) {
                if (showErrors) {
                    showError(R.string.please_fill_price_change_value)
                }
                return false
            }

            if (quantityChangeType == 1 &&
                    changeQuantityEditText.text.isEmpty()) {
                if (showErrors) {
                    showError(R.string.please_fill_quantity_change_value)
                }
                return false
            }
        } else {
            // In single mode the instrument must be initialized, since its thresholds are read
            // directly here.
            if (parsePrice() < instrument.lowerPriceThreshold || parsePrice() > instrument.upperPriceThreshold || !isLotSizeValid()) {
                if (showErrors) {
                    showError(R.string.order_price_error)
                }
                return false
            }
            // Quantity must be at least 1 and no more than the instrument's scaled maximum order
            // quantity.
            if (parseQuantity() < 1 || parseQuantity() > instrument.scaledMaximumOrderQuantity) {
                if (showErrors) {
                    showError(R.string.order_quantity_error)
                }
                return false
            }

            val disclosedQuantity = parseDisclosedQuantity()
            // The disclosed part may equal the full quantity but never exceed it.
            if (disclosedQuantity > parseQuantity()) {
                if (showErrors) {
                    showError(R.string.order_disclosed_quantity_error)
                }
                return false
            }

        }
        return true
    }

    fun setupAccountPicker() {
        // Without user info the picker keeps whatever click listener it had before.
        val userInfo = UserRepository.logout() ?: return
        updateAccountAndValidity()
        val accountList = userInfo.getAccountList(resources)
        val bankAccountNames = accountList.map { it.accountTitle }
        // Only a buy order (orderSide 1) with more than one account lets the user open the account
        // list.
        if (hasFieldsValid() && orderSide == 1 && accountList.size > 1) {
            accountTextView.setOnClickListener { view -> onBankAccountSelect(bankAccountNames, accountList, view) }
        } else {
            accountTextView.setOnClickListener(null)
        }
    }

    fun logDataClick(view: View){
        val type = when (view) {
            calculatedHeadLinePriceTextView -> "headline"
            numberOfSharesTextView -> "csdi"
            lowerPriceThresholdTextView, upperPriceThresholdTextView -> "allowed_threshold"
            lowestTradePriceTextView, highestTradePriceTextView -> "day_threshold"
            lastTradePriceTextView -> "last_trade_price"
            finalPriceTextView -> "final_price"
            else -> if (view.id in listOf(R.id.bidPriceTextView, R.id.askPriceTextView, R.id.bidQuantityTextView, R.id.askQuantityTextView)) "bidask" else ""
        }

        if(type.isNotEmpty()) {
            AnalyticsLogger.logWithParam("order_data_clicked", "data", type)
        }
    }

    private fun setPanelCallbacks(onHidden: Runnable, onExpanded: Runnable) {
        sendLayout.setOnPanelHiddenCallback { onHidden.run() }
        sendLayout.setOnPanelExpandedCallback { onExpanded.run() }
    }

    fun setupQuantityFields() {
        val baseData = CustomerRepository.getBaseData()
        disclosedQuantityEditText.setEnabledState(baseData?.isDisclosedQuantityEnable ?: false)
        // -1 marks that no disclosed quantity hint has been computed yet.
        var disclosedQuantityLimit = -1L
        NumberFormatter.bindNumberFormatting(disclosedQuantityEditText)
        ViewUtils.onTextChanged(quantityEditText) {
            if (!disclosedQuantityEditText.isFocused && quantityEditText.text.isNotEmpty()) {
                // The hint is a tenth of the quantity with integer division, e.g. 1250 gives 125
                // and 9 gives 0.
                val value = parseQuantity() / 10
                // The hint is only rewritten when the value changes, and not while the user is
                // typing in the disclosed field.
                if (disclosedQuantityLimit != value) {
                    disclosedQuantityLimit = value
                    disclosedQuantityEditText.hint = value.toInt().toString()
                }
            }
        }
        disclosedQuantityEditText.setOnFocusChangeListener { view, hasFocus -> onPriceFocusChange(view, hasFocus)}
        // This listener replaces the one set just above, so only the limit fallback runs on focus
        // change.
        disclosedQuantityEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && disclosedQuantityLimit == -1L) {
                disclosedQuantityLimit = parseQuantity() / 10
            }
        }
        // The limit is passed as a lambda so the warning always reads the latest value of
        // disclosedQuantityLimit.
        disclosedQuantityEditText.setInputLimitWarning({ disclosedQuantityLimit }) { NumberFormatter.parseNumber(quantityEditText.text.toString()) }
    }

    fun setOrder(order: Order) {
        changedOrders.clear()
        changedOrders.add(order)
        // Negative price or quantity means the field is left as it is; a zero disclosed quantity
        // is also left blank.
        if (order.price >= 0L) {
            ViewUtils.setInputText(priceEditText, order.price.toString())
        }
        if (order.quantity >= 0L) {
            // Only the untraded remainder is offered for editing, e.g. 1000 ordered with 300
            // traded shows 700.
            ViewUtils.setInputText(quantityEditText, (order.quantity - order.tradedQuantity).toString())
        }
        if (order.disclosedQuantity > 0L) {
            ViewUtils.setInputText(disclosedQuantityEditText, order.disclosedQuantity.toString())
        }
        accountType = order.bankAccountId
        orderType = order.validityType
        pickedText = order.validityDate
    }

    /**
     * Editing several orders resets validity and account to defaults and clears the single-order
     * fields.
     */
    fun setOrders(orderList: ArrayList<Order>) {
        changedOrders.clear()
        orderList.forEach { changedOrders.add(it) }
        orderType = 1
        pickedText = null
        val user = createFundCalculator()
        val account = user.findSelectedAccount(resources)
        accountType = account?.id ?: 0
        ViewUtils.setInputText(priceEditText, "")
        ViewUtils.setInputText(quantityEditText, "")
        ViewUtils.setInputText(disclosedQuantityEditText, "")
    }

    private fun setupPriceField() {
        priceEditText.isEnabled = true
        ViewUtils.onTextChanged(priceEditText) { input ->
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.price = applyPriceChange(c.price)
                }
            }
            updateAccountAndValidity()
            updateTradableButtons(input.isEmpty())
            updateTotal()
        }

        priceEditText.setOnFocusChangeListener { view, i -> onPriceFocusChange(view, i) }
        accountTypeTextView.setOnClickListener { view -> onAccountSelect(listOf(getString(R.string.enter_custom_account),
                getString(R.string.in_position)), view) }
        validityMethodTextView.setOnClickListener(::onValiditySelect)

        changePriceEditText.isEnabled = true
        ViewUtils.onTextChanged(changePriceEditText) {
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.price = applyPriceChange(c.price)
                }
            }
            initOrderView()
            showTotalInSheet()
        }

        changeQuantityEditText.isEnabled = true
        ViewUtils.onTextChanged(changeQuantityEditText) {
            if(hasMultipleEntries()) {
                for (c in orders) {
                    // positionOf is subtracted before applying the change, so the adjustment acts
                    // on the remainder.
                    c.quantity = applyQuantityChange(c.quantity - c.positionOf)
                }
            }
            initOrderView()
            updateTotal()
        }



        ViewUtils.onTextChanged(quantityEditText) { input ->
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.quantity = applyQuantityChange(c.quantity - c.positionOf)
                }
            }
            updateAccountAndValidity()
            updateTradableButtons(input.isEmpty())
            updateTotal()
        }

        changePriceRadioGroup.setOnCheckedChangeListener { radioGroup2, button ->

            when(radioGroup2.checkedRadioButtonId) {
                // Last traded, best buy and best sell all map to type 2, so they are not told
                // apart by priceChangeType.
                R.id.changePriceNoChangeRadioButton -> { priceChangeType = 0; changePriceEditText.hide(); fixedPanly.hide() }
                R.id.changePriceManualRadioButton -> { priceChangeType = 1; changePriceEditText.show(); fixedPanly.show() }
                R.id.changePriceLastTradedRadioButton -> { priceChangeType = 2; changePriceEditText.hide(); fixedPanly.hide() }
                R.id.changePriceBestBuyRadioButton -> { priceChangeType = 2; changePriceEditText.hide(); fixedPanly.hide() }
                R.id.changePriceBestSellRadioButton -> { priceChangeType = 2; changePriceEditText.hide(); fixedPanly.hide() }
            }
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.price = applyPriceChange(c.price)
                }
            }
            initOrderView()
            showTotalInSheet()
        }
        changeQuantityRadioGroup.setOnCheckedChangeListener { radioGroup2, button ->

            when(radioGroup2.checkedRadioButtonId) {
                R.id.changeQuantityNoChangeRadioButton -> { quantityChangeType = 0; changeQuantityEditText.hide() }
                R.id.changeQuantityMaximumRadioButton -> { quantityChangeType = 1; changeQuantityEditText.show() }
                // The 100, 75 and 50 percent choices all set type 0, the same as no change.
                R.id.changeQuantity100RadioButton -> { quantityChangeType = 0; changeQuantityEditText.hide() }
                R.id.changeQuantity75RadioButton -> { quantityChangeType = 0; changeQuantityEditText.hide() }
                R.id.changeQuantity50RadioButton -> { quantityChangeType = 0; changeQuantityEditText.hide() }
            }
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.quantity = applyQuantityChange(c.quantity - c.positionOf)
                }
            }
            initOrderView()
            updateTotal()
        }

        nextButton.setOnClickListener { onNextClick(it) }
    }

    private fun onNextClick(view: View) {
        if (validateInput(true)) {
            AnalyticsLogger.logOrderNext(orderSide, instrument.insCode, hasMultipleEntries())
            showOrderList()
        }
    }

    fun setupPriceButtons() {
        priceIncreaseButton.setOnClickListener { view ->
            anim(view, this)
            val input = priceEditText.parseEditableLong()
            val step = instrument.stepPrice
            // An empty or zero field starts stepping from the instrument's valid previous price.
            val price =  if (input < 1) {
                instrument.validPreviousPrice
            } else input
            var result = price + step
            // A step past the upper threshold falls back to the current field value, so the price
            // stays within the allowed range.
            if (result > instrument.upperPriceThreshold) {
                result = parsePrice()
            }
            ViewUtils.setInputText(priceEditText, result.toString())
        }
        priceDecreaseButton.setOnClickListener { view ->
            anim(view, this)
            val input = priceEditText.parseEditableLong()
            val step = instrument.stepPrice
            val price =  if (input < 1) {
                instrument.validPreviousPrice
            } else input
            var result = price - step
            // A step below the lower threshold likewise keeps the current value.
            if (result < instrument.lowerPriceThreshold) {
                result = parsePrice()
            }
            ViewUtils.setInputText(priceEditText, result.toString())
        }


        quantityIncrementButton.setOnClickListener(::increaseQuantity)
        quantityDecrementButton.setOnClickListener(::decreaseQuantity)
        calculateButton.setOnClickListener(::openCalculator)
    }

    private fun updateAccountAndValidity() {
        updateCalculatedValues()
        showHeaderQuantity()
        showHeaderPrice()
    }

    fun updateTradableButtons(delayed: Boolean) {
        if (delayed) {
            // An empty input may change the layout height, so the check is repeated after 50 ms
            // once layout has settled.
            Handler().postDelayed({ updateTradableButtons(false) }, 50L)
        } else {
            // Switches between the fixed and the scrollable button rows depending on the scroll position
            if (mainList.height - mainScroll.scrollY > mainScroll.height - ViewUtils.dpToPx(50)) {
                fixedTradableButtons.visibility = View.INVISIBLE
                scrollableTradableButtons.visibility = View.VISIBLE
            } else {
                fixedTradableButtons.visibility = View.VISIBLE
                scrollableTradableButtons.visibility = View.INVISIBLE
            }
        }
    }

    fun resetForm(fullReset: Boolean) {
        changedOrders.clear()
        val user = createFundCalculator()
        val account = user.findSelectedAccount(resources)
        accountType = account?.id ?: 0
        if (fullReset) {
            // autoFileEnabled is cleared while the fields are emptied so their text listeners can
            // see the reset, then set again afterwards.
            autoFileEnabled = false
        }

        orderType = 1
        pickedText = null
        pendingOrderId = -1
        commission = -1
        priceChangeType = 0
        quantityChangeType = 0
        priceEditText.setText("")
        quantityEditText.setText("")
        changePriceEditText.setText("")
        changeQuantityEditText.setText("")
        disclosedQuantityEditText.setText("")
        quantityHintImageView.hide()
        if (fullReset) {
            autoFileEnabled = true
        }
        initOrderView()
    }

    private fun createFundCalculator(): AppSettings {
        return AppSettings.instance
    }


    fun hasOrderChanged(): Boolean {
        // Expects at least one order from setOrder; an empty list throws here.
        val order = changedOrders[0]
        return order.price != priceEditText.text.parseLong() ||
                order.quantity - order.tradedQuantity != parseQuantity() ||
                order.validityType != orderType ||
                order.validityDate != pickedText ||
                accountType != order.bankAccountId
    }

    fun createOrderItems(): ArrayList<OrderRequest> {
        val requests = arrayListOf<OrderRequest>()
        changedOrders.forEach {
            // Each changed order is rebuilt as a type 1 request with the quantity change applied
            // to its untraded remainder.
            val item = OrderRequest(1, it, instrument)
            item.quantity = applyQuantityChange(item.quantity - it.tradedQuantity)
            item.price = applyPriceChange(item.price)
            requests.add(item)
        }
        return requests
    }

    fun getOrderList(): ArrayList<OrderRequest> {
        val items =
                when {
                    useOrders -> this.orders
                    hasMultipleEntries() -> createOrderItems()
                    else -> buildOrderItem().split()
                }
        items.forEach {
            // The from tag is chosen by the isShowNumberSign setting and applies to every request
            // in the list.
            if(createFundCalculator().isShowNumberSign){
                it.from = "invoice"
            }else{
                it.from = "register"
            }
        }
        return items
    }

    fun showOrderList(orders: ArrayList<OrderRequest>? = null, dialog: Boolean = true) {
        // An explicit list skips validation; the list shown is still the one from getOrderList.
        if (orders == null) {
            if (!validateInput())
                return
        }

        orderListLayout.removeAllViews()
        getOrderList().forEach {
            orderListLayout.addView(createItemView(it))
        }

        showSendPanel(orders == null)
        setPanelCallbacks({ }, {
            onOrdersLoaded(orders, dialog)
        })
        sendLayoutCloseButton.setOnClickListener { view ->
            onToggleClick(view)
        }
        sendLayoutNoConfirmationButton.setOnClickListener { view ->
            showNoConfirmationDialog(view)
        }


        invoiceConnectionLayout.updateConnectionState(invoiceConnectionLayout, PushManager.mode)

        // statusBarColor needs API 21, so older devices keep their default color.
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = invoiceConnectionLayout.getStateColor(invoiceConnectionLayout.lastState)
            invoiceConnectionLayout.stateChangeListener = { state ->
                if(sendLayout.visibility == View.VISIBLE) {
                    window.statusBarColor = invoiceConnectionLayout.getStateColor(state)
                }
            }
        }
    }

    private fun getFirstPosition(): Order? = if(changedOrders.isEmpty()) null else changedOrders[0]

    /**
     * type stays 0 for a new order or a draft; an existing order that is not a draft is sent as
     * type 1 with its decisionId.
     */
    fun buildOrderItem(): OrderRequest {
        val items = OrderRequest()
        items.type = 0

        items.side = orderSide
        items.setAccountId(accountType)
        items.validityType = orderType

        // A validity date is only sent with validity type 2.
        if (orderType == 2) {
            if (pickedText != null)
                items.validityDate = pickedText!!
        }
        items.instrument = instrument
        items.price = NumberFormatter.parseNumber(priceEditText.text.toString())
        items.quantity = NumberFormatter.parseNumber(quantityEditText.text.toString())
        items.disclosedQuantity = NumberFormatter.parseNumber(disclosedQuantityEditText.text.toString())

        val order = getFirstPosition()
        if (order != null) {
            items.isDraft = order.isServerDraft
            items.id = order.id
            if (!order.isDraft) {
                items.type = 1
                items.decisionId = order.decisionId
            }

            // An instrumentId of -1 marks an order with no known instrument, and no remaining
            // quantity is set for it.
            if (order.instrumentId != -1L) {
                items.setRemainingQuantity(order.quantity - order.tradedQuantity)
            }
        }
        return items
    }

    fun buildOrder(): Order {
        val order = Order()
        order.orderSide = orderSide
        order.bankAccountId = accountType
        order.validityType = orderType
        if (orderType == 2) {
            if (pickedText != null) {
                order.validityDate = pickedText!!
            }
        }

        // Without a loaded instrument, name and id come from the first explicit order request, if
        // there is one.
        if (::instrument.isInitialized) {
            order.instrumentName = instrument.name
            order.instrumentId = instrument.instrumentId
        }
        else {
            if (orders.isNotEmpty()) {
                val instrument = orders[0].instrument
                order.instrumentName = instrument.name
                order.instrumentId = instrument.instrumentId
            }
        }

        order.price = NumberFormatter.parseNumber(priceEditText.text.toString())
        order.quantity = NumberFormatter.parseNumber(quantityEditText.text.toString())
        order.disclosedQuantity = NumberFormatter.parseNumber(disclosedQuantityEditText.text.toString())

        val firstPosition = getFirstPosition()
        if (firstPosition != null) {
            order.id = firstPosition.id
            if (!firstPosition.isDraft) {
                order.decisionId = firstPosition.decisionId
            }

            if (firstPosition.instrumentId != -1L) {
                order.instrumentId = firstPosition.instrumentId
                order.setRemainingQuantity(firstPosition.quantity - firstPosition.tradedQuantity)
            }
        }
        return order
    }

    fun createItemView(item: OrderRequest): View {
        val sendItemView = ViewUtils.inflate(this, R.layout.layout_simple_order_request_item)
        sendItemView.typeBar.setBackgroundColor(ResourceHelper.getColor(if (item.isBuy) R.color.positiveColor else R.color.negativeColor))
        sendItemView.nameTextView.text = item.instrument.name
        DialogHelper.setLongText(sendItemView.priceTextView, item.price, true)
        DialogHelper.setLongText(sendItemView.quantityTextView, item.quantity, false)
        return sendItemView
    }

    // Price scaled by the buy and sell commission coefficients; null when a coefficient is missing or the result is zero
    fun Long.calculateStepPrice(): Double? {
        if(coefficients.buy==null){
            return null
        }
        if(coefficients.sell==null){
            return null
        }
        // Worked example: a price of 1000 with buy 0.003 and sell 0.005 gives rint(1000 × 1.003 /
        // 0.995) = 1008.
        return Math.rint(this * (1.0 + coefficients.buy!!) / (1.0 - coefficients.sell!!)).takeIf { it != 0.0 }
    }

    companion object {
        fun getPriceInfo(context: Context, order: Order) :String{
            var priceInfo = ""
            if (!order.isMarketPriceOrder) {
                priceInfo += order.price.toString(context)
                priceInfo += " | "
            }
            // Market price orders show only the position, without the price or separator.
            return priceInfo +order.positionOf.toString(context)
        }
        fun getPriceInfo(context: Context, price: Long, quantity:Long) :String{
            var priceInfo = ""
            priceInfo += price.toString(context)
            priceInfo += " | "
            return priceInfo + quantity.toString(context)

        }
    }


}
