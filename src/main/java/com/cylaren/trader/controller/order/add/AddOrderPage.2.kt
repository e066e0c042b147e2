package com.cylaren.trader.controller.order.add

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import app.ui.AnalyticsLogger
import app.data.repository.ErrorLogger
import c3.BaseActivity2
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showIf
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import com.cylaren.trader.data.service.ListWrapped
import com.google.android.material.tabs.TabLayout
import app.media.NumberFormatter
import k2.ViewUtils
import app.context.ViewIds
import app.market.CommissionCoefficient
import app.market.MarketCommissionRepository
import app.order.CommissionRepository
import app.order.DraftOrderRepository
import app.dto.CommissionDto
import app.dto.CommissionListQuery
import app.dto.CommissionQuery
import app.dto.DraftOrderQuery
import app.dto.StockInfo
import app.order2.OrderRequestManager
import app.order2.PushManager
import app.order3.Order
import app.order3.OrderRequest

class AddOrderPage : BaseActivity2() {

    private lateinit var coefficients: CommissionCoefficient

    private var orderType = 1

    private var accountType = 0

    private var orderSide = 1

    private lateinit var instrument: StockInfo

    private var orders = ArrayList<OrderRequest>()

    private var draftMode = false

    private var lastInstrument: StockInfo? = null

    private var pickedText: String? = null

    private var pendingOrderId: Long = -1

    private var confirmOnExit: Boolean = true

    // Submit handler of the order calculator dialog
    private fun onCalculatorSubmit(view: View, dialog: Dialog) {
        // The submit controls are disabled before validation. If validation fails, they stay
        // disabled until placeOrder re-enables them.
        listOf<View>(
            findViewById<TextView>(ViewIds.submitButton),
            findViewById<ImageView>(ViewIds.addOrderButton)
        ).forEach { it.isEnabled = false }

        // The price is read from the activity layout, while the fund is read from the dialog's
        // view.
        if (findViewById<EditText>(ViewIds.priceEditText).text.toString().isEmpty()) {
            showMessage(com.cylaren.asatrader.R.string.price_empty_error)
        } else if (view.findViewById<EditText>(ViewIds.fundEditText).text.toString().isEmpty()) {
            showMessage(com.cylaren.asatrader.R.string.fund_empty_error)
        } else {
            AnalyticsLogger.logSimple("order_calculator_submit")
            resetFetchedPrice(
                NumberFormatter.parseNumber(
                    view.findViewById<EditText>(ViewIds.fundEditText).text.toString()
                )
            )
            ViewUtils.hideKeyboard(this, view.findViewById(ViewIds.fundEditText))
            dialog.dismiss()
        }
    }

    fun updateOrderLayout() {
        findViewById<ImageView>(ViewIds.moreButton).showIf(!hasMultipleEntries())

        findViewById<LinearLayout>(ViewIds.multiOrderLayout).showIf(hasMultipleEntries())
        findViewById<LinearLayout>(ViewIds.ordersInfoLayout).showIf(hasMultipleEntries())
        findViewById<LinearLayout>(ViewIds.singleOrderLayout).showIf(!hasMultipleEntries())

        findViewById<AppCompatButton>(ViewIds.gotoAgreementPageButton).apply {
            showIf(instrument.agrementId != null)
            setOnClickListener {
                openAgreement()
            }
        }

        findViewById<LinearLayout>(ViewIds.instrumentInfoLayout).show()

        setupTabLayout()
        setupScrollListener()
    }

    fun setupScrollListener() {
        updateTradableButtons(false)
        findViewById<ScrollView>(ViewIds.mainScroll).viewTreeObserver.addOnScrollChangedListener {
            updateTradableButtons(true)
        }
    }

    fun setupTabLayout() {
        ViewUtils.onAddTabSelectedListener(findViewById<TabLayout>(ViewIds.tabLayout)) {
            updateTabLayouts()
        }
        findViewById<LinearLayout>(ViewIds.ordersInfoLayout).visibility =
            if (hasMultipleEntries()) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(ViewIds.instrumentInfoLayout).visibility =
            if (hasMultipleEntries()) View.GONE else View.VISIBLE
    }

    fun updateOrderPrice(
        orders: ArrayList<OrderRequest>? = null, isShowCommision: Boolean = true
    ) {
        // When no explicit list is passed, nothing is shown or saved unless the current input
        // passes isValidForSubmit.
        if (orders == null && !isValidForSubmit()) return
        if (buildOrder().requestType == 0) {
            when {
                orders != null -> {
                    if (orders.isNotEmpty()) {
                        if (!orders[0].isDraft) {
                            // The combined preview uses the price of the last order and the summed
                            // quantity of all orders.
                            val orderItem = Order().apply {
                                validityType = 1
                            }
                            orders.forEach {
                                orderItem.price = it.price
                                orderItem.quantity += it.quantity
                            }
                            styleHelper.showOrder(instrument, orderItem)
                        }
                    }
                }

                hasMultipleEntries() -> {
                    createOrderItems().firstOrNull()?.findByDecisionId()?.let {
                        styleHelper.showOrder(instrument, it)
                    }
                }

                else -> {
                    styleHelper.showOrder(instrument, buildOrder())
                }
            }
        }
        // Orders are persisted even when requestType is not 0 and no preview is shown.
        OrderRequestManager.saveOrders(orderList)
        if (!draftMode && isShowCommision) setSubmitEnabled()
    }

