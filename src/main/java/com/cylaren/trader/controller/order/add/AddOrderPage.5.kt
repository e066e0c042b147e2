package com.cylaren.trader.controller.order.add

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import base.BaseActivity2
import co.belnetro.helper.ui.view.AutoSizingTextView
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.getColor
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.view.BlurringView
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import app.dto.StockInfo
import app.data.instrument.InstrumentRepository
import app.market.CommissionCoefficient
import app.data.repository.ErrorLogger
import ui.AnalyticsTracker
import ui.DialogHelper
import user.UserRepository
import utils.ViewUtils
import views.ViewIds
import kotlin.math.abs

class AddOrderPage : BaseActivity2() {
    var busy = false
    var currentRequestId = 0
    /**
     * The value 1 means buy; other values are shown as sell.
     */
    var orderSide = 1
    /**
     * This holds the net order value shown in the invoice, or -1 when no total is known.
     */
    var pendingOrderId = -1L
    /**
     * This is a signed commission added to the net value, or -1 when no total is known.
     */
    var commission = -1L

    lateinit var instrument: StockInfo
    var coefficients: CommissionCoefficient? = null
    var confirmOnExit = true
    var accountType = 0

    fun fetchInstrument(
        isLoading: Boolean,
        isin: String,
        autoUpdateView: Boolean
    ) {
        // The page is passed only for a plain, non-auto refresh; loading and auto updates run
        // without it.
        val page = if (isLoading || autoUpdateView) null else this@AddOrderPage
        InstrumentRepository()
            .getInstrument(isin)
            .launchIn(lifecycleScope, page)
            .withErrorHandler(ErrorLogger("addOrderPage"))
            .onSuccess { instrument -> if (instrument != null) setInstrumentState(this@AddOrderPage, isLoading, instrument) else setLoadingState(this@AddOrderPage, isLoading) }
            .onFailure { setLoadingState(this@AddOrderPage, isLoading) }
    }

