package com.cylaren.trader.controller.order.add

import android.annotation.SuppressLint
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.ui.RepeatingTask
import app.ui.TextViewFormatter
import app.data.repository.AssetRepository
import c3.BaseActivity
import co.belnetro.helper.ui.view.LightTextView
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.*
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import app.ui.tooltip.PriceTooltipHelper
import user.AccountManager
import app.media.ColorUtils
import app.media.DateUtils
import app.media.NumberFormatter
import k2.ViewUtils
import app.context.ViewIds
import app.market.CommissionCoefficient
import app.dto.Account
import app.dto.Instrument
import app.dto.UserDto
import app.order2.PushManager
import app.order3.Order
import java.util.Date

class AddOrderPage : BaseActivity() {

    var accountType: Int = 0

    var isRefreshing = false

    var orderType: Int = 1

    var lastInstrument: Instrument? = null

    var autoFillEnabled = true

    var quantityChangeType = 0

    var priceChangeType = 0

    var pickedText: String? = null

    var coefficients: CommissionCoefficient? = null

    var pendingOrderId: Long = -1L

    lateinit var instrument: Instrument

    var draftStore: RepeatingTask? = null

    var panelListener: SlidingUpPanelLayout.e_2? = null


    // Subscribes to updates of the new instrument unless it is already the current one.
    fun rememberInstrument(newInstrument: Instrument, force: Boolean) {
        // A forced call re-subscribes even for the same isin. lastInstrument is passed before it
        // is replaced, so subscribe receives both the new and the previous instrument.
        if (newInstrument.isin != lastInstrument?.isin || force) {
            PushManager.subscribe("addOrderPage", newInstrument, lastInstrument)
            lastInstrument = newInstrument
        }
    }

    fun refreshPricing() {
        val order: Order? = getStyleHelper().getOrder(instrument)
        if (order != null) {
            // Auto-fill is switched off only while fillOrderFields writes the order into the
            // fields, then restored. Anything reading autoFillEnabled during that fill sees false.
            autoFillEnabled = false
            fillOrderFields(order)
            autoFillEnabled = true
            hideDetailLayouts()
            initOrderView()
        }
    }

    fun bindShowButtons() {
        setupAccountPicker()
        setupCalendarAndValidity()
        (findCachedView(ViewIds.showLessButton) as ImageView).setOnClickListener {
            collapseRows(this, it)
        }
        (findCachedView(ViewIds.showMoreButton) as ImageView).setOnClickListener {
            expandRows(this, it)
        }
    }

    /**
     * Combines the base price with the number typed in the change-price field. Type 1 replaces the
     * price, 2 adds, 3 subtracts and never goes below zero, and any other type returns basePrice
     * unchanged. With base 1000 and typed 300 the results are 300, 1300 and 700. With typed 1500,
     * type 3 gives 0.
     */
    fun applyPriceChange(basePrice: Long): Long {
        val parsedPrice: Long = NumberFormatter.parseNumber(
            (findCachedView(ViewIds.changePriceEditText) as EditText).text.toString()
        )
        var price = basePrice
        when (priceChangeType) {
            1 -> price = parsedPrice
            2 -> price = basePrice + parsedPrice
            3 -> price = Math.max(0L, basePrice - parsedPrice)
        }
        return price
    }

