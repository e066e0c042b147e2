package com.cylaren.trader.controller.order.add

import android.graphics.PointF
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import base.BaseActivity2
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.makeInvisible
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showDatePickerWithMinDate
import com.cylaren.trader.controller.helper.extension.showOrHide
import app.ui.AnalyticsLogger
import common.DialogHelper
import app.dto.CommissionDto
import app.dto.StockInfo
import app.trade.otp.CustomerStatusView
import app.media.DateUtils
import helper.OptionsDialog
import helper.ResourceHelper
import kotlin.jvm.internal.Ref
import app.market.CommissionCoefficient
import app.account.repository.CustomerStatusRepository
import request.RequestSource
import views.ViewUtils

class AddOrderPage : BaseActivity2() {

    var refreshing = false

    var lastInstrument: StockInfo? = null

    var priceChangeType = 0

    var quantityChangeType = 0

    var currentRequestId = 0

    var coefficients: CommissionCoefficient? = null

    var pendingOrderId = -1L

    var commission = -1L

    var autoFillEnabled = true

    companion object{

        fun loadTotalPrice(requestId: Int, page: AddOrderPage, price: Long?, manual: Boolean) {
            // only the latest request may update the total price views
            if (requestId != page.currentRequestId) {
                return
            }

            listOf(page.totalPriceProgressBar, page.scrollableTotalPriceProgressBar).forEach {
                it.visibility = View.VISIBLE
            }

            listOf(page.totalPriceHintImageView, page.scrollableTotalPriceHintImageView).forEach {
                it.visibility = View.GONE
            }

            listOf(page.totalPriceRetryImageView, page.scrollableTotalPriceRetryImageView).forEach {
                it.visibility = View.GONE
            }

            page.placeOrder(price, manual, { commissionDto: CommissionDto ->

                if (requestId != page.currentRequestId) {
                    return@placeOrder
                }

                listOf(page.totalPriceProgressBar, page.scrollableTotalPriceProgressBar).forEach {
                    it.visibility = View.GONE
                }

                if (price != null) {
                    val b = commissionDto.quantity
                    // Auto-fill is turned off while the quantity is written from the server value,
                    // so that this programmatic text change does not trigger another refresh loop.
                    // It is turned back on right after.
                    page.autoFillEnabled = false
                    page.quantityEditText.setText(b.toString())
                    // The product of the parsed quantity and price is stored here. Any value other
                    // than -1 is what lets the total price button open the detail panel.
                    page.pendingOrderId = page.parsedQuantity * page.parsedPrice
                    page.autoFillEnabled = true
                }
                page.commission = commissionDto.commission

                page.refreshQuantityInputs()
                page.refreshCommission()

                listOf(page.totalPriceRialTextView, page.scrollableTotalPriceRialTextView).forEach {
                    it.visibility = View.VISIBLE
                }

                listOf(page.totalPriceHintImageView, page.scrollableTotalPriceHintImageView).forEach {
                    it.visibility = View.VISIBLE
                }

                listOf(page.totalPriceButton, page.scrollableTotalPriceButton).forEach {
                    it.setBackgroundResource(R.drawable.shape_big_round_natural)
                }

            }, {
                // On failure both values go back to the -1 sentinel. The total price button then
                // does nothing until a later request succeeds.
                page.pendingOrderId = -1L
                page.commission = -1L
                listOf(page.totalPriceRetryImageView, page.scrollableTotalPriceRetryImageView).forEach {
                    it.visibility = View.VISIBLE
                }

                listOf(page.totalPriceRetryImageView, page.scrollableTotalPriceRetryImageView).forEach {
                    it.setOnClickListener {
                        // Retry sends the same price through setPrice again, with the same manual
                        // flag of true.
                        page.setPrice(price, true)
                    }
                }

                listOf(page.totalPriceButton, page.scrollableTotalPriceButton).forEach {
                    it.setBackgroundResource(R.drawable.shape_big_round_negative)
                }

            })

        }

        fun onQuantityValueClicked(page: AddOrderPage, view: View) {
            val textView = view as TextView

            page.logDataClick(view)

            // The tag holds the raw quantity; the text shown may be formatted differently. The
            // field is hidden until the flying text lands on it.
            page.quantityEditText.setText(textView.tag.toString())
            page.quantityEditText.makeInvisible()
            DialogHelper.animateFlyingText(page, (page.container), view, page.quantityEditText, PointF(-16f, -20f), PointF(-65f, -25f), textView.text.toString(), true) {
                page.quantityEditText.show()
            }
        }

        fun onRowQuantityLongClick(rowLength: Int, scrollView: View, quantitiesLayout: LinearLayout, page: AddOrderPage, view: View): Boolean {

            val views = arrayListOf(view as TextView)
            val startingIndex = rowLength - 1
            // The long-pressed view comes first in the list. It is followed by the rows from
            // rowLength - 1 down to 0, taken from the bid or ask column to match the pressed view.
            for (i in startingIndex downTo 0) {

                val textView = if (view == scrollView.bidQuantityTextView) {
                    quantitiesLayout.getChildAt(i).bidQuantityTextView
                } else {
                    quantitiesLayout.getChildAt(i).askQuantityTextView
                }
                views.add(textView)
            }
            for (v in views) {
                DialogHelper.animateFlyingText(page, page.container, v, page.quantityEditText, PointF(-16f, -26f), PointF(-68f, -25f), v.text.toString(), true) {

                    // This runs when each animation finishes, and each time it sums the tags of
                    // all the views. The final text is therefore the same whichever animation ends
                    // last. Every tag must be a Long, or the cast throws.
                    val quantities = views.map { textView -> textView.tag as Long }.sum()

                    page.quantityEditText.setText(quantities.toString())

                }
            }
            return true
        }

        fun onTotalPriceButtonClick(button: LinearLayout, page: AddOrderPage, view: View) {
            // The scrollable copy of the button scrolls the page to the bottom before the panel
            // opens.
            if (button.id == R.id.scrollableTotalPriceButton) {
                page.scrollToBottom()
            }

            // The detail panel opens only when both a total and a commission are known. While
            // either is still -1 the click is ignored.
            if (page.pendingOrderId != -1L) {
                if (page.commission == -1L) {
                    return
                }

                page.showBlurOverlay()
                page.totalPriceDetailLayout.visibility = View.VISIBLE

                page.totalPriceDetailLayout.totalPriceButton.setOnClickListener {
                    onConfirmClick(page, it)
                }

                page.totalPriceDetailLayout.totalPriceTextView.setText(page.totalPriceTextView.text)
            }
        }

        fun onFinancialStatusClick(button: LinearLayout, page: AddOrderPage, view: View) {
            AnalyticsLogger.logWithParam("financial_status_popup_opened", "source", "send_order")
            // The scrollable copy of the button scrolls the page to the bottom before the panel
            // opens.
            if (button.id == R.id.scrollableTradableButton) {
                page.scrollToBottom()
            }

            page.showBlurOverlay()
            page.customerFinancialLayout.visibility = View.VISIBLE
            page.customerFinancialLayout.tradableCloseButton.setOnClickListener {
                onPanelClose(page, it)
            }

            // The table stays hidden behind the progress view until the request finishes. onFinish
            // restores it whether the request succeeded or failed.
            page.customerFinancialLayout.tableLayout.visibility = View.INVISIBLE
            page.customerFinancialLayout.progressLayout.visibility = View.VISIBLE

            CustomerStatusRepository().getStatus()
                .withSource(RequestSource("addOrderPage"))
                .build()
                .launch(page.lifecycleScope, page)
                .onSuccess {
                    CustomerStatusView.bindCustomerStatus(page, page.customerFinancialLayout, it, false)
                }
                .onError {
                    page.onSubmitRequested()
                }
                .onFinish {
                    page.customerFinancialLayout.tableLayout.visibility = View.VISIBLE
                    page.customerFinancialLayout.progressLayout.visibility = View.GONE
                }
        }

        fun onChangePriceSelected(page: AddOrderPage, value: Long, view: View) {
            page.logDataClick(view)

            // When there are multiple entries, the value goes to the change field as type 1 rather
            // than to the single price field.
            if (page.hasMultipleEntries()) {
                page.priceChangeType = 1

                ViewUtils.setTextWithCursor(page.changePriceEditText, value.toString())
                page.refreshChangedOrders()

                page.setupChangeViews()
                ViewUtils.focusAndSelect(page.changePriceEditText)
                ViewUtils.focusAndSelect(page.changePriceTypeLayout)
            } else {
                ViewUtils.setTextWithCursor(page.priceEditText, value.toString())
            }
        }

        fun onChangeQuantitySelected(page: AddOrderPage, value: Long, view: View) {
            page.logDataClick(view)

            // This follows the same rule as the price case: with multiple entries the value
            // becomes a type 1 quantity change.
            if (page.hasMultipleEntries()) {
                page.quantityChangeType = 1

                ViewUtils.setTextWithCursor(page.changeQuantityEditText, value.toString())
                page.refreshChangedOrders()

                page.setupChangeViews()
                ViewUtils.focusAndSelect(page.changeQuantityEditText)
                ViewUtils.focusAndSelect(page.changeQuantityTypeLayout)
            } else {
                ViewUtils.setTextWithCursor(page.quantityEditText, value.toString())
            }
        }

        fun onChangePriceTypeClick(page: AddOrderPage, view: View) {
            OptionsDialog.showOptions(page, R.array.change_types, object : OptionsDialog.OnItemSelectedListener {
                override fun onItemSelected(index: Int) {
                    page.priceChangeType = index
                    // Type 1 starts with an empty field. Every other type starts from "0".
                    if (page.priceChangeType == 1) {
                        ViewUtils.setTextWithCursor(page.changePriceEditText, "")
                    } else {
                        ViewUtils.setTextWithCursor(page.changePriceEditText, "0")
                    }

                    page.refreshSummary()
                    page.onAccountRefresh()
                }
            })
        }

        fun onChangeQuantityTypeClick(page: AddOrderPage, view: View) {
            OptionsDialog.showOptions(page, R.array.change_types, object : OptionsDialog.OnItemSelectedListener {
                override fun onItemSelected(index: Int) {
                    page.quantityChangeType = index
                    // Type 1 starts with an empty field. Every other type starts from "0".
                    if (page.quantityChangeType == 1) {
                        ViewUtils.setTextWithCursor(page.changeQuantityEditText, "")
                    } else {
                        ViewUtils.setTextWithCursor(page.changeQuantityEditText, "0")
                    }

                    page.refreshSummary()
                    page.onAccountRefresh()
                }
            })
        }

        fun onValidityTypeClick(page: AddOrderPage, view: View) {
            val adapter = ResourceHelper.getArrayAdapter(R.array.validity_type)
            // The last validity option is dropped from the list. Because of that, the dialog index
            // is shifted by one: for example, index 0 becomes price type 1, and index 1 becomes
            // type 2.
            adapter.removeAt(adapter.size.minus(1))
            OptionsDialog.showOptionsList(page, adapter, object : OptionsDialog.OnItemSelectedListener {
                override fun onItemSelected(index: Int) {
                    val newIndex = index + 1
                    when (newIndex) {
                        // Type 2 needs a date from the picker first. The price type is set, and
                        // the quote refreshed, only from the picker's callback.
                        2 -> page.showDatePickerWithMinDate {
                            page.setPriceType(newIndex)
                            page.refreshQuote()
                        }
                        else -> {
                            page.setPriceType(newIndex)
                            page.refreshQuote()
                        }
                    }
                }
            })
        }

        fun updateFundAmountText(tradableAmount: Long, tradableAmountString: String, view: View, itemView: View) {
            // The minus sign is added here from the numeric amount, so the given string is taken
            // to carry no sign of its own.
            val prefix = if (tradableAmount < 0) "-" else ""
            view.fundEditText.setText(prefix + tradableAmountString)
        }

        fun updateTabLayouts(view: View) {
            // Tab 0 shows the round assets layout. Any other tab shows the by-capital layout.
            val isCurrencySelected = view.tabLayout.selectedTabPosition == 0
            view.roundAssetsLayout.showOrHide(isCurrencySelected)
            view.byCapitalLayout.showOrHide(!isCurrencySelected)
        }

        fun startRefreshLoop(page: AddOrderPage, mIndex: Ref.IntRef, mTime: Ref.LongRef) {
            // No refresh is scheduled while auto-fill is off, for example while loadTotalPrice is
            // writing the quantity itself.
            if (page.autoFillEnabled) {
                synchronized(mIndex.element) {
                    // The deadline is set 700 ms ahead, but the check is posted at 750 ms. That
                    // way the deadline has already passed when the check runs. Every new call
                    // moves the deadline forward again.
                    mTime.element = DateUtils.currentMillis() + 700
                    // Each call increments the shared counter and keeps its own copy of the value.
                    // The delayed check gets both, so it can compare the copy against the counter
                    // as it stands later.
                    val index = ++mIndex.element

                    Handler().postDelayed({ checkRefreshTimer(mTime, mIndex, index, page) }, 750)
                }
            }
        }
    }
}