    fun initOrderView() {
        if (draftMode) {
            updateCommissionVisibility()
            updateOrderList(orders)
            resetFetchedPrice()
        } else {
            setPageTitle("${instrument.name} (${instrument.stateTitle})")
            bindSearchButton()
            restartRefreshTimer()
            updateOrderLayout()
            setTotalPriceClickListeners()
            initButtons()
            updateSubmitButton()
            showShowcase()
            // The coefficients must be loaded here before placeOrder uses them on the local path.
            // On that path they are read without an initialization check.
            coefficients = MarketCommissionRepository.findCoefficient(instrument)
            if (canEditQuantity()) loadInitialPrice()

            if (hasMultipleEntries()) {
                initPage2()
                initMultiOrderList()
                updateMultiOrderInfo()
            } else {
                initPage()
                bindShowButtons()
                setupPriceButtons()
                bindMoreButton()
                bindPriceInputs()
            }
            findViewById<ConnectionLayout>(ViewIds.connectionLayout)
                .setOnReloadRequestListener { hasErrors ->
                    if (isPageActive()) {
                        // The instrument is reset on reload, and it is fetched again only when the
                        // reload reported errors.
                        setInstrumentDefault(instrument, true)
                        if (hasErrors) fetchInstrument(true, instrument.isin)
                    }
                }

            findViewById<EditText>(ViewIds.priceEditText).requestFocus()
        }
    }

    fun discardDraft() {
        lastInstrument?.let {
            PushManager.subscribeInstrument("addOrderPage", it)
            lastInstrument = null
        }
    }

    fun checkSaveOrder() {
        if (!isValidForSubmit()) return
        // Draft saving rejects quantities above the maximum instead of splitting them as
        // placeOrder does.
        if (parseQuantity() > instrument.maximumOrderQuantity) {
            showAlert(getString(com.cylaren.asatrader.R.string.save_order_error))
        } else {
            submitOrder()
        }
    }

    fun loadInstrument() {
        // Without an instrument, the first saved order supplies the isin. With an empty list,
        // nothing is fetched.
        if (::instrument.isInitialized.not()) {
            if (orderList.isEmpty().not()) {
                fetchInstrument(false, orderList[0].instrument.isin)
            }
        } else if (instrument.maximumOrderQuantity == 0L) {
            fetchInstrument(false, instrument.isin)
        } else {
            initOrderView()
            fetchInstrument(false, instrument.isin, true)
        }
    }

    fun handleLoadFailure(hasErrors: Boolean) {
        if (hasErrors.not()) {
            showMessage(com.cylaren.asatrader.R.string.please_try_again)
            finish()
        }
    }