    fun updateAccountAndValidity() {
        val accounts: List<Account>?
        val currentUser: UserDto? = AccountManager.getCurrentUser()
        if (currentUser != null) {
            accounts = currentUser.getAccountList(resources)
            val account: Account? = accounts.firstOrNull { it.type == accountType }
            (findCachedView(ViewIds.accountTextView) as TextView).text = account?.accountTitle
            (findCachedView(ViewIds.orderInvoiceLayout) as RelativeLayout)
                .findViewById<TextView>(ViewIds.accountTextView).text = account?.accountTitle
        }

        // Order type 2 shows the picked date, so pickedText must be set before this runs or the !!
        // throws. Other types index validity_type at orderType - 1, so type 1 takes the first
        // entry and the array needs an entry for every such type.
        if (orderType == 2) {
            (findCachedView(ViewIds.calendarImageView) as ImageView).show()
            (findCachedView(ViewIds.validityTypeTextView) as TextView).text = DateUtils.toPersianDate(pickedText!!)

            (findCachedView(ViewIds.orderInvoiceLayout) as RelativeLayout)
                .findViewById<TextView>(ViewIds.validityTypeTextView).text = DateUtils.toPersianDate(pickedText!!)
        } else {
            (findCachedView(ViewIds.calendarImageView) as ImageView).hide()
            (findCachedView(ViewIds.validityTypeTextView) as TextView).text =
                resources.getStringArray(R.array.validity_type).get(orderType - 1)
            (findCachedView(ViewIds.orderInvoiceLayout) as RelativeLayout)
                .findViewById<TextView>(ViewIds.validityTypeTextView).text =
                resources.getStringArray(R.array.validity_type).get(orderType - 1)
        }
    }

    /**
     * Same rules as applyPriceChange, applied to quantity. With base 50 and typed 80, type 3 gives
     * 0 rather than -30.
     */
    fun applyQuantityChange(baseQuantity: Long): Long {
        val parsedQuantity: Long = NumberFormatter.parseNumber(
            (findCachedView(ViewIds.changeQuantityEditText) as EditText).text.toString()
        )
        var quantity = baseQuantity
        when (quantityChangeType) {
            1 -> quantity = parsedQuantity
            2 -> quantity = baseQuantity + parsedQuantity
            3 -> quantity = Math.max(0L, baseQuantity - parsedQuantity)
        }
        return quantity
    }
    @SuppressLint("SetTextI18n")
    fun updateAssetInfo() {
        val asset = AssetRepository.findTradableAsset(instrument.isin)
        if (asset == null) {
            (findCachedView(ViewIds.assetLayout) as LinearLayout).visibility = View.GONE
        } else {
            (findCachedView(ViewIds.assetLayout) as LinearLayout).visibility = View.VISIBLE
            (findCachedView(ViewIds.numberOfSharesTextView) as LightTextViewAutoFit)
                .bindQuantityView(asset.csdiOnTimeNumberOfShares)
            (findCachedView(ViewIds.calculatedHeadLinePriceTextView) as LightTextViewAutoFit)
                .bindPriceView(asset.calculatedHeadLinePrice.toLong())

            (findCachedView(ViewIds.timeToUpdateView) as LinearLayout).visibility = View.GONE
            // The countdown only shows when an update is scheduled (not -1) and at least one whole
            // second remains. Past times clamp to 0. For example, 4500 ms left shows 4", while 800
            // ms left hides the view.
            val nextUpdate = Order.nextUpdate - DateUtils.currentMillis()
            val seconds = Math.max(0L, nextUpdate) / 1000
            if (Order.nextUpdate != -1L && seconds != 0L) {
                (findCachedView(ViewIds.timeToUpdateView) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(ViewIds.timeToNextUpdateTextView) as TextView).text = "$seconds\""
            }
        }
    }

    fun setupPriceField() {
        NumberFormatter.bindNumberFormatting(findCachedView(ViewIds.priceEditText) as EditText)
        (findCachedView(ViewIds.priceEditText) as EditText).setInputLimitWarning(
            { instrument.lowerPriceThreshold }, { instrument.upperPriceThreshold }
        ) { valid ->
            refreshOrderBook()
            // A valid price with auto-submit allowed refocuses the field and writes the parsed
            // price back. Otherwise the text turns negative-colored and prices are refreshed.
            if (canAutoSubmit() && valid) {
                (findCachedView(ViewIds.priceEditText) as EditText).requestFocus()
                setPriceValue(getParsedPrice())
            } else {
                (findCachedView(ViewIds.priceEditText) as EditText).setTextColor(
                    getColor(this, R.color.negativeColor))
                onRefreshPrices()
            }
        }
        (findCachedView(ViewIds.priceEditText) as EditText).setOnFocusChangeListener {
            view, value -> onPriceFocus(this, view, value) }
    }

