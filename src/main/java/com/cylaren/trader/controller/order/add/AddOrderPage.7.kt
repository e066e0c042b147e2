package com.cylaren.trader.controller.order.add

import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ui.RepeatingTask
import app.ui.UIHelper
import app.data.repository.AssetRepository
import c3.BaseActivity2
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showDatePickerWithMinDate
import com.cylaren.trader.controller.helper.extension.toDateString
import com.google.android.material.tabs.TabLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import user.UserRepository
import app.settings.TradingSettings
import app.media.DialogHelper
import app.media.NumberFormatter
import java.util.ArrayList
import k2.ViewUtils
import kotlin.jvm.internal.Ref
import app.context.ViewIds
import app.market.OrderPageHelper
import app.dto.BankAccount
import app.dto.Instrument
import app.order3.Order
import app.order3.OrderPart
import app.settings3.AppSettings

class AddOrderPage : BaseActivity2() {
    var isLocked: Boolean = false
    var pickedText: String? = null
    var bankAccountId: Int = 0
    lateinit var instrument: Instrument
    var initialPrice: Long? = null
    var referencePrice: Long? = null
    var minQuantity: Int = 0
    var maxQuantity: Int = 0
    var selectedIndex: Int = 0
    var refreshTimer: RepeatingTask? = null
    var panelListener: SlidingUpPanelLayout.PanelSlideListener? = null
    var pageHelper: OrderPageHelper? = null
    var changedOrders = ArrayList<Order>()
    var orderParts = ArrayList<OrderPart>()
    var pageMode: Int = 1
    var orderType: Int = 1
    var defaultPrice: Long = -1L
    var defaultQuantity: Long = -1L
    var isFirstLoad: Boolean = true

    val disclosedQuantity: Long
        get() = NumberFormatter.parseNumber(findViewById<EditText>(ViewIds.disclosedQuantityEditText).text.toString())

    val price: Long
        get() = NumberFormatter.parseNumber(findViewById<EditText>(ViewIds.priceEditText).text.toString())

    val quantity: Long
        get() = NumberFormatter.parseNumber(findViewById<EditText>(ViewIds.quantityEditText).text.toString())

    fun updateFundAmountText(view: View) {
        val balanceAmount = UserRepository.getUser()?.account?.balance ?: 0L
        val balanceText = balanceAmount.formatLong(false)
        if (balanceAmount < 0L) {
            view.findViewById<TextView>(ViewIds.fillWithAmountButton).setText(getString(R.string.fill_with_total_amount_negative, balanceText))
        } else {
            view.findViewById<TextView>(ViewIds.fillWithAmountButton).setText(getString(R.string.fill_with_total_amount, balanceText))
        }
        view.findViewById<TextView>(ViewIds.fillWithAmountButton).setOnClickListener {
            onFillWithAmountClick(balanceAmount, balanceText, view, it)
        }
    }

    fun loadReferencePrice() {
        loadInstrumentInfo(showLoading = false, onSuccess = {
            if (referencePrice == null) {
                referencePrice = it.price
            }
        })
        if (initialPrice == null) {
            initialPrice = defaultPrice
        }
    }

    fun showFundCalculateDialog() {
        val view = inflateView(R.layout.dialog_fund_calculate)
        val dialog = DialogHelper.showCustomDialog(this, view)
        val tabLayout = view.findViewById<TabLayout>(ViewIds.tabLayout)
        ViewUtils.onTabSelected(tabLayout) { onFundTabChanged(view) }
        view.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(1)?.select()
        NumberFormatter.addThousandSeparator(view.findViewById<EditText>(ViewIds.fundEditText))
        view.findViewById<TextView>(ViewIds.byCapitalSubmitButton).setOnClickListener {
            onCapitalSubmitClick(this, view, dialog, it)
        }
        NumberFormatter.addThousandSeparator(view.findViewById<EditText>(ViewIds.quantityEditText))
        val currentAssets = AssetRepository.getAsset(instrument.isin)?.quantity ?: 0L
        UIHelper.setAmountText(view.findViewById<TextView>(ViewIds.currentAssetsTextView), currentAssets)
        view.findViewById<TextView>(ViewIds.roundAssetsSubmitButton).setOnClickListener {
            onRoundAssetsSubmitClick(view, this, currentAssets, dialog, it)
        }
        refreshTimer?.stop()
        refreshTimer = RepeatingTask({ refreshFillWithAmount(view) })
        updateFundAmountText(view)
        dialog.setOnDismissListener { onFundDialogDismiss(it) }
    }

    fun setupTotalPriceWatcher() {
        updateTotalPrice()
        val count = Ref.IntRef()
        val time = Ref.LongRef()
        val runnable = Runnable { onPriceOrQuantityChanged(this, count, time) }
        ViewUtils.onTextChanged(findViewById<EditText>(ViewIds.priceEditText), runnable)
        ViewUtils.onTextChanged(findViewById<EditText>(ViewIds.quantityEditText), runnable)
    }