    fun updatePriceViews() {
        val finalPriceView = findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView)
        bindPriceView(finalPriceView, instrument.finalPrice)
        val lastTradePriceView = findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView)
        bindPriceView(lastTradePriceView, instrument.lastTradePrice)
        val fundCalculator = createFundCalculator()
        val vibrateAllowed = fundCalculator.isVibrateAllowed
        val lastTradeChangeView = findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceChangeTextView)
        // This produces "percent% (change)", for example "2.5% (1200)"; the colour follows the
        // sign of the absolute change, not of the percent.
        val lastTradeChangeText =
            formatNumber(instrument.lastTradePercentChange, vibrateAllowed) + "% (" + formatNumber(instrument.lastTradeChange, vibrateAllowed) + ')'
        DialogHelper.setTextColoredByValue(lastTradeChangeView, lastTradeChangeText, instrument.lastTradeChange)
        val finalChangeView = findViewById<LightTextViewAutoFit>(ViewIds.finalPriceChangeTextView)
        val finalChangeText =
            formatNumber(instrument.finalPricePercentChange, vibrateAllowed) + "% (" + formatNumber(instrument.finalPriceChange, vibrateAllowed) + ')'
        DialogHelper.setTextColoredByValue(finalChangeView, finalChangeText, instrument.finalPriceChange)
        val tradesView = findViewById<LightTextViewAutoFit>(ViewIds.tradesQuantityTextView)
        DialogHelper.setNumberText(tradesView, instrument.tradesQuantity)
        val lowestView = findViewById<LightTextViewAutoFit>(ViewIds.lowestTradePriceTextView)
        bindPriceView(lowestView, instrument.lowestTradePrice)
        val highestView = findViewById<LightTextViewAutoFit>(ViewIds.highestTradePriceTextView)
        bindPriceView(highestView, instrument.highestTradePrice)
        val lowerThresholdView = findViewById<LightTextViewAutoFit>(ViewIds.lowerPriceThresholdTextView)
        bindPriceView(lowerThresholdView, instrument.lowerPriceThreshold)
        val upperThresholdView = findViewById<LightTextViewAutoFit>(ViewIds.upperPriceThresholdTextView)
        bindPriceView(upperThresholdView, instrument.upperPriceThreshold)
        // The emphasized price gets 22f and the emphasized typeface; the other gets 20f and the
        // regular one, so exactly one of the two prices stands out.
        if (InstrumentPage.isLastTradePriceEmphasized()) {
            findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView).textSize = 20f
            findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView).typeface = ViewUtils.regularTypeface(this)
            findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView).textSize = 22f
            findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView).typeface = ViewUtils.emphasizedTypeface(this)
        } else {
            findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView).textSize = 20f
            findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView).typeface = ViewUtils.regularTypeface(this)
            findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView).textSize = 22f
            findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView).typeface = ViewUtils.emphasizedTypeface(this)
        }
    }

    fun updateSubmitButton() {
        // Validation is not forced here, so this only reflects the current state for the button
        // look and listeners.
        val valid = validateInput(forceValidation = false)
        val submitText = findViewById<TextView>(ViewIds.submitButton)
        // The label reads edit whenever fields are invalid, otherwise buy for side 1 and sell for
        // any other side.
        submitText.setText(if (!hasFieldsValid()) R.string.edit else if (orderSide == 1) R.string.buy else R.string.sell)
        for (view in listOf(findViewById<TextView>(ViewIds.submitButton), findViewById<View>(ViewIds.addOrderButton))) {
            view.setBackgroundResource(
                when {
                    !valid -> R.drawable.shape_big_round_inactive
                    orderSide == 1 -> R.drawable.shape_big_round_positive
                    else -> R.drawable.shape_big_round_negative
                }
            )
        }
        applySideColor(orderSide)
        if (valid) {
            // Checks run again at click time because the fields may have changed since the
            // listeners were set.
            val listener: (Boolean) -> Unit = { sound: Boolean ->
                if (!hasValidFields(this@AddOrderPage) && !isWaiting(this@AddOrderPage)) {
                    showError(getString(R.string.edit_order_validation_error))
                    return@listener
                }
                val fundCalculator = getFundCalculator(this@AddOrderPage)
                if (fundCalculator.isShowNumberSign)
                    updateOrderList(this@AddOrderPage, null, sound, 1, null)
                else {
                    AnalyticsTracker.completeEvent("order")
                    refreshOrderListDefault(this@AddOrderPage, null, sound, 1, null)
                }
            }
            // Listeners are replaced on every call, so only the latest valid state is acted on.
            findViewById<TextView>(ViewIds.submitButton).setOnClickListener { view: View -> onConfirmYes(listener, view) }
            findViewById<View>(ViewIds.addOrderButton).setOnClickListener { view: View -> onConfirmNo(listener, view) }
        } else {
            for (view in listOf(findViewById<TextView>(ViewIds.submitButton), findViewById<View>(ViewIds.addOrderButton)))
                // Invalid input routes both buttons to onSendClick instead of the order listener.
                view.setOnClickListener { view: View -> onSendClick(this@AddOrderPage, view) }
        }
    }

    fun refreshViews(
    ) {
        // The order matters only where later updates read views or state set by earlier ones; each
        // step reads the current instrument.
        updatePriceViews()
        updateAssetInfo()
        updateBidAskTable()
        updateTradableAmount()
    }

    /**
     * With confirmOnExit set, the draft is discarded before the activity closes; clear it first to
     * keep the draft.
     */
    override fun finish() {
        if (confirmOnExit)
            discardDraft()
        super.finish()
    }

    fun updateInvoiceViews() {
        val invoiceNetValueText = findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout).findViewById<TextView>(ViewIds.netOrderValueTextView)
        DialogHelper.setLongText(invoiceNetValueText, pendingOrderId, forceSign = false)

        val detailNetValueText = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<TextView>(ViewIds.netOrderValueTextView)
        DialogHelper.setLongText(detailNetValueText, pendingOrderId, forceSign = false)

        // Zero commission gets a minus sign here, matching the detail sign below, which uses
        // commission <= 0.
        findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout).findViewById<TextView>(ViewIds.commisionSignTextView).setText(if (commission > 0) "+" else "-")
        val invoiceCommissionText = findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout).findViewById<TextView>(ViewIds.commisionTextViews)
        // The sign is shown separately, so only the magnitude is printed; for example, commission
        // -1500 shows as "-" and 1500.
        DialogHelper.setLongText(invoiceCommissionText, abs(commission), false)

        val detailCommissionSign = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<TextView>(ViewIds.commisionSignTextView)
        detailCommissionSign.text = if (commission <= 0) "-" else "+"
        val detailCommissionText = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<TextView>(ViewIds.commisionTextViews)
        DialogHelper.setLongText(detailCommissionText, abs(commission), forceSign = false)

        for (view in listOf(findViewById<AutoSizingTextView>(ViewIds.totalPriceTextView), findViewById<AutoSizingTextView>(ViewIds.scrollableTotalPriceTextView))) {
            // The total is the pending value plus the signed commission; for example, 1,000,000 +
            // 3,000 gives 1,003,000. After a reset both are -1, so this shows -2 unless the views
            // are overwritten.
            DialogHelper.setLongText(view, pendingOrderId + commission, false)
        }

        val detailTotalPriceText = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<AutoSizingTextView>(ViewIds.totalPriceTextView)
        DialogHelper.setLongText(detailTotalPriceText, pendingOrderId + commission, forceSign = false)

        val detailFinalTotalPriceText = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<TextView>(ViewIds.finalTotalPriceTextView)
        DialogHelper.setLongText(detailFinalTotalPriceText, pendingOrderId + commission, forceSign = false)

        val invoiceFinalTotalPriceText = findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout).findViewById<TextView>(ViewIds.finalTotalPriceTextView)
        DialogHelper.setLongText(invoiceFinalTotalPriceText, pendingOrderId + commission, forceSign = false)
    }

    fun scheduleTotalPriceUpdate(changedId: Long?, forceGrossMethod: Boolean) {
        // Every call takes a new id, so a delayed load that finds a newer id in currentRequestId
        // can tell it is stale; only the last call within the 700 ms window should update the
        // views.
        val requestId = ++currentRequestId
        run {
            // With multiple entries, or while busy, the reset is skipped and a load is always
            // scheduled, even if price or quantity is zero.
            if (!hasMultipleEntries() && !busy) {
                // The inputs can be priced when price is non-zero, quantity is non-zero or a
                // changed id is given, and quantity does not exceed the scaled maximum order
                // quantity; then the reset is skipped and the delayed load is scheduled.
                if (parsePrice() != 0L && (parseQuantity() != 0L || changedId != null) &&
                    parseQuantity() <= instrument.scaledMaximumOrderQuantity
                )
                    return@run
                // Inputs can't be priced: reset the total price views
                pendingOrderId = -1L
                commission = -1L
                for (view in listOf(findViewById<AutoSizingTextView>(ViewIds.totalPriceTextView), findViewById<AutoSizingTextView>(ViewIds.scrollableTotalPriceTextView))) {
                    view.text = "--"
                }
                for (view in listOf(findViewById<ProgressBar>(ViewIds.totalPriceProgressBar), findViewById<ProgressBar>(ViewIds.scrollableTotalPriceProgressBar))) {
                    view.visibility = View.GONE
                }
                for (view in listOf(findViewById<TextView>(ViewIds.totalPriceRialTextView), findViewById<TextView>(ViewIds.scrollableTotalPriceRialTextView))) {
                    view.visibility = View.GONE
                }
                for (view in listOf(findViewById<ImageView>(ViewIds.totalPriceHintImageView), findViewById<ImageView>(ViewIds.scrollableTotalPriceHintImageView))) {
                    view.visibility = View.VISIBLE
                }
                for (view in listOf(findViewById<LinearLayout>(ViewIds.totalPriceButton), findViewById<LinearLayout>(ViewIds.scrollableTotalPriceButton))) {
                    view.setBackgroundResource(R.drawable.shape_big_round_inactive)
                }
                // Returning here means no delayed load is posted for unpriceable input.
                return
            }
        }
        // The 700 ms delay groups quick successive edits into one load; the Handler is bound to
        // the looper of the calling thread.
        Handler().postDelayed({
            loadTotalPrice(requestId, this@AddOrderPage, changedId, forceGrossMethod)
        }, 700)
    }

    fun hideDetailLayouts() {
        findViewById<LinearLayout>(ViewIds.moreLayout).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.customerFinancialLayout).visibility = View.GONE
        findViewById<BlurringView>(ViewIds.blurView).visibility = View.GONE
    }

    fun applySideColor(sideColor: Int) {
        // Side 1 is positive and side 2 negative; any other value falls back to the neutral
        // colour.
        val colorRes = when (sideColor) {
            1 -> R.color.positiveColor
            2 -> R.color.negativeColor
            else -> R.color.naturalColor
        }
        findViewById<SlidingUpPanelLayout>(ViewIds.sendLayout).setCoveredFadeColor(getColor(this, colorRes))
        findViewById<LinearLayout>(ViewIds.sliderLayout).setBackgroundResource(colorRes)
        findViewById<LinearLayout>(ViewIds.sendHintLayout).setBackgroundResource(colorRes)
        findViewById<LinearLayout>(ViewIds.sendBackgroundLayout).setBackgroundResource(colorRes)
    }

    fun removeTooltip() {
        // This depends on the layout nesting, with the tooltip container three parents above the
        // price field; changing the layout breaks this lookup.
        val viewGroup = findViewById<EditText>(ViewIds.priceEditText).parent.parent.parent as ViewGroup
        val priceLayout = viewGroup.findViewById<LinearLayout>(ViewIds.tooltipLayout)
        // The tooltip may be absent, so both the hide and the removal are null-safe.
        priceLayout?.hide()

        val tooltipLayout = viewGroup.findViewById<LinearLayout>(ViewIds.tooltipLayout)
        val parent = tooltipLayout?.parent
        if (parent is ViewGroup) {
            // The view is removed from its own parent, which may differ from viewGroup.
            parent.removeView(viewGroup.findViewById<LinearLayout>(ViewIds.tooltipLayout))
        }
    }

    fun setTotalPriceClickListeners() {
        for (layout in listOf(findViewById<LinearLayout>(ViewIds.totalPriceButton), findViewById<LinearLayout>(ViewIds.scrollableTotalPriceButton))) {
            layout.setOnClickListener { onTotalPriceButtonClick(layout, this@AddOrderPage, it) }
        }
    }

    fun updateTradableAmount() {
        // Any account type but 0 shows no tradable amount.
        if (accountType != 0) {
            for (view in listOf(findViewById<LinearLayout>(ViewIds.tradableButton).findViewById<AutoSizingTextView>(ViewIds.fixedTradableAmountTextView), findViewById<LinearLayout>(ViewIds.scrollableTradableButton).findViewById<AutoSizingTextView>(ViewIds.scrollableTradableAmountTextView))) {
                view.text = "--"
            }
        } else {
            // The tradable amount is shown only when this call returns a user; otherwise the old
            // text stays.
            val user = UserRepository.logout()
            if (user != null) {
                for (view in listOf(findViewById<LinearLayout>(ViewIds.tradableButton).findViewById<AutoSizingTextView>(ViewIds.fixedTradableAmountTextView), findViewById<LinearLayout>(ViewIds.scrollableTradableButton).findViewById<AutoSizingTextView>(ViewIds.scrollableTradableAmountTextView))) {
                    DialogHelper.setLongText(view, user.account.tradableAmount, false)
                }
                val tradableAmountText = findViewById<LinearLayout>(ViewIds.tradableCloseButton).findViewById<AutoSizingTextView>(ViewIds.tradableAmountTextView)
                DialogHelper.setLongText(tradableAmountText, user.account.tradableAmount, false)
            }
        }
        // Buttons are updated on both branches, after the amounts are set.
        updateTradableButtons()
    }
}