    fun updateBidAskTable() {
        // Skip the redraw when the instrument has not changed since the last one.
        if (draftStore != null && instrument.updateTime <= draftStore!!.timestamp) return
        draftStore?.timestamp = Date().nowMillis()

        val bidAskTable = findCachedView(ViewIds.layoutBidAskTable)
        val mainLayout = bidAskTable.findViewById<View>(ViewIds.mainLayout) as LinearLayout
        // Rows are reused. Extra rows are trimmed from the end and missing ones appended until the
        // count matches bidAskList.
        while (mainLayout.childCount > instrument.bidAskList.size) {
            mainLayout.removeViewAt(mainLayout.childCount - 1)
        }
        while (mainLayout.childCount < instrument.bidAskList.size) {
            mainLayout.addView(
                createBidAskItem(
                    R.layout.layout_bid_ask_item
                )
            )
        }
        instrument.bidAskList.forEachIndexed { index, bidAsk ->
            val childView = mainLayout.getChildAt(index)
            // Stripe parity follows the list size, so the last row is never shaded. With 5 rows,
            // indices 1 and 3 are shaded; with 4 rows, indices 0 and 2.
            if (index % 2 == instrument.bidAskList.size % 2) {
                childView.setBackgroundColor(ColorUtils.getColor(R.color.secondaryTableRow))
            }

            TextViewFormatter.setLongText(
                childView.findViewById<LightTextView>(ViewIds.askNumberTextView), bidAsk.askNumber
            )
            childView.findViewById<LightTextView>(ViewIds.askQuantityTextView).bindQuantityView(
                bidAsk.askQuantity
            )
            childView.findViewById<LightTextView>(ViewIds.askPriceTextView).bindPriceView(bidAsk.askPrice)

            // Prices outside the instrument's lower and upper thresholds get the outbound color.
            // The else branch resets the color because reused rows may keep the previous one.
            if (bidAsk.askPrice < instrument.lowerPriceThreshold || bidAsk.askPrice > instrument.upperPriceThreshold) {
                childView.findViewById<LightTextView>(ViewIds.askNumberTextView).setTextColor(ColorUtils.getColor(R.color.tableOutboundText))
                childView.findViewById<LightTextView>(ViewIds.askQuantityTextView).setTextColor(ColorUtils.getColor(R.color.tableOutboundText))
                childView.findViewById<LightTextView>(ViewIds.askPriceTextView).setTextColor(ColorUtils.getColor(R.color.tableOutboundText))
            } else {
                childView.findViewById<LightTextView>(ViewIds.askNumberTextView).setTextColor(ColorUtils.getColor(R.color.pageText))
                childView.findViewById<LightTextView>(ViewIds.askQuantityTextView).setTextColor(ColorUtils.getColor(R.color.pageText))
                childView.findViewById<LightTextView>(ViewIds.askPriceTextView).setTextColor(ColorUtils.getColor(R.color.pageText))
            }

            TextViewFormatter.setLongText(childView.findViewById<LightTextView>(ViewIds.bidNumberTextView), bidAsk.bidNumber)
            childView.findViewById<LightTextView>(ViewIds.bidPriceTextView).bindPriceView(bidAsk.bidPrice)
            childView.findViewById<LightTextView>(ViewIds.bidQuantityTextView).bindQuantityView(bidAsk.bidQuantity)
            if (bidAsk.bidPrice < instrument.lowerPriceThreshold || bidAsk.bidPrice > instrument.upperPriceThreshold) {
                childView.findViewById<LightTextView>(ViewIds.bidNumberTextView).setTextColor(ColorUtils.getColor(R.color.tableOutboundText))
                childView.findViewById<LightTextView>(ViewIds.bidQuantityTextView).setTextColor(ColorUtils.getColor(R.color.tableOutboundText))
                childView.findViewById<LightTextView>(ViewIds.bidPriceTextView).setTextColor(ColorUtils.getColor(R.color.tableOutboundText))
            } else {
                childView.findViewById<LightTextView>(ViewIds.bidNumberTextView).setTextColor(ColorUtils.getColor(R.color.pageText))
                childView.findViewById<LightTextView>(ViewIds.bidQuantityTextView).setTextColor(ColorUtils.getColor(R.color.pageText))
                childView.findViewById<LightTextView>(ViewIds.bidPriceTextView).setTextColor(ColorUtils.getColor(R.color.pageText))
            }

            // Each pair is a price view followed by its quantity view.
            listOf<LightTextView>(
                childView.findViewById(ViewIds.bidPriceTextView),
                childView.findViewById(ViewIds.bidQuantityTextView),
                childView.findViewById(ViewIds.askPriceTextView),
                childView.findViewById(ViewIds.askQuantityTextView)
            )
                .chunked(2).forEach {
                    // chunked(2) relies on the list order above: the first view of each pair opens
                    // price handling, the second opens quantity handling.
                    it[0].setOnClickListener { onPriceChipClick(this, it) }
                    it[1].setOnClickListener { onQuantityValueClicked(this, it) }
                }

            listOf<LightTextView>(
                childView.findViewById(ViewIds.bidQuantityTextView),
                childView.findViewById(ViewIds.askQuantityTextView)
            )
                .forEach {
                    // The long-click handler receives the row index captured for this row,
                    // together with the table layout.
                    it.setOnLongClickListener { v ->
                        onRowQuantityLongClick(
                            index,
                            childView,
                            mainLayout,
                            this,
                            v
                        )
                    }
                }
            // Tooltips are bound after the row's values and listeners are set.
            PriceTooltipHelper.bindRow(childView, index, instrument)
        }
    }

