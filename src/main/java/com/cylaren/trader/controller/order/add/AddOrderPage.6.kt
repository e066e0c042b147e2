package com.cylaren.trader.controller.order.add

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity2
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColor
import com.cylaren.trader.controller.helper.extension.postDelayed2
import com.cylaren.trader.controller.helper.extension.showCircleShowcase
import com.cylaren.trader.controller.helper.extension.translatePoint
import com.cylaren.trader.controller.helper.view.BlurringView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import app.media.NumberFormatter
import common.ResourceUtils
import common.StringCodec
import dm.a_2
import app.json.JsonSupport
import kotlinx.android.synthetic.main.activity_add_order.*
import kotlinx.android.synthetic.main.layout_change_order_item.view.*
import app.market.CommissionCoefficient
import model.Instrument
import app.order3.Order
import app.order3.OrderRequest
import app.data.instrument.InstrumentRepository
import user.UserRepository
import app.ui.AnalyticsLogger
import utils.DialogHelper
import app.ui.RepeatingTask
import app.ui.Tooltip
import widgets.ViewUtils

class AddOrderPage : BaseActivity2() {
    var isPendingList = false
    var accountType = 0
    var instrument: Instrument? = null

    var priceChangeType: Int = 0
    var quantityChangeType: Int = 0
    var changedOrders = ArrayList<Order>()
    var orders = ArrayList<OrderRequest>()

    var confirmOnExit = true
    var orderSide = 1
    var pendingOrderId = -1L
    var panelListener: PanelSlideListener? = null