    fun setupCommissionLayouts() {
        var commissionType = 0
        val firstType = orderParts.get(0).commissionType
        // Parts with different commission types get per-price commission rows instead of the single summary
        if (orderParts.any { it.commissionType != firstType }) {
            findViewById<LinearLayout>(ViewIds.commissionPriceContainerLayout).show()
            findViewById<View>(ViewIds.commissionPriceLine).hide()
            findViewById<LinearLayout>(ViewIds.netOrderLayout).hide()
            findViewById<LinearLayout>(ViewIds.commissionLayout).hide()
            findViewById<LinearLayout>(ViewIds.adjustedBalanceLayout).hide()
        } else {
            commissionType = firstType
        }
        setCommissionType(commissionType)
        findViewById<LinearLayout>(ViewIds.accountValidityLayout).visibility = View.GONE
    }

    fun refreshFillWithAmount(view: View) {
        updateFundAmountText(view)
    }

    fun onFundDialogDismiss(dialogInterface: DialogInterface?) {
        refreshTimer?.stop()
    }

    fun onBankAccountsChanged(bankAccountNames: List<String>, bankAccounts: ArrayList<BankAccount>, view: View?) {
        UIHelper.showListDialog(this, bankAccountNames) { position ->
            bankAccountId = bankAccounts.get(position).id
            scheduleTotalPriceUpdate()
            updateOrderForm()
        }
    }

    fun resetInputs() {
        this.updateSubmitButton(false)
    }

    fun onSubmitClick(view: View?) {
        this.hideDetailLayouts()
    }

    fun onResetClick(view: View?) {
        this.refreshViews()
    }

    fun onResetInputs() {
        this.updateSubmitButton(false)
    }

    fun noOp() {}

    fun noOpAction() {}

    fun noOpCallback() {}

    fun noOpView(view: View?) {}

    fun noOpCancel() {}

    fun onConfirmClick(view: View?) {
        this.hideDetailLayouts()
    }

    fun onPanelClose(view: View?) {
        this.hideDetailLayouts()
    }

    fun onSendClick(view: View?) {
        isValidForSubmit()
    }

    fun onToggleClick(view: View?) {
        collapseSendPanel(this.isLocked)
    }

    fun onPriceFocusChange(view: View?, hasFocus: Boolean) {
        removeTooltip()
    }

    fun onPriceFocus(edit: View?, hasFocus: Boolean) {
        if (hasFocus) {
            showEquilibriumTooltip(this.price)
        }
    }

    fun onQuantityFocus(quantityInput: View?, hasFocus: Boolean) {
        if (hasFocus) {
            removeTooltip()
        }
    }

    fun showMultiPartHint(view: View?) {
        showMessage(R.string.multi_part_order_hint)
    }

    fun onConfirmYes(send: (Boolean) -> Unit, view: View?) {
        send(true)
    }

    fun onConfirmNo(send: (Boolean) -> Unit, view: View?) {
        send(false)
    }

    fun onLockChanged(newLockState: Boolean) {
        hideSendPanel(newLockState)
    }

    fun onSubmitTouch(view: View?, event: MotionEvent?): Boolean {
        hideDetailLayouts()
        return true
    }

    fun onAccountSummaryClick() {
        refreshChangedOrders()
    }

    fun onAccountSummaryRetry() {
        refreshChangedOrders()
    }

    fun onFundRefresh() {
        refreshFundInfo()
    }

    fun expandSendPanel() {
        (findViewById<View?>(ViewIds.sendLayout) as SlidingUpPanelLayout).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
    }

    fun onPickedTextSelect(view: View?) {
        showDatePickerWithMinDate {
            pickedText = it.toDateString()
            updateOrderForm()
        }
    }

    fun setupMoreButton() {
        findViewById<ImageView>(ViewIds.moreButton).setOnClickListener { onMoreButtonClick(this, it) }
    }

    fun canEditQuantity(): Boolean {
        return orderType == 1 && !isNewOrder()
    }

    fun setupSearchButton() {
        setLeftDrawable(R.drawable.icon_search_white) { onSearchClick(this, it) }
    }

    fun hasMultipleOrders(): Boolean {
        return changedOrders.size > 1
    }

    fun isNewOrder(): Boolean {
        if (firstPosition != null) {
            if (!firstPosition!!.isNew) {
                return false
            }
        }
        return true
    }

    val firstPosition: Order?
        get() {
            return if (changedOrders.isEmpty()) null else changedOrders.get(0)
        }

    fun createFundCalculator(): AppSettings = AppSettings()

    fun canUseFundCalc(): Boolean = orderType == 1 && createFundCalculator().isPlaySound()

    fun getStyleHelper(): TradingSettings = TradingSettings

    fun scrollToBottom() {
        (findViewById<View?>(ViewIds.mainScroll) as ScrollView).setScrollY(ViewUtils.dp(50) - (findViewById<View?>(ViewIds.mainScroll) as ScrollView).getHeight() + findViewById<LinearLayout>(ViewIds.mainList).getHeight())
    }
}