    fun setupQuantityField(): Unit? {
        // The listeners use the instrument captured here, not whatever instrument is current when
        // they fire.
        val current = instrument
        (findCachedView(ViewIds.quantityEditText) as EditText).also { editText ->
            NumberFormatter.bindNumberFormatting(editText)
            editText.setOnFocusChangeListener { view, value -> onQuantityFocus(this, view, value) }
            // The input warning accepts 0 up to the scaled maximum.
            editText.setInputLimitWarning({ 0L }, { current.scaledMaximumOrderQuantity }) { valid ->
                val quantity = NumberFormatter.parseNumber(
                    (findCachedView(ViewIds.quantityEditText) as EditText).text.toString())
                // The multi-part hint shows only when the quantity is at least
                // maximumOrderQuantity, at most the scaled maximum, and the other fields are
                // valid.
                val isValid = (quantity <= current.scaledMaximumOrderQuantity &&
                    current.maximumOrderQuantity <= quantity) && hasValidFields()
                (findCachedView(ViewIds.quantityHintImageView) as AppCompatImageView).visibility =
                    if (isValid) View.VISIBLE else View.GONE
                (findCachedView(ViewIds.disclosedQuantityEditText) as EditText).setText("")
                // Every quantity edit clears the disclosed quantity before the order book
                // refreshes.
                refreshOrderBook()
            }
        }

        (findCachedView(ViewIds.quantityHintImageView) as AppCompatImageView).setOnClickListener {
            showMultiPartHint(this, it)
        }
        (findCachedView(ViewIds.quantityEditText) as EditText).hint = getString(
            R.string.max_quantity_hint, NumberFormatter.formatLong(instrument.maximumOrderQuantity))
        // The quantity field is prefilled only when accountId is positive. Otherwise the field is
        // left alone and null is returned.
        return createFundCalculator().accountId
            .takeIf { it.toLong() > 0L }
            ?.let { id ->
                ViewUtils.setTextValue(findCachedView(ViewIds.quantityEditText) as EditText, id.toString())
            }
    }

}