    var commission = -1L
    var commission2: Long? = null
    var fetchedPrice: Long? = null
    var autoFillEnabled = true
    var math: CommissionCoefficient? = null
    var draftStore: RepeatingTask? = null
    var refreshTimer: RepeatingTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_order)
        val success = loadOrdersFromIntent()
        if (!success) {
            finish()
            return
        }
        AnalyticsLogger.logWithParam("page_opened", "source", "send_order")
        loadInstrument()
    }

    override fun onDestroy() {
        // Both repeating tasks are stopped before the activity is torn down so they do not fire
        // against destroyed views.
        draftStore?.cancel()
        refreshTimer?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first collapses the send panel, then closes the blurred detail view, and only then
        // leaves the page.
        if (sendLayout.visibility == View.VISIBLE) {
            collapseSendPanel(isPendingList)
        } else if (blurView.visibility == View.VISIBLE) {
            hideDetailLayouts()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored entirely, including the base class handling
        // below.
        if (resultCode != RESULT_OK) return

        val isin = data?.getStringExtra("isin")
        isin?.let {
            // An isin that is not found keeps the current instrument, but the submit state and
            // instrument view are still refreshed.
            InstrumentRepository.findByIsin(it)?.let { instrument = it }
            setSubmitEnabled()
            loadInstrument()
        }

        // Pricing is refreshed only for request codes 100 and 1003, after any returned instrument
        // has been applied.
        if (requestCode in arrayOf(100, 1003)) {
            refreshPricing()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun loadOrdersFromIntent(): Boolean {
        val calc = createFundCalculator()
        val account = calc.findSelectedAccount(getResources())
        accountType = account?.id ?: 0
        // Without extras there is nothing to open, so the page is closed by the caller through the
        // false result.
        intent.extras ?: return false

        // Any exception while decoding extras, including the !! lookups below, is caught and turns
        // into false, so onCreate finishes the page instead of crashing.
        return intent.extras?.let { bundle ->
            try {
                when {
                    bundle.containsKey("order") -> {
                        fillOrderFields(JsonSupport.fromJson(StringCodec.decode(bundle.getString("order")), Order::class.java))
                        getFirstPosition()?.let {
                            // orderSide and instrument come from the first position only; the
                            // remaining positions are assumed to share them.
                            orderSide = it.orderSide!!
                            instrument = InstrumentRepository.findById(it.instrumentId)!!
                        }
                        // A decoded order that yields no first position is treated as a failed
                        // load, even though fillOrderFields already ran.
                        getFirstPosition() ?: return false
                    }

                    bundle.containsKey("orders") -> {
                        val inputOrders = Gson()
                            .fromJson<ArrayList<Order>>(bundle.getString("orders"), object : TypeToken<ArrayList<Order>>() {}.type)
                        // A single-element list takes the same path as the "order" extra; only two
                        // or more orders go through setOrders. An empty list reaches setOrders and
                        // then fails on the missing first position.
                        if (inputOrders.size == 1) {
                            fillOrderFields(inputOrders[0])
                        } else {
                            setOrders(inputOrders)
                        }
                        getFirstPosition()?.let {
                            orderSide = it.orderSide!!
                            instrument = InstrumentRepository.findById(it.instrumentId)!!
                        }
                        getFirstPosition() ?: return false
                    }

                    bundle.containsKey("orderRequests") -> {
                        orders =
                                Gson().fromJson(
                                    bundle.getString("orderRequests"),
                                    object : TypeToken<ArrayList<OrderRequest>>() {}.type
                                )
                        // Pending requests never set orderSide or instrument here; isPendingList
                        // is later handed to collapseSendPanel.
                        isPendingList = true
                        updateOrderList(orders)
                    }

                    else -> {
                        // A missing "register_instrument" key reads as false from getBoolean; the
                        // catch also maps a wrongly typed value to false.
                        confirmOnExit = try {
                            bundle.getBoolean("register_instrument")
                        } catch (e: Exception) {
                            false
                        }
                        orderSide = bundle.getInt("orderSide")
                        // A missing or unknown isin throws, which the outer catch turns into a
                        // failed load.
                        instrument = InstrumentRepository.findByIsin(bundle.getString("instrument")!!)!!
                    }
                }
                true
            } catch (e: Exception) {
                false
            }
        } ?: false
    }

    fun showSendPanel(animate: Boolean = false) {
        sendLayout.visibility = View.VISIBLE
        // The circular reveal needs API 21; older devices skip it and expand the panel after a 500
        // ms delay instead.
        if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val anim =
                ViewAnimationUtils.createCircularReveal(
                    sendLayout,
                    (submitButton.right + submitButton.left) / 2,
                    ViewUtils.screenHeight() - submitButton.height,
                    0f,
                    ViewUtils.screenHeight().toFloat()
                )
            anim.duration = 300
            anim.start()
            // The listener is added after start(); this still works because onAnimationEnd fires
            // later, on a following frame.
            anim.addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        sendLayout.panelState = PanelState.EXPANDED
                        // An empty click listener makes the slider consume taps so they do not
                        // reach the views underneath.
                        sliderLayout.setOnClickListener { }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                }
            )
        } else {
            Handler().postDelayed({ expandSendPanel(this) }, 500)
        }
    }

    fun hideSendPanel(finishPage: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColor(this, R.color.colorPrimary)
        }
        // Clearing the callbacks first keeps a pending collapse from running onLockChanged while
        // the panel hides.
        setPanelCallbacks({}, {})
        if (finishPage) {
            finish()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This reverses the reveal from showSendPanel, shrinking from the screen height radius
            // back to 0 at the submit button's centre.
            val anim =
                ViewAnimationUtils.createCircularReveal(
                    sendLayout,
                    (submitButton.right + submitButton.left) / 2,
                    ViewUtils.screenHeight() - submitButton.height,
                    ViewUtils.screenHeight().toFloat(),
                    0f
                )
            anim.duration = 300
            anim.start()
            anim.addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        anim.removeListener(this)
                        sendLayout.visibility = View.GONE
                        // finishPage is always false in this branch, since the true case finishes
                        // right away above.
                        if (finishPage) finish()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                }
            )
        } else {
            sendLayout.visibility = View.GONE
        }
    }

    fun setPanelCallbacks(onExpand: () -> Unit, onClose: () -> Unit) {
        // The previous listener is removed first so repeated calls leave exactly one listener
        // registered.
        sendLayout.removePanelSlideListener(panelListener)
        panelListener =
            object : PanelSlideListener {
                override fun onPanelStateChanged(
                    panel: View?,
                    previousState: PanelState?,
                    newState: PanelState?
                ) {
                    if (newState == PanelState.EXPANDED) onExpand()
                    if (newState == PanelState.COLLAPSED) onClose()
                }

                override fun onPanelSlide(panel: View?, slideOffset: Float) {
                    // The hint fades with the slide offset, fully visible at 1 (expanded) and
                    // invisible at 0 (collapsed).
                    sendHintLayout.alpha = slideOffset
                }
            }
        sendLayout.addPanelSlideListener(panelListener)
    }

    fun collapseSendPanel(pendingList: Boolean) {
        // The close callback is registered before the state change so the collapse event is
        // caught.
        setPanelCallbacks({}, { onLockChanged(this, pendingList) })
        sendLayout.panelState = PanelState.COLLAPSED
    }

    fun setupChangeViews() {
        // A change type of 0 hides its input; the same index also selects the label from
        // change_types and change_types_title, so it must stay within those arrays.
        changePriceLayout.visibility = if (priceChangeType == 0) View.GONE else View.VISIBLE
        changeQuantityLayout.visibility = if (quantityChangeType == 0) View.GONE else View.VISIBLE
        resetCurrentOrder()

        changePriceTypeTextView.text = ResourceUtils.getItems(R.array.change_types)[priceChangeType]
        changePriceTypeTextView.setOnClickListener { onChangePriceTypeClick(this, it) }
        changeQuantityTypeTextView.text = ResourceUtils.getItems(R.array.change_types)[quantityChangeType]
        changeQuantityTypeTextView.setOnClickListener { onChangeQuantityTypeClick(this, it) }

        changePriceTitleTextView.text = ResourceUtils.getItems(R.array.change_types_title)[priceChangeType]
        changeQuantityTitleTextView.text = ResourceUtils.getItems(R.array.change_types_title)[quantityChangeType]

        NumberFormatter.bindNumberFormatting(changePriceEditText)
        ViewUtils.setOnEnterAction(changePriceEditText) { onAccountSummaryClick(this) }
        NumberFormatter.bindNumberFormatting(changeQuantityEditText)
        ViewUtils.setOnEnterAction(changeQuantityEditText) { onAccountSummaryRetry(this) }
    }

    fun setupCalendarAndValidity() {
        updateAccountAndValidity()
        calendarImageView.setOnClickListener { onPickedTextSelect(this, it) }
        validityTypeTextView.setOnClickListener { onValidityTypeClick(this, it) }
    }

    fun bindPriceView(view: TextView, price: Long) {
        DialogHelper.setChangeValueText(view, price, false)
        // The raw value is kept in the tag so the view can be read back without parsing the
        // formatted text.
        view.tag = price
        view.setOnClickListener { onChangePriceSelected(this, price, it) }
    }

    fun bindQuantityView(view: TextView, quantity: Long) {
        DialogHelper.setChangeValueText(view, quantity, true)
        view.tag = quantity
        view.setOnClickListener { onChangeQuantitySelected(this, quantity, it) }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showBlurView() {
        val view = findViewById<BlurringView>(R.id.blurView)
        view.setBlurredView(mainLayout)
        view.visibility = View.VISIBLE
        view.setOnTouchListener { touchedView, event -> onSubmitTouch(this, touchedView, event) }
    }

    fun refreshChangedOrders() {
        // The fetched price is reset before the submit button is updated, so the button does not
        // use a stale price.
        resetFetchedPrice()
        updateSubmitButton()
        changedOrdersLayout.removeAllViews()
        for (order in changedOrders) {
            val view = ViewUtils.inflate(this, R.layout.layout_change_order_item)
            DialogHelper.setLongText(view.previousPriceTextView, order.price)
            DialogHelper.setLongText(
                view.previousQuantityTextView,
                order.quantity - order.tradedQuantity
            )
            DialogHelper.setLongText(view.newPriceTextView, applyPriceChange(order.price))
            DialogHelper.setLongText(
                view.newQuantityTextView,
                applyQuantityChange(
                    order.quantity - order.tradedQuantity
                )
            )

            changedOrdersLayout.addView(view)
        }
    }

    fun restartDraftTimer() {
        draftStore?.cancel()
        // The old task is cancelled first so at most one draft task is running; onFundRefresh then
        // runs every 500 ms.
        draftStore = RepeatingTask({ onFundRefresh(this) }, 500)
        refreshViews()
    }

    fun showEquilibriumTooltip(price: Long) {
        if (!canUseFundCalc()) return

        val equilibriumPrice: Number? = calculateStepPrice(price)
        equilibriumPrice?.let {
            val price = "نقطه تعادلی: " + NumberFormatter.formatWithUnit(it.toLong().toString())

            val pp = priceEditText.parent.parent.parent as ViewGroup
            // The tooltip is anchored 50 px to the left of where the right-aligned price text
            // begins, at half the field height, then mapped into the coordinates of the third
            // ancestor.
            val width = priceEditText.paint.measureText(priceEditText.text.toString())
            val point = Point(
                (priceEditText.left + priceEditText.width - width - 50).toInt(),
                priceEditText.measuredHeight / 2
            )
            val updatedPoint = point.translatePoint(priceEditText.parent as View, pp)
            val layout = pp.findViewById<LinearLayout>(R.id.tooltipLayout)
            if (layout != null) {
                layout.findViewById<TextView>(R.id.tooltipTextView).text = price
                layout.visibility = View.VISIBLE
                updatedPoint?.let { target ->
                    // moves the existing tooltip next to the price once it is laid out
                    postDelayed2(100L) {
                        layout.x = (target.x - layout.width).toFloat()
                        layout.y = (target.y - layout.height / 2).toFloat()
                    }
                }
            } else {
                updatedPoint?.let {
                    Tooltip.show(it, parent = pp, direction = Tooltip.Direction.RIGHT, text = price, textSize = 13f)
                }
            }
        }
    }

    fun showShowcase() {
        val showcase = a_2()
        showcase.b(
            showCircleShowcase(
                calculateButton,
                R.string.showcase_add_order_calculator_description,
                "showcase_add_order_calculator_button"
            )
        )
        showcase.b(
            showCircleShowcase(
                moreButton,
                R.string.showcase_add_order_more_description,
                "showcase_add_order_more_button"
            )
        )
        showcase.d()
    }

    fun updateTradableButtons() {

        // Any non-zero account type disables the financial status buttons and greys them out.
        if (accountType != 0) {
            listOf(tradableButton, scrollableTradableButton).forEach {
                it.setOnClickListener { }
            }
            listOf(tradableButton, scrollableTradableButton).forEach {
                it.setBackgroundResource(R.drawable.shape_big_round_inactive)
            }
            tradableCloseButton.setBackgroundResource(R.drawable.shape_big_round_inactive)
        } else {
            listOf(tradableButton, scrollableTradableButton).forEach { layout ->
                layout.setOnClickListener { view -> onFinancialStatusClick(layout, this, view) }
            }
            listOf(tradableButton, scrollableTradableButton).forEach {
                it.setBackgroundResource(R.drawable.shape_big_round_natural)
            }
            tradableCloseButton.setBackgroundResource(R.drawable.shape_big_round_natural)

            UserRepository.currentUser()?.let { user ->
                if (orderSide == 1 &&
                                hasFieldsValid() &&
                                (pendingOrderId + commission > user.account.available)
                ) {
                    listOf(tradableButton, scrollableTradableButton).forEach {
                        it.setBackgroundResource(R.drawable.shape_big_round_negative)
                    }
                    tradableCloseButton.setBackgroundResource(R.drawable.shape_big_round_negative)
                } else if (canEditQuantity() &&
                                commission2 != null &&
                                fetchedPrice != null &&
                                (pendingOrderId + commission - (commission2!! + fetchedPrice!!) > user.account.available)
                ) {
                    listOf(tradableButton, scrollableTradableButton).forEach {
                        it.setBackgroundResource(R.drawable.shape_big_round_negative)
                    }
                    tradableCloseButton.setBackgroundResource(R.drawable.shape_big_round_negative)
                }
            }
        }
    }

}