    fun submitOrder() {
        val price = NumberFormatter.parseNumber(
            findViewById<EditText>(ViewIds.priceEditText).text.toString()
        )
        val quantity = NumberFormatter.parseNumber(
            findViewById<EditText>(ViewIds.quantityEditText).text.toString()
        )
        val disclosed = NumberFormatter.parseNumber(
            findViewById<EditText>(ViewIds.disclosedQuantityEditText).text.toString()
        )
        val query = DraftOrderQuery(
            price = price,
            quantity = quantity,
            disclosedQuantity = disclosed,
            quantityType = orderType,
            intraDayParameter = if (orderType == 2) pickedText else null,
            accountType = accountType,
            isin = instrument.instrumentId,
            orderSide = if (orderSide == 1) "Buy" else "Sell"
        )

        DraftOrderRepository()
            .addDraft(query)
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("ordersFragment"))
            .onSuccess {
                setSubmitEnabled()
                showMessage(com.cylaren.asatrader.R.string.draft_added_message)
                AnalyticsLogger.logOrder(
                    "order_draft_save", getPrimaryPosition(), instrument
                )
            }
    }

    fun setInstrument(
        isCalled: Boolean,
        item: StockInfo
    ) {
        instrument = item
        // Defaults are applied only while confirmOnExit is set. A call with isCalled true skips
        // rebuilding the view.
        if (confirmOnExit) setInstrumentDefault(instrument)
        if (!isCalled) initOrderView()
    }

    fun placeOrder(
        type: Long? = null,
        isSubmit: Boolean = true,
        onResult: (commissionList: CommissionDto) -> Unit,
        onFinished: () -> Unit,
    ) {
        if (!hasMultipleEntries() && !draftMode) {
            if (instrument.securityTypeId == 1 && type == null) {
                // For securities of type 1 with no explicit type, the total is computed locally
                // from the cached coefficients, with no server call. A null coefficient counts as
                // zero. Buy multiplies by (1 + buy) and sell by (1 - sell). For example, 100 ×
                // 1,000 with buy 0.004 gives 100,400.
                val fee =
                    ((parseQuantity() * parsePrice()).toDouble() * if (orderSide == 1) 1 + (coefficients.buy ?: 0.0) else 1 - (coefficients.sell ?: 0.0)).toLong()
                // There is no async callback on this local path, so the buttons disabled by the
                // calculator submit are re-enabled here directly.
                listOf<View>(
                    findViewById<TextView>(ViewIds.submitButton),
                    findViewById<ImageView>(ViewIds.addOrderButton)
                ).forEach { it.isEnabled = true }
                // This is the fee minus the gross value: positive on a buy and negative on a sell
                // (100,400 - 100,000 = 400). Subtracting it again leaves pendingOrderId at the
                // gross value, the same as the remote branch.
                val commission = fee - parseQuantity() * parsePrice()
                pendingOrderId = fee - commission
                onResult.invoke(CommissionDto(commission, parseQuantity()))
            } else {
                pendingOrderId = parseQuantity() * parsePrice()

                var maximumOrderQuantity = instrument.maximumOrderQuantity
                // A sell order is never split, so the maximum is lifted to Long.MAX_VALUE. That
                // keeps it outside 1 until quantity, so a single commission query is used.
                if (orderSide == 2) maximumOrderQuantity = Long.MAX_VALUE
                val commissionQuery = CommissionQuery(
                    instrument.isin,
                    if (orderSide == 1) "buy" else "sell",
                    parsePrice(),
                    parseQuantity(),
                    type
                )

                // A single query is used when a type is given, or when the maximum is 0 or less,
                // or when the maximum is at least the quantity. Otherwise the quantity is split
                // into chunks.
                val commissionCall = if (type != null ||
                    maximumOrderQuantity !in 1 until parseQuantity()
                ) {
                    CommissionRepository().getCommission(commissionQuery)
                } else {
                    val isins = ArrayList<String>()
                    val prices = ArrayList<Long>()
                    val quantities = ArrayList<Long>()

                    // split the quantity into orders no larger than the maximum order quantity
                    var orderSize = parseQuantity()
                    // Each loop pass takes at most maximumOrderQuantity, so the loop ends after
                    // ceil(quantity / max) passes. For example, 2,500 with a maximum of 1,000
                    // gives 1,000, 1,000 and 500. The three lists grow in step and are later
                    // zipped by index.
                    while (orderSize > 0) {
                        // This uses instrument.maximumOrderQuantity rather than the local maximum.
                        // The local maximum differs only on a sell, and a sell never reaches this
                        // branch.
                        val currentOrderSize = minOf(orderSize, instrument.maximumOrderQuantity)
                        orderSize -= currentOrderSize
                        isins.add(instrument.isin)
                        prices.add(parsePrice())
                        quantities.add(currentOrderSize)
                    }

                    CommissionRepository().getCommissionList(
                        ListWrapped(prices.mapIndexed { index, price ->
                            CommissionListQuery(
                                isins[index],
                                if (orderSide == 1) "buy" else "sell",
                                price,
                                quantities[index],
                                validityType = 1
                            )
                        })
                    )
                }


                // onResult calls onFinished on both success and failure. onFinished re-enables the
                // submit controls that onCalculatorSubmit disabled.
                commissionCall
                    .enableErrorToast()
                    .runOn(lifecycleScope, this)
                    .addHandler(ErrorLogger("addOrderPage"))
                    .onSuccess {
                        onResult.invoke(it)
                    }
                    .onResult {
                        onFinished.invoke()
                    }
                    .onFinished {
                        listOf<View>(
                            findViewById<TextView>(ViewIds.submitButton),
                            findViewById<ImageView>(ViewIds.addOrderButton)
                        ).forEach { it.isEnabled = true }
                    }
            }
        } else {
            // For multi-entry or draft orders, pendingOrderId is the sum of price × quantity over
            // orderList. It is not adjusted for commission.
            pendingOrderId = 0L
            val prices = ArrayList<Long>()
            val isins = ArrayList<String>()
            val quantities = ArrayList<Long>()
            orderList.forEach {
                prices.add(it.price)
                quantities.add(it.quantity)
                isins.add(it.instrument.isin)
                pendingOrderId += it.price * it.quantity
            }

            val commissionCall = CommissionRepository().getCommissionList(
                ListWrapped(prices.mapIndexed { index, price ->
                    CommissionListQuery(
                        isins[index],
                        if (orderSide == 1) "buy" else "sell",
                        price,
                        quantities[index],
                        validityType = 1
                    )
                })
            )
                .runOn(lifecycleScope, this)
                .addHandler(ErrorLogger("addOrderPage"))
            // Error toasts appear only for an explicit submit, so background commission refreshes
            // fail silently.
            if (isSubmit) commissionCall.enableErrorToast()

            commissionCall
                .onSuccess {
                    onResult.invoke(it)
                }
                .onResult {
                    onFinished.invoke()
                }
                .onFinished {
                    listOf<View>(
                        findViewById<TextView>(ViewIds.submitButton),
                        findViewById<ImageView>(ViewIds.addOrderButton)
                    ).forEach { it.isEnabled = true }
                }
        }
    }

    fun isLotSizeValid() =
        instrument.fixedPriceTick.toLong() != 0L && parsePrice() % instrument.fixedPriceTick.toLong() == 0L

}
