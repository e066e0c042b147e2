/*
 * Shows the order-entry screen for a new order, for edits to one or more existing orders, or for a
 * ready list of order requests, and sends them after the user confirms on a sliding panel.
 * onCreate reads the extras into changedOrders, orders and instrument, then loadInstrument fetches
 * the instrument and initOrderView wires the form for single or multi-order mode. Edits to the
 * price and quantity fields pass through scheduleTotalPriceUpdate and the companion's
 * loadTotalPrice, which calls placeOrder for the commission; currentRequestId makes sure only the
 * newest reply updates the views. pendingOrderId and commission hold the net order value and the
 * commission, with -1 for unknown, and feed the invoice views and the tradable-button colours.
 * showOrderList opens the send panel, and collapsing it hands the requests to
 * OrderRequestManager.sendFrom.
 */
package com.cylaren.trader.controller.order.add

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import activity.KeyboardAwareActivity
import app.account.repository.CustomerStatusRepository
import app.context.ViewIds
import app.data.instrument.InstrumentRepository
import app.data.repository.AssetRepository
import app.data.repository.CustomerRepository
import app.data.repository.ErrorLogger
import app.dto.Account
import app.dto.CommissionDto
import app.dto.CommissionListQuery
import app.dto.CommissionQuery
import app.dto.DraftOrderQuery
import app.dto.StockInfo
import app.dto.UserDto
import app.json.JsonSupport
import app.market.CommissionCoefficient
import app.market.MarketCommissionRepository
import app.media.DateUtils
import app.media.DialogHelper
import app.media.NumberFormatter
import app.order.CommissionRepository
import app.order.DraftOrderRepository
import app.order2.OrderRequestManager
import app.order2.PushManager
import app.order3.Order
import app.order3.OrderPart
import app.order3.OrderRequest
import app.settings.TradingSettings
import app.settings3.AppSettings
import app.trade.otp.CustomerStatusView
import app.ui.AnalyticsLogger
import app.ui.AnalyticsTracker
import app.ui.RepeatingTask
import app.ui.Tooltip
import app.ui.tooltip.PriceTooltipHelper
import co.belnetro.helper.ui.view.LightTextView
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.*
import com.cylaren.trader.controller.helper.view.BlurringView
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import com.cylaren.trader.controller.agreement.AgreementContentPage
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.search.SearchPage
import com.cylaren.trader.data.service.ListWrapped
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import common.StringCodec
import helper.UiHelper
import com.google.gson.reflect.TypeToken
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import java.util.ArrayList
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_add_order.*
import kotlinx.android.synthetic.main.layout_change_order_item.view.*
import kotlinx.android.synthetic.main.layout_simple_order_request_item.view.*
import kotlinx.android.synthetic.main.dialog_customer_financial_status.view.progressLayout
import kotlinx.android.synthetic.main.dialog_customer_financial_status.view.tableLayout
import kotlinx.android.synthetic.main.activity_add_order.view.totalPriceButton
import kotlinx.android.synthetic.main.activity_add_order.view.totalPriceTextView
import kotlinx.android.synthetic.main.activity_add_order.view.tradableCloseButton
import kotlinx.android.synthetic.main.dialog_fund_calculate.view.byCapitalLayout
import kotlinx.android.synthetic.main.dialog_fund_calculate.view.fundEditText
import kotlinx.android.synthetic.main.dialog_fund_calculate.view.quantityEditText
import kotlinx.android.synthetic.main.dialog_fund_calculate.view.roundAssetsLayout
import kotlinx.android.synthetic.main.dialog_fund_calculate.view.tabLayout
import kotlinx.android.synthetic.main.layout_bid_ask_item.view.askQuantityTextView
import kotlinx.android.synthetic.main.layout_bid_ask_item.view.bidQuantityTextView
import showcase.ShowcaseSequence
import user.UserRepository
import util.ViewUtils

class AddOrderPage : KeyboardAwareActivity() {

    /**
     * Instrument this page is subscribed to for push updates. rememberInstrument sets it and
     * discardDraft unsubscribes and clears it.
     */
    var lastInstrument: StockInfo? = null

    /**
     * Selects the rule in applyPriceChange: 0 keeps the base price, 1 replaces it with the change
     * field, 2 adds the field and 3 subtracts it, floored at zero. It also indexes the
     * change_types string arrays.
     */
    var priceChangeType = 0

    /**
     * Same scheme as priceChangeType, applied to quantities by applyQuantityChange.
     */
    var quantityChangeType = 0

    /**
     * Incremented by each scheduleTotalPriceUpdate call. loadTotalPrice drops any request, and any
     * reply, whose id is no longer this value.
     */
    var currentRequestId = 0

    /**
     * Buy and sell commission coefficients for the instrument, loaded in initOrderView. placeOrder
     * uses them for the local commission estimate and calculateStepPrice uses them for the tooltip
     * price.
     */
    var coefficients: CommissionCoefficient? = null

    /**
     * While false, startRefreshLoop ignores text changes, so fields written by code do not start
     * another total-price refresh.
     */
    var autoFillEnabled = true

    /**
     * When true, scheduleTotalPriceUpdate skips its input check and always posts a request, and
     * the submit listener skips the edit-validation message.
     */
    var busy = false
    /**
     * 1 is a buy and any other value is sent as a sell. applySideColor maps 1 and 2 to the
     * positive and negative colours.
     */
    var orderSide = 1
    /**
     * Holds the net order value, price times quantity summed over all parts, or -1 while it is
     * unknown. It is added to commission for every total shown.
     */
    var pendingOrderId = -1L
    /**
     * Last commission, which is negative for the local sell estimate. -1 marks it unknown, and the
     * total-price details stay closed while it is -1.
     */
    var commission = -1L

    /**
     * Validity type. Type 2 means a dated order whose date is in pickedText, and the other types
     * index the validity_type array at orderType - 1.
     */
    var orderType = 1
    /**
     * Id of the selected bank account, or 0 when none is selected. Any non-zero id turns the
     * tradable-amount buttons inactive and shows "--" for the amount.
     */
    var accountType = 0
    /**
     * Set from the extras or from fetchInstrument. It stays uninitialised for the orderRequests
     * extra until the fetch returns, so code that can run earlier checks isInitialized first.
     */
    lateinit var instrument: StockInfo
    /**
     * Requests received through the orderRequests extra. getOrderList returns this list directly
     * when useOrders is true.
     */
    var orders = ArrayList<OrderRequest>()
    /**
     * Selects the draft branch of initOrderView, which only lists the orders and their commission
     * layouts.
     */
    var draftMode = false
    /**
     * Validity date string, set by the date picker. It is read only when orderType is 2.
     */
    var pickedText: String? = null
    /**
     * When true, setInstrument subscribes to push updates and finish unsubscribes. The
     * register_instrument extra sets it for plain new orders.
     */
    var confirmOnExit: Boolean = true
    /**
     * Set together with isPendingList when a finished list of requests is passed in. It puts the
     * page in multi-entry mode.
     */
    var useOrders = false
    /**
     * Passed to collapseSendPanel, so closing the send panel finishes the page when the list came
     * from outside.
     */
    var isPendingList = false
    /**
     * Existing orders being edited. The first one is firstPosition, and more than one switches the
     * page to multi-entry mode.
     */
    var changedOrders = ArrayList<Order>()
    /**
     * The single listener currently registered on the send panel, kept so setPanelCallbacks can
     * remove it before adding the next one.
     */
    var panelListener: PanelSlideListener? = null
    /**
     * Together with fetchedPrice, this is subtracted from the new total in the second over-budget
     * check of updateTradableButtons.
     */
    var commission2: Long? = null
    var fetchedPrice: Long? = null
    /**
     * Refreshes the market views every 500 ms. Its timestamp also records the last bid/ask redraw
     * for updateBidAskTable.
     */
    var draftStore: RepeatingTask? = null
    /**
     * Refreshes the fill-with-amount button while the fund calculator dialog is open, and is
     * cancelled when the dialog closes.
     */
    var refreshTimer: RepeatingTask? = null
    /**
     * Set once by loadReferencePrice from defaultPrice.
     */
    var initialPrice: Long? = null
    /**
     * First previousDayPrice returned by loadReferencePrice; later fetches do not overwrite it.
     */
    var referencePrice: Long? = null
    var minQuantity: Int = 0
    var maxQuantity: Int = 0
    var selectedIndex: Int = 0
    var orderParts = ArrayList<OrderPart>()
    var pageMode: Int = 1
    var defaultPrice: Long = -1L
    var defaultQuantity: Long = -1L
    var isFirstLoad: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_order)
        // Parsing must come before loadInstrument because it sets instrument, changedOrders or
        // orders. A false result means the extras were missing or unusable, so the page closes
        // before any view is wired.
        val success = loadOrdersFromIntent()
        if (!success) {
            finish()
            return
        }
        AnalyticsLogger.logWithParam("page_opened", "source", "send_order")
        loadInstrument()
    }

    override fun onDestroy() {
        // Both repeating tasks call back into this activity's views, so they are cancelled before
        // the activity is torn down.
        draftStore?.cancel()
        refreshTimer?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back closes the innermost layer first: the send panel, then the blurred detail overlay,
        // and only then the page.
        if (sendLayout.visibility == View.VISIBLE) {
            collapseSendPanel(isPendingList)
        } else if (blurView.visibility == View.VISIBLE) {
            hideDetailLayouts()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful results are used, and they skip super as well.
        if (resultCode != RESULT_OK) return

        val isin = data?.getStringExtra("isin")
        isin?.let {
            // The instrument is replaced only when the ISIN is known locally. The form is reloaded
            // either way, with whichever instrument is current.
            InstrumentRepository.findByIsin(it)?.let { instrument = it }
            updateSubmitButton()
            loadInstrument()
        }

        // 100 is the request code used by onSearchClick. For these codes the last successful order
        // for the instrument is refilled into the form.
        if (requestCode in arrayOf(100, 1003)) {
            refreshPricing()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun loadOrdersFromIntent(): Boolean {
        // The selected account is read before the extras are checked, so accountType is set even
        // when the page is about to close.
        val settings = appSettings()
        val account = settings.findSelectedAccount(getResources())
        accountType = account?.id ?: 0
        intent.extras ?: return false

        // Four sources are checked in order: a single encoded order, a JSON list of orders, a JSON
        // list of order requests, and otherwise an ISIN with a side. Any exception, including a
        // failing !! lookup, makes the result false.
        return intent.extras?.let { bundle ->
            try {
                when {
                    bundle.containsKey("order") -> {
                        // The "order" string is passed through StringCodec.decode before JSON
                        // parsing, unlike the plain JSON of the other extras.
                        setOrder(JsonSupport.fromJson(StringCodec.decode(bundle.getString("order")), Order::class.java))
                        firstPosition?.let {
                            orderSide = it.orderSide!!
                            // Side and instrument come from the first order, and the instrument
                            // must already be known locally or !! throws and the page closes.
                            instrument = InstrumentRepository.findById(it.instrumentId)!!
                        }
                        firstPosition ?: return false
                    }

                    bundle.containsKey("orders") -> {
                        // A one-element list goes through setOrder so its price and quantity fill
                        // the fields. Longer lists go through setOrders, which empties the fields
                        // for the change rules.
                        val inputOrders = Gson()
                            .fromJson<ArrayList<Order>>(bundle.getString("orders"), object : TypeToken<ArrayList<Order>>() {}.type)
                        if (inputOrders.size == 1) {
                            setOrder(inputOrders[0])
                        } else {
                            setOrders(inputOrders)
                        }
                        firstPosition?.let {
                            orderSide = it.orderSide!!
                            instrument = InstrumentRepository.findById(it.instrumentId)!!
                        }
                        firstPosition ?: return false
                    }

                    // These requests are shown in the send panel right away. No instrument is set
                    // here, so loadInstrument later fetches the one from the first request.
                    bundle.containsKey("orderRequests") -> {
                        orders =
                                Gson().fromJson(
                                    bundle.getString("orderRequests"),
                                    object : TypeToken<ArrayList<OrderRequest>>() {}.type
                                )
                        isPendingList = true
                        useOrders = true
                        showOrderList(orders)
                    }

                    else -> {
                        // A missing key gives false from getBoolean, and the catch covers any
                        // other failure. Either way, exit skips the unsubscribe.
                        confirmOnExit = try {
                            bundle.getBoolean("register_instrument")
                        } catch (e: Exception) {
                            false
                        }
                        orderSide = bundle.getInt("orderSide")
                        // The instrument extra is an ISIN that must resolve locally, or the !!
                        // throws and the page closes.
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
        // The panel is made visible before the animation starts, because a circular reveal needs
        // an attached, visible view.
        sendLayout.visibility = View.VISIBLE
        if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Circular reveal centred horizontally on the submit button near the bottom of the
            // screen, growing from radius 0 to the screen height over 300 ms.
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
            anim.addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The panel is expanded only after the reveal ends, so it never slides
                        // while it is still being revealed.
                        sendLayout.panelState = PanelState.EXPANDED
                        // An empty listener makes the slider clickable, so taps on it are consumed
                        // there.
                        sliderLayout.setOnClickListener { }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                }
            )
        } else {
            // Without the reveal, the panel expands after 500 ms through expandSendPanel.
            Handler().postDelayed({ expandSendPanel() }, 500)
        }
    }

    fun hideSendPanel(finishPage: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Restores the normal status bar colour, which showOrderList replaced with the
            // connection-state colour.
            window.statusBarColor = getColorCompat(R.color.colorPrimary)
        }
        // Empty callbacks stop the collapse that follows from sending or hiding again.
        setPanelCallbacks({}, {})
        if (finishPage) {
            finish()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reverse of the reveal in showSendPanel, shrinking from the screen height to 0.
            // The panel becomes GONE only when the animation ends.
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
                        // The listener removes itself so later runs of this animator do not hide
                        // the panel again.
                        anim.removeListener(this)
                        sendLayout.visibility = View.GONE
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
        // Removing the old listener first keeps one expand/collapse pair active. Otherwise an
        // earlier send callback would still run on the next collapse.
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
                    // slideOffset goes from 0 when collapsed to 1 when expanded, so the hint fades
                    // in as the panel opens.
                    sendHintLayout.alpha = slideOffset
                }
            }
        sendLayout.addPanelSlideListener(panelListener)
    }

    fun collapseSendPanel(pendingList: Boolean) {
        // This replaces the send-on-collapse callback from showOrderList, so closing the panel
        // this way cancels without sending. For a pending list, hideSendPanel(true) then finishes
        // the page.
        setPanelCallbacks({}, { onLockChanged(pendingList) })
        sendLayout.panelState = PanelState.COLLAPSED
    }

    fun setupChangeViews() {
        // A change row is hidden while its type is 0, meaning no change.
        changePriceLayout.visibility = if (priceChangeType == 0) View.GONE else View.VISIBLE
        changeQuantityLayout.visibility = if (quantityChangeType == 0) View.GONE else View.VISIBLE
        // Clears both change values so a value typed for the old type is not applied under the new
        // one.
        resetCurrentOrder()

        // The same index that picks the rule in applyPriceChange also picks the label here, so the
        // array order must match 0 to 3.
        changePriceTypeTextView.text = resources.getStringArray(R.array.change_types)[priceChangeType]
        changePriceTypeTextView.setOnClickListener { onChangePriceTypeClick(this, it) }
        changeQuantityTypeTextView.text = resources.getStringArray(R.array.change_types)[quantityChangeType]
        changeQuantityTypeTextView.setOnClickListener { onChangeQuantityTypeClick(this, it) }

        changePriceTitleTextView.text = resources.getStringArray(R.array.change_types_title)[priceChangeType]
        changeQuantityTitleTextView.text = resources.getStringArray(R.array.change_types_title)[quantityChangeType]

        NumberFormatter.bindNumberFormatting(changePriceEditText)
        // Pressing enter in either change field rebuilds the before/after rows through
        // refreshChangedOrders.
        ViewUtils.setOnEnterAction(changePriceEditText) { onAccountSummaryClick() }
        NumberFormatter.bindNumberFormatting(changeQuantityEditText)
        ViewUtils.setOnEnterAction(changeQuantityEditText) { onAccountSummaryRetry() }
    }

    fun setupCalendarAndValidity() {
        updateAccountAndValidity()
        calendarImageView.setOnClickListener { onPickedTextSelect(it) }
        validityTypeTextView.setOnClickListener { onValidityTypeClick(this, it) }
    }

    fun bindPriceView(view: TextView, price: Long) {
        // The raw value goes into the view's tag, and the tap handlers read it back from there
        // instead of parsing the formatted text.
        DialogHelper.setLongText(view, price, false)
        view.tag = price
        view.setOnClickListener { onChangePriceSelected(this, price, it) }
    }

    fun bindQuantityView(view: TextView, quantity: Long) {
        // onRowQuantityLongClick later casts this tag to Long, so only Long values may be stored
        // here.
        DialogHelper.setLongText(view, quantity, false)
        view.tag = quantity
        view.setOnClickListener { onChangeQuantitySelected(this, quantity, it) }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showBlurView() {
        val view = findViewById<BlurringView>(R.id.blurView)
        // Blurs mainLayout underneath the overlay.
        view.setBlurredView(mainLayout)
        view.visibility = View.VISIBLE
        // Any touch on the overlay closes every detail layout and is consumed, so nothing behind
        // it receives the touch.
        view.setOnTouchListener { touchedView, event -> onSubmitTouch(touchedView, event) }
    }

    fun refreshChangedOrders() {
        // Every change to the rules also refreshes the total price and the submit button state.
        scheduleTotalPriceUpdate(null, false)
        updateSubmitButton()
        changedOrdersLayout.removeAllViews()
        // One row per changed order, showing the old and new price and quantity. The quantity rule
        // acts on what is still open: quantity 1000 with 400 traded gives 600, and with rule 2 and
        // a change value of 100 the new quantity is 700.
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
        // Cancelling before replacing keeps one refresh task alive, since initOrderView calls this
        // on every re-initialisation.
        draftStore?.cancel()
        draftStore = RepeatingTask({ onFundRefresh() }, 500)
        refreshViews()
    }

    fun showEquilibriumTooltip(price: Long) {
        // Shown only for orderType 1 and when the sound setting is on, as canUseFundCalc decides.
        if (!canUseFundCalc()) return

        // Null when a coefficient is missing or the scaled price rounds to 0, and then no tooltip
        // is shown.
        val equilibriumPrice: Number? = price.calculateStepPrice()
        equilibriumPrice?.let {
            // The text is a fixed label followed by the formatted price with its unit.
            val price = "نقطه تعادلی: " + NumberFormatter.formatWithUnit(it.toLong().toString())

            val pp = priceEditText.parent.parent.parent as ViewGroup
            val width = priceEditText.paint.measureText(priceEditText.text.toString())
            // Aims near the right end of the typed text: x is the field's right edge minus the
            // text width minus 50 px, and y is half the field height. The point is then translated
            // into the container three levels up.
            val point = Point(
                (priceEditText.left + priceEditText.width - width - 50).toInt(),
                priceEditText.measuredHeight / 2
            )
            val updatedPoint = point.translatePoint(priceEditText.parent as View, pp)
            val layout = pp.findViewById<LinearLayout>(R.id.tooltipLayout)
            // An existing tooltip layout is reused and repositioned. Otherwise a new tooltip with
            // a right-hand arrow is created in the same container.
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
                    Tooltip.createTooltip(it, containerView = pp, arrowPosition = Tooltip.ArrowPosition.RIGHT, text = price, textSize = 13f)
                }
            }
        }
    }

    fun showShowcase() {
        val showcase = ShowcaseSequence()
        showcase.addItem(
            showCircleShowcase(
                calculateButton,
                R.string.showcase_add_order_calculator_description,
                "showcase_add_order_calculator_button"
            )
        )
        showcase.addItem(
            showCircleShowcase(
                moreButton,
                R.string.showcase_add_order_more_description,
                "showcase_add_order_more_button"
            )
        )
        showcase.start()
    }

    fun updateTradableButtons() {

        if (accountType != 0) {
            // With a non-zero account, both buttons lose their click action and all three buttons
            // turn inactive.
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

            UserRepository.currentUser?.let { user ->
                if (orderSide == 1 &&
                                hasFieldsValid() &&
                                (pendingOrderId + commission > user.account.availableAmount)
                ) {
                    listOf(tradableButton, scrollableTradableButton).forEach {
                        it.setBackgroundResource(R.drawable.shape_big_round_negative)
                    }
                    tradableCloseButton.setBackgroundResource(R.drawable.shape_big_round_negative)
                } else if (canEditQuantity() &&
                                commission2 != null &&
                                fetchedPrice != null &&
                                (pendingOrderId + commission - (commission2!! + fetchedPrice!!) > user.account.availableAmount)
                ) {
                    listOf(tradableButton, scrollableTradableButton).forEach {
                        it.setBackgroundResource(R.drawable.shape_big_round_negative)
                    }
                    tradableCloseButton.setBackgroundResource(R.drawable.shape_big_round_negative)
                }
            }
        }
    }

    // Submit handler of the order calculator dialog
    private fun onCalculatorSubmit(view: View, dialog: Dialog) {
        // Both submit buttons stay disabled from here until placeOrder's completion hook enables
        // them again.
        listOf<View>(
            findViewById<TextView>(ViewIds.submitButton),
            findViewById<ImageView>(ViewIds.addOrderButton)
        ).forEach { it.isEnabled = false }

        if (findViewById<EditText>(ViewIds.priceEditText).text.toString().isEmpty()) {
            showMessageRes(com.cylaren.asatrader.R.string.price_empty_error)
        } else if (view.findViewById<EditText>(ViewIds.fundEditText).text.toString().isEmpty()) {
            showMessageRes(com.cylaren.asatrader.R.string.fund_empty_error)
        } else {
            AnalyticsLogger.logSimple("order_calculator_submit")
            // The fund amount goes in as the changedId, so the reply gives the quantity the fund
            // can buy, and loadTotalPrice writes that quantity into the form. true forces the
            // request and turns on its error toast.
            scheduleTotalPriceUpdate(
                NumberFormatter.parseNumber(
                    view.findViewById<EditText>(ViewIds.fundEditText).text.toString()
                ), true
            )
            ViewUtils.hideKeyboard(this, view.findViewById(ViewIds.fundEditText))
            dialog.dismiss()
        }
    }

    fun updateOrderLayout() {
        // The more button and the single-order layout are for single orders, and the multi-order
        // layouts replace them otherwise.
        findViewById<ImageView>(ViewIds.moreButton).setVisibilityState(!hasMultipleEntries())

        findViewById<LinearLayout>(ViewIds.multiOrderLayout).setVisibilityState(hasMultipleEntries())
        findViewById<LinearLayout>(ViewIds.ordersInfoLayout).setVisibilityState(hasMultipleEntries())
        findViewById<LinearLayout>(ViewIds.singleOrderLayout).setVisibilityState(!hasMultipleEntries())

        findViewById<AppCompatButton>(ViewIds.gotoAgreementPageButton).apply {
            // The agreement button is shown only for instruments that have an agreement id.
            setVisibilityState(instrument.agrementId != null)
            setOnClickListener {
                openAgreement()
            }
        }

        findViewById<LinearLayout>(ViewIds.instrumentInfoLayout).show()

        setupTabLayout()
        setupScrollListener()
    }

    fun setupScrollListener() {
        // Sets the initial button row at once, then re-evaluates after every scroll with the 50 ms
        // delay.
        updateTradableButtons(false)
        findViewById<ScrollView>(ViewIds.mainScroll).viewTreeObserver.addOnScrollChangedListener {
            updateTradableButtons(true)
        }
    }

    fun setupTabLayout() {
        // Switching tabs changes which part of container is visible through updateTabLayouts.
        ViewUtils.onTabSelected(findViewById<TabLayout>(ViewIds.tabLayout)) {
            updateTabLayouts(container)
        }
        findViewById<LinearLayout>(ViewIds.ordersInfoLayout).visibility =
            if (hasMultipleEntries()) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(ViewIds.instrumentInfoLayout).visibility =
            if (hasMultipleEntries()) View.GONE else View.VISIBLE
    }

    fun updateOrderPrice(
        orders: ArrayList<OrderRequest>? = null, isShowCommision: Boolean = true
    ) {
        // A passed-in list skips validation. Otherwise invalid form input stops here without
        // saving anything.
        if (orders == null && !validateInput()) return
        // The last successful order is stored only when the built order's requestType is 0.
        if (buildOrder().requestType == 0) {
            when {
                orders != null -> {
                    if (orders.isNotEmpty()) {
                        if (!orders[0].isDraft) {
                            val orderItem = Order().apply {
                                1
                            }
                            // For a list of sent requests, the saved order has the last request's
                            // price and the sum of all quantities. Drafts are not saved.
                            orders.forEach {
                                orderItem.price = it.price
                                orderItem.quantity += it.quantity
                            }
                            getStyleHelper().saveLastSuccessOrder(instrument, orderItem)
                        }
                    }
                }

                hasMultipleEntries() -> {
                    createOrderItems().firstOrNull()?.findByDecisionId()?.let {
                        getStyleHelper().saveLastSuccessOrder(instrument, it)
                    }
                }

                else -> {
                    // For a single order, the form as built by buildOrder is stored.
                    getStyleHelper().saveLastSuccessOrder(instrument, buildOrder())
                }
            }
        }
        // The orders are saved even when nothing was stored as the last successful order.
        OrderRequestManager.saveOrders(getOrderList())
        if (!draftMode && isShowCommision) updateSubmitButton()
    }

    fun initOrderView() {
        // Draft mode only lists the orders and shows their commission, with no editing.
        if (draftMode) {
            setupCommissionLayouts()
            showOrderList(orders)
            scheduleTotalPriceUpdate(null, false)
        } else {
            setActionBarTitle("${instrument.name} (${instrument.stateTitle})")
            setupSearchButton()
            // Every re-initialisation restarts the 500 ms refresh task and redraws the market
            // views.
            restartDraftTimer()
            updateOrderLayout()
            setTotalPriceClickListeners()
            initButtons()
            updateSubmitButton()
            showShowcase()
            // The coefficients must be in place before the first total-price request, which
            // placeOrder serves locally when it can.
            coefficients = MarketCommissionRepository.findCoefficient(instrument)
            if (canEditQuantity()) loadReferencePrice()

            // Multi-entry mode shows change rules instead of price and quantity fields.
            if (hasMultipleEntries()) {
                setupChangeViews()
                refreshChangedOrders()
                scheduleTotalPriceUpdate(null, false)
            } else {
                initPage()
                bindShowButtons()
                setupPriceButtons()
                setupMoreButton()
                setupTotalPriceWatcher()
            }
            findViewById<ConnectionLayout>(ViewIds.connectionLayout)
                .setOnReloadRequestListener { hasErrors ->
                    if (created) {
                        rememberInstrument(instrument, true)
                        if (hasErrors) fetchInstrument(true, instrument.isin)
                    }
                }

            findViewById<EditText>(ViewIds.priceEditText).requestFocus()
        }
    }

    fun discardDraft() {
        // Unsubscribes from push updates for the current instrument and forgets it.
        lastInstrument?.let {
            PushManager.unsubscribeInstrument("addOrderPage", it)
            lastInstrument = null
        }
    }

    fun checkSaveOrder() {
        if (!validateInput()) return
        // A draft must fit in one order. validateInput accepts up to scaledMaximumOrderQuantity,
        // but saving also requires at most maximumOrderQuantity.
        if (quantity > instrument.maximumOrderQuantity) {
            showMessage(getString(com.cylaren.asatrader.R.string.save_order_error))
        } else {
            submitOrder()
        }
    }

    fun loadInstrument() {
        // With no instrument yet (the orderRequests case), it is fetched by the first request's
        // ISIN and initOrderView runs when it arrives.
        if (::instrument.isInitialized.not()) {
            if (getOrderList().isEmpty().not()) {
                fetchInstrument(false, getOrderList()[0].instrument.isin)
            }
        } else if (instrument.maximumOrderQuantity == 0L) {
            fetchInstrument(false, instrument.isin)
        } else {
            // Otherwise the form is built from local data at once and rebuilt when the silent
            // background fetch returns, because setInstrument with false runs initOrderView again.
            initOrderView()
            fetchInstrument(false, instrument.isin, true)
        }
    }

    fun handleLoadFailure(hasErrors: Boolean) {
        // Only the visible first load closes the page. Failures of the reload path are ignored
        // here.
        if (hasErrors.not()) {
            showMessageRes(com.cylaren.asatrader.R.string.please_try_again)
            finish()
        }
    }

    fun submitOrder() {
        // Values are read from the fields at the time of saving, without validation.
        // checkSaveOrder validates first.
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
            validityType = orderType,
            validityDate = if (orderType == 2) pickedText else null,
            bankAccountId = accountType,
            instrumentId = instrument.instrumentId,
            orderSide = if (orderSide == 1) "Buy" else "Sell"
        )

        // Saves the order as a server draft, not a live order. On success the button state is
        // refreshed and the save is logged.
        DraftOrderRepository()
            .addDraft(query)
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("ordersFragment"))
            .onSuccess {
                updateSubmitButton()
                showMessageRes(com.cylaren.asatrader.R.string.draft_added_message)
                AnalyticsLogger.logOrder(
                    "order_draft_save", buildOrderItem(), instrument
                )
            }
    }

    fun setInstrument(
        isCalled: Boolean,
        item: StockInfo
    ) {
        instrument = item
        // New orders subscribe to push updates for the loaded instrument.
        if (confirmOnExit) rememberInstrument(instrument, false)
        // The reload path passes true to keep the current form. Every other fetch rebuilds the
        // view.
        if (!isCalled) initOrderView()
    }

    fun placeOrder(
        type: Long? = null,
        isSubmit: Boolean = true,
        onResult: (commissionList: CommissionDto) -> Unit,
        onFinished: () -> Unit,
    ) {
        // Single, non-draft orders are priced from the form. Multi-entry and draft orders are
        // priced from getOrderList.
        if (!hasMultipleEntries() && !draftMode) {
            // Type 1 securities are priced locally when no fund amount (type) is given.
            if (instrument.securityTypeId == 1 && type == null) {
                // Gross is quantity times price, scaled up by the buy coefficient or down by the
                // sell coefficient. For example, 100 at 10,000 is 1,000,000, so a buy coefficient
                // of 0.004 gives 1,004,000 and a sell coefficient of 0.005 gives 995,000.
                val fee =
                    ((quantity * price).toDouble() * if (orderSide == 1) 1 + (coefficients?.buy ?: 0.0) else 1 - (coefficients?.sell ?: 0.0)).toLong()
                // No request is made on this path, so the buttons are enabled again here.
                listOf<View>(
                    findViewById<TextView>(ViewIds.submitButton),
                    findViewById<ImageView>(ViewIds.addOrderButton)
                ).forEach { it.isEnabled = true }
                // Commission is the difference from gross: +4,000 for the buy example and -5,000
                // for the sell example. The net value set next is back to 1,000,000.
                val commission = fee - quantity * price
                pendingOrderId = fee - commission
                onResult.invoke(CommissionDto(commission, quantity))
            } else {
                pendingOrderId = quantity * price

                var maximumOrderQuantity = instrument.maximumOrderQuantity
                // Sells are never split, so a sell always goes as one commission request.
                if (orderSide == 2) maximumOrderQuantity = Long.MAX_VALUE
                val commissionQuery = CommissionQuery(
                    instrument.isin,
                    if (orderSide == 1) "buy" else "sell",
                    price,
                    quantity,
                    type
                )

                // One request is made when a fund amount is given or when the quantity fits in one
                // order (maximum below 1 or at least the quantity). Otherwise the quantity is
                // split into parts.
                val commissionCall = if (type != null ||
                    maximumOrderQuantity !in 1 until quantity
                ) {
                    CommissionRepository().getCommission(commissionQuery)
                } else {
                    val isins = ArrayList<String>()
                    val prices = ArrayList<Long>()
                    val quantities = ArrayList<Long>()

                    // split the quantity into orders no larger than the maximum order quantity
                    var orderSize = quantity
                    // For example, 250,000 with a maximum of 100,000 gives three parts: 100,000,
                    // 100,000 and 50,000, all at the same price.
                    while (orderSize > 0) {
                        val currentOrderSize = minOf(orderSize, instrument.maximumOrderQuantity)
                        orderSize -= currentOrderSize
                        isins.add(instrument.isin)
                        prices.add(price)
                        quantities.add(currentOrderSize)
                    }

                    CommissionRepository().commissionList(
                        ListWrapped(prices.mapIndexed { index, price ->
                            CommissionListQuery(
                                isins[index],
                                if (orderSide == 1) "buy" else "sell",
                                price,
                                quantities[index],
                                1
                            )
                        })
                    )
                }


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
            // The net value is the sum of price times quantity over every request in the list.
            pendingOrderId = 0L
            val prices = ArrayList<Long>()
            val isins = ArrayList<String>()
            val quantities = ArrayList<Long>()
            getOrderList().forEach {
                prices.add(it.price)
                quantities.add(it.quantity)
                isins.add(it.instrument.isin)
                pendingOrderId += it.price * it.quantity
            }

            val commissionCall = CommissionRepository().commissionList(
                ListWrapped(prices.mapIndexed { index, price ->
                    CommissionListQuery(
                        isins[index],
                        if (orderSide == 1) "buy" else "sell",
                        price,
                        quantities[index],
                        1
                    )
                })
            )
                .runOn(lifecycleScope, this)
                .addHandler(ErrorLogger("addOrderPage"))
            // The error toast appears only when this call was forced, as from the calculator or
            // the retry button. Background refreshes stay silent.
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
        instrument.fixedPriceTick.toLong() != 0L && price % instrument.fixedPriceTick.toLong() == 0L

    fun initPage() {
        // Price wiring runs first, because the quantity setup and disclosed quantity setup read
        // the fields it configures.
        setupPriceField()
        setupQuantityField()
        setupQuantityFields()
    }

    
    /**
     * False only before the instrument is loaded when no order is being edited. updateSubmitButton
     * then labels the button "edit".
     */
    private fun hasFieldsValid() = ::instrument.isInitialized || firstPosition != null

    /**
     * A passed-in request list, or more than one changed order, puts the page in multi-entry mode.
     */
    private fun hasMultipleEntries() = useOrders || changedOrders.size > 1

    fun validateInput(showErrors: Boolean = true): Boolean {
        // Multi-entry input needs at least one change rule, and a manual rule needs a value.
        // Single input is checked against the instrument limits.
        val isSelected = hasMultipleEntries()
        if (isSelected) {
            if (priceChangeType == 0 && quantityChangeType == 0) {
                if (showErrors) {
                    showMessageRes(R.string.please_select_change_type)
                }
                return false
            }
            if (priceChangeType == 1 &&
                    changePriceEditText.text.isEmpty()) {
                if (showErrors) {
                    showMessageRes(R.string.please_fill_price_change_value)
                }
                return false
            }

            if (quantityChangeType == 1 &&
                    changeQuantityEditText.text.isEmpty()) {
                if (showErrors) {
                    showMessageRes(R.string.please_fill_quantity_change_value)
                }
                return false
            }
        } else {
            // Price must be within the day's thresholds, both inclusive, and on the price tick.
            if (price < instrument.lowerPriceThreshold || price > instrument.upperPriceThreshold || !isLotSizeValid()) {
                if (showErrors) {
                    showMessageRes(R.string.order_price_error)
                }
                return false
            }
            // Quantity may reach scaledMaximumOrderQuantity, which can be more than one order's
            // maximum. placeOrder splits such quantities.
            if (quantity < 1 || quantity > instrument.scaledMaximumOrderQuantity) {
                if (showErrors) {
                    showMessageRes(R.string.order_quantity_error)
                }
                return false
            }

            val disclosedQuantity = this.disclosedQuantity
            // The disclosed quantity may equal the total quantity but not exceed it.
            if (disclosedQuantity > quantity) {
                if (showErrors) {
                    showMessageRes(R.string.order_disclosed_quantity_error)
                }
                return false
            }

        }
        return true
    }

    fun setupAccountPicker() {
        val userInfo = UserRepository.currentUser ?: return
        updateAccountAndValidity()
        val accountList = userInfo.getAccountList(resources)
        val bankAccountNames = accountList.map { it.accountTitle }
        // The account picker is offered only for buys, when there is more than one account and the
        // form has an instrument or an order.
        if (hasFieldsValid() && orderSide == 1 && accountList.size > 1) {
            accountTextView.setOnClickListener { view -> onBankAccountsChanged(bankAccountNames, accountList, view) }
        } else {
            accountTextView.setOnClickListener(null)
        }
    }

    fun logDataClick(view: View){
        // Maps a tapped market value to its analytics label. Views with no label are not logged.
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

    fun setupQuantityFields() {
        val baseData = CustomerRepository.getBaseData()
        // The disclosed field is editable only when the customer's base data allows it, and it is
        // disabled when that data is missing.
        disclosedQuantityEditText.isEnabled = baseData?.isDisclosedQuantityEnable ?: false
        var disclosedQuantityLimit = -1L
        NumberFormatter.bindNumberFormatting(disclosedQuantityEditText)
        // While the user edits quantity, the disclosed hint shows one tenth of it, so 1,234 gives
        // a hint of 123. The hint is skipped while the disclosed field has focus.
        ViewUtils.onTextChanged(quantityEditText) {
            if (!disclosedQuantityEditText.isFocused && quantityEditText.text.isNotEmpty()) {
                val value = quantity / 10
                if (disclosedQuantityLimit != value) {
                    disclosedQuantityLimit = value
                    disclosedQuantityEditText.hint = value.toInt().toString()
                }
            }
        }
        disclosedQuantityEditText.setOnFocusChangeListener { view, hasFocus -> onPriceFocusChange(view, hasFocus)}
        disclosedQuantityEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && disclosedQuantityLimit == -1L) {
                // Focus leaving the disclosed field before any quantity was typed sets the limit
                // from the current quantity.
                disclosedQuantityLimit = quantity / 10
            }
        }
        // Warns when the disclosed value falls outside the range from the tenth of the quantity up
        // to the quantity itself.
        disclosedQuantityEditText.setInputLimitWarning({ disclosedQuantityLimit }, { NumberFormatter.parseNumber(quantityEditText.text.toString()) })
    }

    fun setOrder(order: Order) {
        // A single order replaces any earlier ones, so the page is in single-entry mode.
        changedOrders.clear()
        changedOrders.add(order)
        // Negative prices and quantities leave their fields untouched, and a disclosed quantity of
        // zero leaves that field empty.
        if (order.price >= 0L) {
            ViewUtils.setInputText(priceEditText, order.price.toString())
        }
        if (order.quantity >= 0L) {
            // The field shows what is still open, the quantity minus what has traded.
            ViewUtils.setInputText(quantityEditText, (order.quantity - order.tradedQuantity).toString())
        }
        if (order.disclosedQuantity > 0L) {
            ViewUtils.setInputText(disclosedQuantityEditText, order.disclosedQuantity.toString())
        }
        // Account and validity come from the order rather than from the settings.
        accountType = order.bankAccountId
        orderType = order.validityType
        pickedText = order.validityDate
    }

    @JvmName("setOrderList")
    fun setOrders(orderList: ArrayList<Order>) {
        // Several orders are edited through change rules, so the single-order fields are emptied.
        // Validity and account go back to their defaults.
        changedOrders.clear()
        orderList.forEach { changedOrders.add(it) }
        orderType = 1
        pickedText = null
        val settings = appSettings()
        val account = settings.findSelectedAccount(resources)
        accountType = account?.id ?: 0
        ViewUtils.setInputText(priceEditText, "")
        ViewUtils.setInputText(quantityEditText, "")
        ViewUtils.setInputText(disclosedQuantityEditText, "")
    }

    fun setupPriceField() {
        priceEditText.isEnabled = true
        // Every price edit refreshes the account and validity text, the button rows and the total
        // price.
        ViewUtils.onTextChanged(priceEditText) { input ->
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.price = applyPriceChange(c.price)
                }
            }
            updateAccountAndValidity()
            updateTradableButtons(input.isEmpty())
            scheduleTotalPriceUpdate(null, false)
        }

        priceEditText.setOnFocusChangeListener { view, i -> onPriceFocusChange(view, i) }
        accountTypeTextView.setOnClickListener { view -> onAccountSelect(listOf(getString(R.string.enter_custom_account),
                getString(R.string.in_position)), view) }
        validityMethodTextView.setOnClickListener { onValidityTypeClick(this, it) }

        changePriceEditText.isEnabled = true
        // Editing a change value rebuilds the whole view, then asks for a new total.
        ViewUtils.onTextChanged(changePriceEditText) {
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.price = applyPriceChange(c.price)
                }
            }
            initOrderView()
            scheduleTotalPriceUpdate(null, false)
        }

        changeQuantityEditText.isEnabled = true
        ViewUtils.onTextChanged(changeQuantityEditText) {
            if(hasMultipleEntries()) {
                for (c in orders) {
                    // The change acts on the remaining quantity.
                    c.quantity = applyQuantityChange(c.remainingQuantity)
                }
            }
            initOrderView()
            scheduleTotalPriceUpdate(null, false)
        }



        // Quantity edits get the same refresh as price edits.
        ViewUtils.onTextChanged(quantityEditText) { input ->
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.quantity = applyQuantityChange(c.remainingQuantity)
                }
            }
            updateAccountAndValidity()
            updateTradableButtons(input.isEmpty())
            scheduleTotalPriceUpdate(null, false)
        }

        // No change hides the value field, manual uses rule 1 and shows it, and the other price
        // options use rule 2 with the field hidden.
        changePriceRadioGroup.setOnCheckedChangeListener { radioGroup2, button ->

            when(radioGroup2.checkedRadioButtonId) {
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
            scheduleTotalPriceUpdate(null, false)
        }
        // Only the maximum option uses rule 1 with the value field. Every other quantity option
        // means no change.
        changeQuantityRadioGroup.setOnCheckedChangeListener { radioGroup2, button ->

            when(radioGroup2.checkedRadioButtonId) {
                R.id.changeQuantityNoChangeRadioButton -> { quantityChangeType = 0; changeQuantityEditText.hide() }
                R.id.changeQuantityMaximumRadioButton -> { quantityChangeType = 1; changeQuantityEditText.show() }
                R.id.changeQuantity100RadioButton -> { quantityChangeType = 0; changeQuantityEditText.hide() }
                R.id.changeQuantity75RadioButton -> { quantityChangeType = 0; changeQuantityEditText.hide() }
                R.id.changeQuantity50RadioButton -> { quantityChangeType = 0; changeQuantityEditText.hide() }
            }
            if(hasMultipleEntries()) {
                for (c in orders) {
                    c.quantity = applyQuantityChange(c.remainingQuantity)
                }
            }
            initOrderView()
            scheduleTotalPriceUpdate(null, false)
        }

        nextButton.setOnClickListener { onNextClick(it) }
        NumberFormatter.bindNumberFormatting(findViewById<EditText>(ViewIds.priceEditText))
        // The warning range is the instrument's lower and upper thresholds. A valid price shows
        // the equilibrium tooltip when allowed, and otherwise the text turns negative and the
        // tooltip is removed.
        findViewById<EditText>(ViewIds.priceEditText).setInputLimitWarning(
            { instrument.lowerPriceThreshold }, { instrument.upperPriceThreshold }
        ) { valid ->
            scheduleTotalPriceUpdate(null, false)
            if (canUseFundCalc() && valid) {
                findViewById<EditText>(ViewIds.priceEditText).requestFocus()
                showEquilibriumTooltip(price)
            } else {
                findViewById<EditText>(ViewIds.priceEditText).setTextColor(
                    getColorCompat(R.color.negativeColor))
                removeTooltip()
            }
        }
        // Gaining focus shows the equilibrium tooltip for the current price.
        findViewById<EditText>(ViewIds.priceEditText).setOnFocusChangeListener {
            view, value -> onPriceFocus(view, value) }
    }

    private fun onNextClick(view: View) {
        // Shows errors and opens the send panel only for valid input, logging the order first.
        if (validateInput(true)) {
            AnalyticsLogger.logOrder("order_next", buildOrderItem(), instrument)
            showOrderList()
        }
    }

    fun setupPriceButtons() {
        priceIncreaseButton.setOnClickListener { view ->
            anim(view, this)
            val input = priceEditText.text.parseEditableLong()
            val step = instrument.stepPrice
            // An empty or zero field starts from the instrument's previous price.
            val price =  if (input < 1) {
                instrument.validPreviousPrice
            } else input
            var result = price + step
            // A step past the upper threshold keeps the current field price. With step 10 and an
            // upper threshold of 10,500, 10,495 stays 10,495.
            if (result > instrument.upperPriceThreshold) {
                result = this.price
            }
            ViewUtils.setInputText(priceEditText, result.toString())
        }
        priceDecreaseButton.setOnClickListener { view ->
            anim(view, this)
            val input = priceEditText.text.parseEditableLong()
            val step = instrument.stepPrice
            val price =  if (input < 1) {
                instrument.validPreviousPrice
            } else input
            var result = price - step
            // Going below the lower threshold likewise keeps the current field price.
            if (result < instrument.lowerPriceThreshold) {
                result = this.price
            }
            ViewUtils.setInputText(priceEditText, result.toString())
        }


        quantityIncrementButton.setOnClickListener(::increaseQuantity)
        quantityDecrementButton.setOnClickListener(::decreaseQuantity)
        calculateButton.setOnClickListener { showFundCalculateDialog() }
    }

    fun updateTradableButtons(delayed: Boolean) {
        if (delayed) {
            // The 50 ms delay lets scrolling and layout settle before the heights are read.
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
        // Drops every edited order, so the form becomes a blank new order on the selected account.
        changedOrders.clear()
        val settings = appSettings()
        val account = settings.findSelectedAccount(resources)
        accountType = account?.id ?: 0
        if (fullReset) {
            // autoFillEnabled is cleared while the fields are emptied so their text listeners can
            // see the reset, then set again afterwards.
            autoFillEnabled = false
        }

        // Values go back to their defaults, with the total marked unknown, before initOrderView
        // rebuilds the page.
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
            autoFillEnabled = true
        }
        initOrderView()
    }


    fun hasOrderChanged(): Boolean {
        // Needs at least one changed order, since index 0 of an empty list throws. Any difference
        // in price, remaining quantity, validity, date or account counts as a change.
        val order = changedOrders[0]
        return order.price != priceEditText.text.parseEditableLong() ||
                order.quantity - order.tradedQuantity != quantity ||
                order.validityType != orderType ||
                order.validityDate != pickedText ||
                accountType != order.bankAccountId
    }

    fun createOrderItems(): ArrayList<OrderRequest> {
        val requests = arrayListOf<OrderRequest>()
        // Each changed order becomes an edit request. The quantity rule applies to the request's
        // quantity minus the traded amount, and the price rule to its price.
        changedOrders.forEach {
            val item = OrderRequest(OrderRequest.TYPE_EDIT, it, instrument)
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
            // The from tag is chosen by the isOrderConfirmationShown setting and applies to every request
            // in the list.
            if(appSettings().isOrderConfirmationShown()){
                it.from = "invoice"
            }else{
                it.from = "register"
            }
        }
        return items
    }

    fun showOrderList(orders: ArrayList<OrderRequest>? = null, dialog: Boolean = true) {
        // A passed-in list is shown without validation. The form's own orders must pass
        // validateInput first.
        if (orders == null) {
            if (!validateInput())
                return
        }

        orderListLayout.removeAllViews()
        getOrderList().forEach {
            orderListLayout.addView(createItemView(it))
        }

        // Only the form's own orders get the reveal animation.
        showSendPanel(orders == null)
        // Collapsing the panel sends the orders. The dialog flag decides whether the page closes
        // afterwards.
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

        // While the panel is visible, the status bar follows the live connection state.
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = invoiceConnectionLayout.getStateColor(invoiceConnectionLayout.lastState)
            invoiceConnectionLayout.stateChangeListener = { state ->
                if(sendLayout.visibility == View.VISIBLE) {
                    window.statusBarColor = invoiceConnectionLayout.getStateColor(state)
                }
            }
        }
    }

    fun buildOrderItem(): OrderRequest {
        val items = OrderRequest()
        items.type = OrderRequest.TYPE_SEND

        items.side = orderSide
        items.accountId = accountType
        items.validityType = orderType

        // The validity date is set only for dated orders that have a picked date.
        if (orderType == 2) {
            if (pickedText != null)
                items.validityDate = pickedText!!
        }
        items.instrument = instrument
        items.price = NumberFormatter.parseNumber(priceEditText.text.toString())
        items.quantity = NumberFormatter.parseNumber(quantityEditText.text.toString())
        items.disclosedQuantity = NumberFormatter.parseNumber(disclosedQuantityEditText.text.toString())

        val order = firstPosition
        // When an order is being edited, its id and draft flag carry over. A non-draft order turns
        // the request into an edit with its decisionId.
        if (order != null) {
            items.isDraft = order.isServerDraft
            items.id = order.id
            if (!order.isDraft) {
                items.type = OrderRequest.TYPE_EDIT
                items.decisionId = order.decisionId
            }

            // An instrumentId of -1 marks an order without a real instrument, so no remaining
            // quantity is set for it.
            if (order.instrumentId != -1) {
                items.remainingQuantity = order.quantity - order.tradedQuantity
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

        // Without an instrument yet, the name and id come from the first passed-in request, if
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

        // Same carry-over as buildOrderItem: decisionId only for non-draft orders, and the
        // instrument id and remaining quantity only when instrumentId is not -1.
        val firstPosition = this.firstPosition
        if (firstPosition != null) {
            order.id = firstPosition.id
            if (!firstPosition.isDraft) {
                order.decisionId = firstPosition.decisionId
            }

            if (firstPosition.instrumentId != -1) {
                order.instrumentId = firstPosition.instrumentId
                order.remainingQuantity = firstPosition.quantity - firstPosition.tradedQuantity
            }
        }
        return order
    }

    fun createItemView(item: OrderRequest): View {
        val sendItemView = ViewUtils.inflate(this, R.layout.layout_simple_order_request_item)
        // The colour bar shows the side: positive for buys, negative for sells.
        sendItemView.typeBar.setBackgroundColor(getColorCompat(if (item.isBuy()) R.color.positiveColor else R.color.negativeColor))
        sendItemView.nameTextView.text = item.instrument.name
        DialogHelper.setLongText(sendItemView.priceTextView, item.price, true)
        DialogHelper.setLongText(sendItemView.quantityTextView, item.quantity, false)
        return sendItemView
    }

    // Price scaled by the buy and sell commission coefficients; null when a coefficient is missing or the result is zero
    fun Long.calculateStepPrice(): Double? {
        val coefficients = coefficients ?: return null
        if(coefficients.buy==null){
            return null
        }
        if(coefficients.sell==null){
            return null
        }
        // Price times (1 + buy) divided by (1 - sell), rounded to the nearest whole number. 10,000
        // with 0.004 and 0.005 gives 10,040 / 0.995 = 10,090.45, which becomes 10,090.
        return Math.rint(this * (1.0 + coefficients.buy!!) / (1.0 - coefficients.sell!!)).takeIf { it != 0.0 }
    }

    // Subscribes to updates of the new instrument unless it is already the current one.
    fun rememberInstrument(newInstrument: StockInfo, force: Boolean) {
        // force re-subscribes the same instrument, as after a connection reload. The previous
        // instrument is passed along with the new one.
        if (newInstrument.isin != lastInstrument?.isin || force) {
            PushManager.subscribe("addOrderPage", newInstrument, lastInstrument)
            lastInstrument = newInstrument
        }
    }

    fun refreshPricing() {
        val order: Order? = getStyleHelper().getLastSuccessOrder(instrument)
        if (order != null) {
            // autoFillEnabled is off while the saved order fills the fields, so those writes do
            // not start the refresh loop.
            autoFillEnabled = false
            setOrder(order)
            autoFillEnabled = true
            hideDetailLayouts()
            initOrderView()
        }
    }

    fun bindShowButtons() {
        setupAccountPicker()
        setupCalendarAndValidity()
        // Buttons for folding the bid/ask table down to its first row and showing all rows again.
        findViewById<ImageView>(ViewIds.showLessButton).setOnClickListener {
            collapseRows(this, it)
        }
        findViewById<ImageView>(ViewIds.showMoreButton).setOnClickListener {
            expandRows(this, it)
        }
    }

    fun applyPriceChange(basePrice: Long): Long {
        // The change value is read on every call. For example, with base 5,000 and value 200, rule
        // 1 gives 200, rule 2 gives 5,200 and rule 3 gives 4,800, while base 100 with rule 3 gives
        // 0.
        val parsedPrice: Long = NumberFormatter.parseNumber(
            findViewById<EditText>(ViewIds.changePriceEditText).text.toString()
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
        val currentUser: UserDto? = UserRepository.currentUser
        if (currentUser != null) {
            // The account title is written to both the form and the invoice copy. An unknown id
            // shows no title.
            accounts = currentUser.getAccountList(resources)
            val account: Account? = accounts.firstOrNull { it.id == accountType }
            findViewById<TextView>(ViewIds.accountTextView).text = account?.accountTitle
            findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout)
                .findViewById<TextView>(ViewIds.accountTextView).text = account?.accountTitle
        }

        // Dated orders need pickedText, because the !! throws when it is null. Other types read
        // validity_type at orderType - 1, so orderType must start at 1.
        if (orderType == 2) {
            findViewById<ImageView>(ViewIds.calendarImageView).show()
            findViewById<TextView>(ViewIds.validityTypeTextView).text = DateUtils.toPersianDate(pickedText!!)

            findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout)
                .findViewById<TextView>(ViewIds.validityTypeTextView).text = DateUtils.toPersianDate(pickedText!!)
        } else {
            findViewById<ImageView>(ViewIds.calendarImageView).hide()
            findViewById<TextView>(ViewIds.validityTypeTextView).text =
                resources.getStringArray(R.array.validity_type).get(orderType - 1)
            findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout)
                .findViewById<TextView>(ViewIds.validityTypeTextView).text =
                resources.getStringArray(R.array.validity_type).get(orderType - 1)
        }
    }

    fun applyQuantityChange(baseQuantity: Long): Long {
        // Same rules as applyPriceChange, applied to quantities. With base 600, value 100 and rule
        // 3 the result is 500.
        val parsedQuantity: Long = NumberFormatter.parseNumber(
            findViewById<EditText>(ViewIds.changeQuantityEditText).text.toString()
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
        // The asset block is shown only when the customer holds a tradable asset in this
        // instrument.
        val asset = AssetRepository.findTradableAsset(instrument.isin)
        if (asset == null) {
            findViewById<LinearLayout>(ViewIds.assetLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.assetLayout).visibility = View.VISIBLE
            bindQuantityView(findViewById<LightTextViewAutoFit>(ViewIds.numberOfSharesTextView), asset.csdiOnTimeNumberOfShares)
            bindPriceView(findViewById<LightTextViewAutoFit>(ViewIds.calculatedHeadLinePriceTextView), asset.calculatedHeadLinePrice.toLong())

            findViewById<LinearLayout>(ViewIds.timeToUpdateView).visibility = View.GONE
            // Seconds until Order.nextUpdate, rounded down, so 12,500 ms shows 12. The countdown
            // stays hidden when nextUpdate is -1 or under a second away.
            val nextUpdate = Order.nextUpdate - DateUtils.currentMillis()
            val seconds = Math.max(0L, nextUpdate) / 1000
            if (Order.nextUpdate != -1L && seconds != 0L) {
                findViewById<LinearLayout>(ViewIds.timeToUpdateView).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.timeToNextUpdateTextView).text = "$seconds\""
            }
        }
    }

    fun updateBidAskTable() {
        // Skip the redraw when the instrument has not changed since the last one.
        if (draftStore != null && instrument.updateTime <= draftStore!!.timestamp) return
        // Records the redraw time. updateTime has to pass it before the next redraw is drawn.
        draftStore?.timestamp = DateUtils.currentMillis()

        val bidAskTable = findViewById<View>(ViewIds.layoutBidAskTable)
        val mainLayout = bidAskTable.findViewById<View>(ViewIds.mainLayout) as LinearLayout
        // Row views are reused: extra rows are removed from the end and missing rows inflated, so
        // the child count equals the number of levels.
        while (mainLayout.childCount > instrument.bidAskList.size) {
            mainLayout.removeViewAt(mainLayout.childCount - 1)
        }
        while (mainLayout.childCount < instrument.bidAskList.size) {
            mainLayout.addView(
                ViewUtils.inflate(
                    this, R.layout.layout_bid_ask_item
                )
            )
        }
        instrument.bidAskList.forEachIndexed { index, bidAsk ->
            val childView = mainLayout.getChildAt(index)
            // Rows whose index has the same parity as the list size get the stripe colour. With 5
            // levels, rows 1 and 3 are striped.
            if (index % 2 == instrument.bidAskList.size % 2) {
                childView.setBackgroundColor(getColorCompat(R.color.secondaryTableRow))
            }

            DialogHelper.setLongText(
                childView.findViewById<LightTextView>(ViewIds.askNumberTextView), bidAsk.askNumber
            )
            bindQuantityView(childView.findViewById<LightTextView>(ViewIds.askQuantityTextView), 
                bidAsk.askQuantity
            )
            bindPriceView(childView.findViewById<LightTextView>(ViewIds.askPriceTextView), bidAsk.askPrice)

            // Ask levels priced outside the day's thresholds are greyed out, and the others use
            // the page text colour.
            if (bidAsk.askPrice < instrument.lowerPriceThreshold || bidAsk.askPrice > instrument.upperPriceThreshold) {
                childView.findViewById<LightTextView>(ViewIds.askNumberTextView).setTextColor(getColorCompat(R.color.tableOutboundText))
                childView.findViewById<LightTextView>(ViewIds.askQuantityTextView).setTextColor(getColorCompat(R.color.tableOutboundText))
                childView.findViewById<LightTextView>(ViewIds.askPriceTextView).setTextColor(getColorCompat(R.color.tableOutboundText))
            } else {
                childView.findViewById<LightTextView>(ViewIds.askNumberTextView).setTextColor(getColorCompat(R.color.pageText))
                childView.findViewById<LightTextView>(ViewIds.askQuantityTextView).setTextColor(getColorCompat(R.color.pageText))
                childView.findViewById<LightTextView>(ViewIds.askPriceTextView).setTextColor(getColorCompat(R.color.pageText))
            }

            DialogHelper.setLongText(childView.findViewById<LightTextView>(ViewIds.bidNumberTextView), bidAsk.bidNumber)
            bindPriceView(childView.findViewById<LightTextView>(ViewIds.bidPriceTextView), bidAsk.bidPrice)
            bindQuantityView(childView.findViewById<LightTextView>(ViewIds.bidQuantityTextView), bidAsk.bidQuantity)
            // Same threshold greying for the bid side.
            if (bidAsk.bidPrice < instrument.lowerPriceThreshold || bidAsk.bidPrice > instrument.upperPriceThreshold) {
                childView.findViewById<LightTextView>(ViewIds.bidNumberTextView).setTextColor(getColorCompat(R.color.tableOutboundText))
                childView.findViewById<LightTextView>(ViewIds.bidQuantityTextView).setTextColor(getColorCompat(R.color.tableOutboundText))
                childView.findViewById<LightTextView>(ViewIds.bidPriceTextView).setTextColor(getColorCompat(R.color.tableOutboundText))
            } else {
                childView.findViewById<LightTextView>(ViewIds.bidNumberTextView).setTextColor(getColorCompat(R.color.pageText))
                childView.findViewById<LightTextView>(ViewIds.bidQuantityTextView).setTextColor(getColorCompat(R.color.pageText))
                childView.findViewById<LightTextView>(ViewIds.bidPriceTextView).setTextColor(getColorCompat(R.color.pageText))
            }

            // Each pair is a price view followed by its quantity view.
            listOf<LightTextView>(
                childView.findViewById(ViewIds.bidPriceTextView),
                childView.findViewById(ViewIds.bidQuantityTextView),
                childView.findViewById(ViewIds.askPriceTextView),
                childView.findViewById(ViewIds.askQuantityTextView)
            )
                .chunked(2).forEach {
                    // A price tap copies that price into the form, and a quantity tap animates the
                    // quantity into the quantity field.
                    it[0].setOnClickListener { onPriceChipClick(this, it) }
                    it[1].setOnClickListener { onQuantityValueClicked(this, it) }
                }

            listOf<LightTextView>(
                childView.findViewById(ViewIds.bidQuantityTextView),
                childView.findViewById(ViewIds.askQuantityTextView)
            )
                .forEach {
                    // A long press on a quantity sums the levels from the top of the book down to
                    // this row.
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
            PriceTooltipHelper.bindRow(childView, index, instrument)
        }
    }

    fun setupQuantityField(): Unit? {
        // The instrument is captured here, so the limit checks keep using it even if instrument is
        // replaced later.
        val current = instrument
        findViewById<EditText>(ViewIds.quantityEditText).also { editText ->
            NumberFormatter.bindNumberFormatting(editText)
            editText.setOnFocusChangeListener { view, value -> onQuantityFocus(view, value) }
            // The warning range is 0 up to scaledMaximumOrderQuantity.
            editText.setInputLimitWarning({ 0L }, { current.scaledMaximumOrderQuantity }) { valid ->
                val quantity = NumberFormatter.parseNumber(
                    findViewById<EditText>(ViewIds.quantityEditText).text.toString())
                // The hint icon marks quantities that need several orders. With a maximum of
                // 100,000 and a scaled maximum of 500,000, 250,000 shows it and 50,000 does not.
                val isValid = (quantity <= current.scaledMaximumOrderQuantity &&
                    current.maximumOrderQuantity <= quantity) && hasFieldsValid()
                findViewById<AppCompatImageView>(ViewIds.quantityHintImageView).visibility =
                    if (isValid) View.VISIBLE else View.GONE
                // Any quantity edit clears the disclosed quantity, since its limit depends on the
                // quantity.
                findViewById<EditText>(ViewIds.disclosedQuantityEditText).setText("")
                scheduleTotalPriceUpdate(null, false)
            }
        }

        findViewById<AppCompatImageView>(ViewIds.quantityHintImageView).setOnClickListener {
            showMultiPartHint(it)
        }
        // The hint shows one order's maximum, not the scaled maximum.
        findViewById<EditText>(ViewIds.quantityEditText).hint = getString(
            R.string.max_quantity_hint, NumberFormatter.formatLong(instrument.maximumOrderQuantity))
        // The quantity field is prefilled only when the default quantity is positive. Otherwise the field is
        // left alone and null is returned.
        return appSettings().getDefaultQuantity()
            .takeIf { it.toLong() > 0L }
            ?.let { id ->
                ViewUtils.setInputText(findViewById<EditText>(ViewIds.quantityEditText), id.toString())
            }
    }

    fun fetchInstrument(
        isLoading: Boolean,
        isin: String,
        autoUpdateView: Boolean = false
    ) {
        // The page is passed to runOn only for a visible first load. Reloads and background
        // refreshes pass null.
        val page = if (isLoading || autoUpdateView) null else this@AddOrderPage
        InstrumentRepository()
            .getInstrument(isin)
            .runOn(lifecycleScope, page)
            .addHandler(ErrorLogger("addOrderPage"))
            .onSuccess { instrument -> if (instrument != null) setInstrument(isLoading, instrument) else handleLoadFailure(isLoading) }
            .onResult { handleLoadFailure(isLoading) }
    }

    fun updatePriceViews() {
        val finalPriceView = findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView)
        bindPriceView(finalPriceView, instrument.finalPrice)
        val lastTradePriceView = findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView)
        bindPriceView(lastTradePriceView, instrument.lastTradePrice)
        val settings = appSettings()
        val showSign = settings.isNumberSignShown()
        val lastTradeChangeView = findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceChangeTextView)
        // Change text is the percent change followed by the absolute change in brackets, each
        // signed when the sign setting is on. The colour follows the absolute change.
        val lastTradeChangeText =
            formatNumber(instrument.lastTradePercentChange, showSign) + "% (" + formatNumber(instrument.lastTradeChange, showSign) + ')'
        DialogHelper.setTextColoredByValue(lastTradeChangeView, lastTradeChangeText, instrument.lastTradeChange.toDouble())
        val finalChangeView = findViewById<LightTextViewAutoFit>(ViewIds.finalPriceChangeTextView)
        val finalChangeText =
            formatNumber(instrument.finalPricePercentChange, showSign) + "% (" + formatNumber(instrument.finalPriceChange, showSign) + ')'
        DialogHelper.setTextColoredByValue(finalChangeView, finalChangeText, instrument.finalPriceChange.toDouble())
        val tradesView = findViewById<LightTextViewAutoFit>(ViewIds.tradesQuantityTextView)
        DialogHelper.setLongText(tradesView, instrument.tradesQuantity)
        val lowestView = findViewById<LightTextViewAutoFit>(ViewIds.lowestTradePriceTextView)
        bindPriceView(lowestView, instrument.lowestTradePrice)
        val highestView = findViewById<LightTextViewAutoFit>(ViewIds.highestTradePriceTextView)
        bindPriceView(highestView, instrument.highestTradePrice)
        val lowerThresholdView = findViewById<LightTextViewAutoFit>(ViewIds.lowerPriceThresholdTextView)
        bindPriceView(lowerThresholdView, instrument.lowerPriceThreshold)
        val upperThresholdView = findViewById<LightTextViewAutoFit>(ViewIds.upperPriceThresholdTextView)
        bindPriceView(upperThresholdView, instrument.upperPriceThreshold)
        // The emphasised price gets 22 sp bold and the other 20 sp regular. The setting decides
        // which of the two prices is emphasised.
        if (InstrumentPage.isLastTradePriceEmphasized()) {
            findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView).textSize = 20f
            findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView).typeface = ViewUtils.getTypeface(this)
            findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView).textSize = 22f
            findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView).typeface = ViewUtils.getBoldTypeface(this)
        } else {
            findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView).textSize = 20f
            findViewById<LightTextViewAutoFit>(ViewIds.lastTradePriceTextView).typeface = ViewUtils.getTypeface(this)
            findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView).textSize = 22f
            findViewById<LightTextViewAutoFit>(ViewIds.finalPriceTextView).typeface = ViewUtils.getBoldTypeface(this)
        }
    }

    fun updateSubmitButton() {
        // A silent check decides the button look and action without showing error messages.
        val valid = validateInput(showErrors = false)
        val submitText = findViewById<TextView>(ViewIds.submitButton)
        // "edit" is shown when the form has neither an instrument nor an order, and otherwise buy
        // or sell by side.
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
            // Both branches open the send panel, and only the no-confirmation branch completes the
            // analytics event first. The flag becomes the dialog argument, so the submit button
            // closes the page after sending and the add button keeps it open.
            val listener: (Boolean) -> Unit = listener@{ sound: Boolean ->
                if (!hasFieldsValid() && !busy) {
                    showMessage(getString(R.string.edit_order_validation_error))
                    return@listener
                }
                val settings = appSettings()
                if (settings.isOrderConfirmationShown())
                    showOrderList(dialog = sound)
                else {
                    AnalyticsTracker.completeEvent("order")
                    showOrderList(dialog = sound)
                }
            }
            findViewById<TextView>(ViewIds.submitButton).setOnClickListener { view: View -> onConfirmYes(listener, view) }
            findViewById<View>(ViewIds.addOrderButton).setOnClickListener { view: View -> onConfirmNo(listener, view) }
        } else {
            // With invalid input, a tap on either button runs validateInput so the errors are
            // shown.
            for (view in listOf(findViewById<TextView>(ViewIds.submitButton), findViewById<View>(ViewIds.addOrderButton)))
                view.setOnClickListener { view: View -> onSendClick(view) }
        }
    }

    fun refreshViews(
    ) {
        // Called every 500 ms by draftStore: prices, holdings, order book and tradable amount.
        updatePriceViews()
        updateAssetInfo()
        updateBidAskTable()
        updateTradableAmount()
    }

    override fun finish() {
        // Pages that subscribed for a new order unsubscribe before closing.
        if (confirmOnExit)
            discardDraft()
        super.finish()
    }

    fun updateInvoiceViews() {
        val invoiceNetValueText = findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout).findViewById<TextView>(ViewIds.netOrderValueTextView)
        DialogHelper.setLongText(invoiceNetValueText, pendingOrderId, false)

        val detailNetValueText = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<TextView>(ViewIds.netOrderValueTextView)
        DialogHelper.setLongText(detailNetValueText, pendingOrderId, false)

        // The sign comes from the commission and the amount is shown without its sign. A value of
        // 1,000,000 with commission -5,000 shows "-" 5,000 and a total of 995,000, and a
        // commission of 0 shows "-".
        findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout).findViewById<TextView>(ViewIds.commisionSignTextView).setText(if (commission > 0) "+" else "-")
        val invoiceCommissionText = findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout).findViewById<TextView>(ViewIds.commisionTextViews)
        DialogHelper.setLongText(invoiceCommissionText, abs(commission), false)

        val detailCommissionSign = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<TextView>(ViewIds.commisionSignTextView)
        detailCommissionSign.text = if (commission <= 0) "-" else "+"
        val detailCommissionText = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<TextView>(ViewIds.commisionTextViews)
        DialogHelper.setLongText(detailCommissionText, abs(commission), false)

        // Every total is the net value plus the signed commission, in both button rows and in the
        // invoice.
        for (view in listOf(findViewById<LightTextViewAutoFit>(ViewIds.totalPriceTextView), findViewById<LightTextViewAutoFit>(ViewIds.scrollableTotalPriceTextView))) {
            DialogHelper.setLongText(view, pendingOrderId + commission, false)
        }

        val detailTotalPriceText = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<LightTextViewAutoFit>(ViewIds.totalPriceTextView)
        DialogHelper.setLongText(detailTotalPriceText, pendingOrderId + commission, false)

        val detailFinalTotalPriceText = findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).findViewById<TextView>(ViewIds.finalTotalPriceTextView)
        DialogHelper.setLongText(detailFinalTotalPriceText, pendingOrderId + commission, false)

        val invoiceFinalTotalPriceText = findViewById<RelativeLayout>(ViewIds.orderInvoiceLayout).findViewById<TextView>(ViewIds.finalTotalPriceTextView)
        DialogHelper.setLongText(invoiceFinalTotalPriceText, pendingOrderId + commission, false)
    }

    fun scheduleTotalPriceUpdate(changedId: Long?, forceGrossMethod: Boolean) {
        // The id is taken before the checks, so a rejected call still makes any pending request
        // stale.
        val requestId = ++currentRequestId
        run {
            if (!hasMultipleEntries() && !busy) {
                // Input that can be priced returns from run and falls through to the delayed
                // request. A fund amount may replace a zero quantity, but the quantity may never
                // be above the scaled maximum.
                if (price != 0L && (quantity != 0L || changedId != null) &&
                    quantity <= instrument.scaledMaximumOrderQuantity
                )
                    return@run
                // Inputs can't be priced: reset the total price views
                pendingOrderId = -1L
                commission = -1L
                for (view in listOf(findViewById<LightTextViewAutoFit>(ViewIds.totalPriceTextView), findViewById<LightTextViewAutoFit>(ViewIds.scrollableTotalPriceTextView))) {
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
                // Returns from the whole method, so no request is posted for input that cannot be
                // priced.
                return
            }
        }
        // Requests wait 700 ms. If three edits each arrive within 700 ms and take ids 5, 6 and 7,
        // only 7 is still current when the posts run.
        Handler().postDelayed({
            loadTotalPrice(requestId, this@AddOrderPage, changedId, forceGrossMethod)
        }, 700)
    }

    fun hideDetailLayouts() {
        // Closes every overlay opened over the form, including the blur.
        findViewById<LinearLayout>(ViewIds.moreLayout).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.totalPriceDetailLayout).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.customerFinancialLayout).visibility = View.GONE
        findViewById<BlurringView>(ViewIds.blurView).visibility = View.GONE
    }

    fun applySideColor(sideColor: Int) {
        // Side 1 uses the positive colour, 2 the negative and any other value the neutral colour.
        val colorRes = when (sideColor) {
            1 -> R.color.positiveColor
            2 -> R.color.negativeColor
            else -> R.color.naturalColor
        }
        findViewById<SlidingUpPanelLayout>(ViewIds.sendLayout).setCoveredFadeColor(getColorCompat(colorRes))
        findViewById<LinearLayout>(ViewIds.sliderLayout).setBackgroundResource(colorRes)
        findViewById<LinearLayout>(ViewIds.sendHintLayout).setBackgroundResource(colorRes)
        findViewById<LinearLayout>(ViewIds.sendBackgroundLayout).setBackgroundResource(colorRes)
    }

    fun removeTooltip() {
        // The tooltip lives in the container three levels above the price field, the same one
        // showEquilibriumTooltip uses.
        val viewGroup = findViewById<EditText>(ViewIds.priceEditText).parent.parent.parent as ViewGroup
        val priceLayout = viewGroup.findViewById<LinearLayout>(ViewIds.tooltipLayout)
        priceLayout?.hide()

        val tooltipLayout = viewGroup.findViewById<LinearLayout>(ViewIds.tooltipLayout)
        // The tooltip is hidden and then detached from its parent, so the next
        // showEquilibriumTooltip creates a fresh one.
        val parent = tooltipLayout?.parent
        if (parent is ViewGroup) {
            parent.removeView(viewGroup.findViewById<LinearLayout>(ViewIds.tooltipLayout))
        }
    }

    fun setTotalPriceClickListeners() {
        // Both button rows share one handler, which also scrolls for the scrollable one.
        for (layout in listOf(findViewById<LinearLayout>(ViewIds.totalPriceButton), findViewById<LinearLayout>(ViewIds.scrollableTotalPriceButton))) {
            layout.setOnClickListener { onTotalPriceButtonClick(layout, this@AddOrderPage, it) }
        }
    }

    fun updateTradableAmount() {
        // Only the default account shows a tradable amount, and other accounts show "--".
        if (accountType != 0) {
            for (view in listOf(findViewById<LinearLayout>(ViewIds.tradableButton).findViewById<LightTextViewAutoFit>(ViewIds.fixedTradableAmountTextView), findViewById<LinearLayout>(ViewIds.scrollableTradableButton).findViewById<LightTextViewAutoFit>(ViewIds.scrollableTradableAmountTextView))) {
                view.text = "--"
            }
        } else {
            val user = UserRepository.currentUser
            if (user != null) {
                for (view in listOf(findViewById<LinearLayout>(ViewIds.tradableButton).findViewById<LightTextViewAutoFit>(ViewIds.fixedTradableAmountTextView), findViewById<LinearLayout>(ViewIds.scrollableTradableButton).findViewById<LightTextViewAutoFit>(ViewIds.scrollableTradableAmountTextView))) {
                    DialogHelper.setLongText(view, user.account.tradableAmount, false)
                }
                val tradableAmountText = findViewById<LinearLayout>(ViewIds.tradableCloseButton).findViewById<LightTextViewAutoFit>(ViewIds.tradableAmountTextView)
                DialogHelper.setLongText(tradableAmountText, user.account.tradableAmount, false)
            }
        }
        // The tradable amount may change the budget colour, so the buttons are recoloured after
        // it.
        updateTradableButtons()
    }


    /**
     * Parsed from the field on every read, as are price and quantity, so they always match what is
     * shown.
     */
    val disclosedQuantity: Long
        get() = NumberFormatter.parseNumber(findViewById<EditText>(ViewIds.disclosedQuantityEditText).text.toString())

    val price: Long
        get() = NumberFormatter.parseNumber(findViewById<EditText>(ViewIds.priceEditText).text.toString())

    val quantity: Long
        get() = NumberFormatter.parseNumber(findViewById<EditText>(ViewIds.quantityEditText).text.toString())

    fun updateFundAmountText(view: View) {
        // With no user, the amount is 0. A negative balance uses its own string.
        val balanceAmount = UserRepository.currentUser?.account?.availableAmount ?: 0L
        val balanceText = balanceAmount.formatLong(false)
        if (balanceAmount < 0L) {
            view.findViewById<TextView>(ViewIds.fillWithAmountButton).setText(getString(R.string.fill_with_total_amount_negative, balanceText))
        } else {
            view.findViewById<TextView>(ViewIds.fillWithAmountButton).setText(getString(R.string.fill_with_total_amount, balanceText))
        }
        view.findViewById<TextView>(ViewIds.fillWithAmountButton).setOnClickListener {
            // Tapping the button copies the balance into the fund field.
            AddOrderPage.updateFundAmountText(balanceAmount, balanceText, view, it)
        }
    }

    fun loadReferencePrice() {
        // Fetches silently and keeps only the first previous-day price.
        loadInstrumentInfo(showLoading = false, onSuccess = {
            if (referencePrice == null) {
                referencePrice = it.previousDayPrice
            }
        })
        if (initialPrice == null) {
            initialPrice = defaultPrice
        }
    }

    fun showFundCalculateDialog() {
        val view = ViewUtils.inflate(this, R.layout.dialog_fund_calculate)
        val dialog = DialogHelper.showViewDialog(this, view)
        val tabLayout = view.findViewById<TabLayout>(ViewIds.tabLayout)
        ViewUtils.onTabSelected(tabLayout) { updateTabLayouts(view) }
        // The dialog opens on the second tab, the fund calculation.
        view.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(1)?.select()
        NumberFormatter.bindNumberFormatting(view.findViewById<EditText>(ViewIds.fundEditText))
        view.findViewById<TextView>(ViewIds.byCapitalSubmitButton).setOnClickListener {
            onCalculatorSubmit(view, dialog)
        }
        NumberFormatter.bindNumberFormatting(view.findViewById<EditText>(ViewIds.quantityEditText))
        val currentAssets = AssetRepository.findAsset(instrument.isin)?.csdiOnTimeNumberOfShares ?: 0L
        DialogHelper.setLongText(view.findViewById<TextView>(ViewIds.currentAssetsTextView), currentAssets, false)
        // The round-assets tab turns a target holding into an order quantity, using the current
        // holding read above.
        view.findViewById<TextView>(ViewIds.roundAssetsSubmitButton).setOnClickListener {
            onRoundAssetsSubmitClick(view, this, currentAssets, dialog, it)
        }
        refreshTimer?.cancel()
        // The button text is refreshed while the dialog is open and stops on dismiss.
        refreshTimer = RepeatingTask({ refreshFillWithAmount(view) })
        updateFundAmountText(view)
        dialog.setOnDismissListener { onFundDialogDismiss(it) }
    }

    fun setupTotalPriceWatcher() {
        scheduleTotalPriceUpdate(null, false)
        // The counter and deadline live in Ref objects captured by the runnable, so every edit
        // shares them.
        val count = Ref.IntRef()
        val time = Ref.LongRef()
        // Each edit updates the button and restarts the debounce in startRefreshLoop.
        val runnable = Runnable { updateSubmitButton(); startRefreshLoop(this, count, time) }
        ViewUtils.onTextChanged(findViewById<EditText>(ViewIds.priceEditText)) { runnable.run() }
        ViewUtils.onTextChanged(findViewById<EditText>(ViewIds.quantityEditText)) { runnable.run() }
    }

    fun setupCommissionLayouts() {
        var commissionType = 0
        // Needs at least one order part, because get(0) throws on an empty list.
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
        // Type 0, from mixed parts, hides the single commission layout.
        setCommissionType(commissionType)
        findViewById<LinearLayout>(ViewIds.accountValidityLayout).visibility = View.GONE
    }

    fun refreshFillWithAmount(view: View) {
        updateFundAmountText(view)
    }

    fun onFundDialogDismiss(dialogInterface: DialogInterface?) {
        refreshTimer?.cancel()
    }

    fun onBankAccountsChanged(bankAccountNames: List<String>, bankAccounts: List<Account>, view: View?) {
        DialogHelper.showListDialog(this, ArrayList(bankAccountNames), object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(position: Int) {
                // The chosen account applies at once to the total price and the account text.
                accountType = bankAccounts.get(position).id
                scheduleTotalPriceUpdate(null, false)
                updateOrderForm()
            }
        })
    }

    fun resetInputs() {
        this.updateSubmitButton()
    }

    fun onSubmitClick(view: View?) {
        this.hideDetailLayouts()
    }

    fun onResetClick(view: View?) {
        this.refreshViews()
    }

    fun onResetInputs() {
        this.updateSubmitButton()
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
        validateInput()
    }

    fun onToggleClick(view: View?) {
        // Closes without sending, as on back press.
        collapseSendPanel(this.isPendingList)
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
        showMessageRes(R.string.multi_part_order_hint)
    }

    fun onConfirmYes(send: (Boolean) -> Unit, view: View?) {
        send(true)
    }

    fun onConfirmNo(send: (Boolean) -> Unit, view: View?) {
        send(false)
    }

    fun onLockChanged(newLockState: Boolean) {
        // Finishes the page when the flag is true and only hides the panel otherwise.
        hideSendPanel(newLockState)
    }

    fun onSubmitTouch(view: View?, event: MotionEvent?): Boolean {
        hideDetailLayouts()
        return true
    }

    fun onAccountSummaryClick() {
        // The enter key in the price change field rebuilds the before/after rows.
        refreshChangedOrders()
    }

    fun onAccountSummaryRetry() {
        refreshChangedOrders()
    }

    fun onFundRefresh() {
        refreshViews()
    }

    fun expandSendPanel() {
        (findViewById<View?>(ViewIds.sendLayout) as SlidingUpPanelLayout).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
    }

    fun onPickedTextSelect(view: View?) {
        // The picked date is stored as text and the form is updated.
        showDatePickerWithMinDate {
            pickedText = it.toDateString()
            updateOrderForm()
        }
    }

    fun setupMoreButton() {
        findViewById<ImageView>(ViewIds.moreButton).setOnClickListener { onMoreButtonClick(this, it) }
    }

    fun canEditQuantity(): Boolean {
        // True only for validity type 1 while editing an existing non-draft order.
        return orderType == 1 && !isNewOrder()
    }

    fun setupSearchButton() {
        addLeftIcon(R.drawable.icon_search_white) { onSearchClick(this, it) }
    }

    fun hasMultipleOrders(): Boolean {
        return changedOrders.size > 1
    }

    fun isNewOrder(): Boolean {
        // An order counts as new when nothing is being edited or the edited order is a draft.
        if (firstPosition != null) {
            if (!firstPosition!!.isDraft) {
                return false
            }
        }
        return true
    }

    val firstPosition: Order?
        get() {
            // The first changed order, or null when there is none. Most checks for editing go
            // through it.
            return if (changedOrders.isEmpty()) null else changedOrders.get(0)
        }

    fun appSettings(): AppSettings = AppSettings()

    /**
     * Fund features depend on validity type 1 and the sound setting.
     */
    fun canUseFundCalc(): Boolean = orderType == 1 && appSettings().isPlaySound()

    fun getStyleHelper(): TradingSettings = TradingSettings

    fun scrollToBottom() {
        (findViewById<View?>(ViewIds.mainScroll) as ScrollView).setScrollY(ViewUtils.dpToPx(50) - (findViewById<View?>(ViewIds.mainScroll) as ScrollView).getHeight() + findViewById<LinearLayout>(ViewIds.mainList).getHeight())
    }

    fun updateOrderForm() {
        // Shared by the account and date pickers: redraws the texts and re-prices.
        updateAccountAndValidity()
        scheduleTotalPriceUpdate(null, false)
    }

    fun initButtons() {
        // Saving a draft first closes the overlays, then validates.
        saveOrderAsDraftButton.setOnClickListener { hideDetailLayouts(); checkSaveOrder() }
        moreCloseButton.setOnClickListener { onSubmitClick(it) }
    }

    fun openAgreement() {
        // The agreement id is sent as a string under "code".
        startActivity(createIntent(AgreementContentPage::class.java, bundleOf("code" to instrument.agrementId.toString())))
    }

    fun onAccountSelect(items: List<String>, view: View) {
        DialogHelper.showListDialog(this, ArrayList(items), object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(position: Int) {
                // Only the label changes, and accountType stays as it was.
                accountTypeTextView.text = items[position]
            }
        })
    }

    fun setCommissionType(type: Int) {
        // The commission layout is shown for any non-zero type.
        findViewById<LinearLayout>(ViewIds.commissionLayout).setVisibilityState(type != 0)
    }

    fun resetCurrentOrder() {
        changePriceEditText.setText("")
        changeQuantityEditText.setText("")
    }

    fun loadInstrumentInfo(showLoading: Boolean, onSuccess: (StockInfo) -> Unit) {
        // Uses the current instrument's ISIN and ignores a null reply.
        InstrumentRepository().getInstrument(instrument.isin)
            .runOn(lifecycleScope, if (showLoading) this else null)
            .addHandler(ErrorLogger("addOrderPage"))
            .onSuccess { it?.let(onSuccess) }
    }

    fun increaseQuantity(view: View) {
        anim(view, this)
        ViewUtils.setInputText(quantityEditText, (quantity + 1).toString())
    }

    fun decreaseQuantity(view: View) {
        anim(view, this)
        // The quantity never goes below 1 through this button. Increasing has no cap here.
        if (quantity > 1) ViewUtils.setInputText(quantityEditText, (quantity - 1).toString())
    }

    fun anim(view: View, context: Context) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_click))
    }

    fun onOrdersLoaded(orders: ArrayList<OrderRequest>?, finishPage: Boolean) {
        // Sends the given list, or rebuilds it from the form when null, then hides the panel or
        // finishes the page.
        OrderRequestManager.sendFrom(orders ?: getOrderList())
        hideSendPanel(finishPage)
    }

    fun showNoConfirmationDialog(view: View) {
        DialogHelper.showConfirmDialogRes(this, description = R.string.send_without_confirmation_question,
            onYes = Runnable { appSettings().setOrderConfirmationShown(false); onOrdersLoaded(null, true) })
    }

    companion object{

        fun loadTotalPrice(requestId: Int, page: AddOrderPage, price: Long?, manual: Boolean) {
            // only the latest request may update the total price views
            if (requestId != page.currentRequestId) {
                return
            }

            // Shows loading in both rows and hides the hint and retry icons.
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

                // A fund amount was given, so the reply's quantity is written into the form with
                // auto-fill off, and the net value is price times that quantity.
                if (price != null) {
                    val b = commissionDto.quantity
                    page.autoFillEnabled = false
                    page.quantityEditText.setText(b.toString())
                    page.pendingOrderId = page.quantity * page.price
                    page.autoFillEnabled = true
                }
                // The commission from the reply or from the local estimate is used as is,
                // including a negative sell value.
                page.commission = commissionDto.commission

                page.updateInvoiceViews()
                page.updateTradableButtons()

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
                // On failure the totals are unknown, and the retry icons re-post the same request
                // in forced mode.
                page.pendingOrderId = -1L
                page.commission = -1L
                listOf(page.totalPriceRetryImageView, page.scrollableTotalPriceRetryImageView).forEach {
                    it.visibility = View.VISIBLE
                }

                listOf(page.totalPriceRetryImageView, page.scrollableTotalPriceRetryImageView).forEach {
                    it.setOnClickListener {
                        page.scheduleTotalPriceUpdate(price, true)
                    }
                }

                listOf(page.totalPriceButton, page.scrollableTotalPriceButton).forEach {
                    it.setBackgroundResource(R.drawable.shape_big_round_negative)
                }

            })

        }

        fun onQuantityValueClicked(page: AddOrderPage, view: View) {
            val textView = view as TextView

            // Logs the data click before copying the value.
            page.logDataClick(view)

            // The field gets the tag value at once. It stays hidden while the number flies to it
            // and is shown again when the animation ends.
            page.quantityEditText.setText(textView.tag.toString())
            page.quantityEditText.makeInvisible()
            UiHelper.animateFlyingText(page, (page.container), view, page.quantityEditText, PointF(-16f, -20f), PointF(-65f, -25f), textView.text.toString(), true) {
                page.quantityEditText.show()
            }
        }

        fun onRowQuantityLongClick(rowLength: Int, scrollView: View, quantitiesLayout: LinearLayout, page: AddOrderPage, view: View): Boolean {

            val views = arrayListOf(view as TextView)
            // rowLength is the tapped row's index. Rows index - 1 down to 0 are added to the
            // tapped view, so a long press on the third row sums three levels.
            val startingIndex = rowLength - 1
            for (i in startingIndex downTo 0) {

                // The side follows the view that was pressed: bid quantities for a bid press, ask
                // quantities otherwise.
                val textView = if (view == scrollView.bidQuantityTextView) {
                    quantitiesLayout.getChildAt(i).bidQuantityTextView
                } else {
                    quantitiesLayout.getChildAt(i).askQuantityTextView
                }
                views.add(textView)
            }
            for (v in views) {
                UiHelper.animateFlyingText(page, page.container, v, page.quantityEditText, PointF(-16f, -26f), PointF(-68f, -25f), v.text.toString(), true) {

                    // Each animation sets the same sum when it ends, so the field shows the total
                    // whichever finishes last.
                    val quantities = views.map { textView -> textView.tag as Long }.sum()

                    page.quantityEditText.setText(quantities.toString())

                }
            }
            return true
        }

        fun onTotalPriceButtonClick(button: LinearLayout, page: AddOrderPage, view: View) {
            // A tap on the scrollable row first scrolls down to the fixed row.
            if (button.id == R.id.scrollableTotalPriceButton) {
                page.scrollToBottom()
            }

            // Details open only when both the value and the commission are known.
            if (page.pendingOrderId != -1L) {
                if (page.commission == -1L) {
                    return
                }

                page.showBlurView()
                page.totalPriceDetailLayout.visibility = View.VISIBLE

                page.totalPriceDetailLayout.totalPriceButton.setOnClickListener {
                    page.onConfirmClick(it)
                }

                // Copies the shown total into the detail overlay.
                page.totalPriceDetailLayout.totalPriceTextView.setText(page.totalPriceTextView.text)
            }
        }

        fun onFinancialStatusClick(button: LinearLayout, page: AddOrderPage, view: View) {
            AnalyticsLogger.logWithParam("financial_status_popup_opened", "source", "send_order")
            if (button.id == R.id.scrollableTradableButton) {
                page.scrollToBottom()
            }

            page.showBlurView()
            page.customerFinancialLayout.visibility = View.VISIBLE
            page.customerFinancialLayout.tradableCloseButton.setOnClickListener {
                page.onPanelClose(it)
            }

            // The table stays hidden with a progress bar until the status loads. The onResult hook
            // closes the overlay, and onFinished shows the table again.
            page.customerFinancialLayout.tableLayout.visibility = View.INVISIBLE
            page.customerFinancialLayout.progressLayout.visibility = View.VISIBLE

            CustomerStatusRepository().getStatus()
                .runOn(page.lifecycleScope, page)
                .addHandler(ErrorLogger("addOrderPage"))
                .onSuccess {
                    CustomerStatusView.bindCustomerStatus(page, page.customerFinancialLayout, it, false)
                }
                .onResult {
                    page.hideDetailLayouts()
                }
                .onFinished {
                    page.customerFinancialLayout.tableLayout.visibility = View.VISIBLE
                    page.customerFinancialLayout.progressLayout.visibility = View.GONE
                }
        }

        fun onChangePriceSelected(page: AddOrderPage, value: Long, view: View) {
            page.logDataClick(view)

            // In multi-entry mode a tapped price becomes a manual change for every order.
            // Otherwise it fills the price field.
            if (page.hasMultipleEntries()) {
                page.priceChangeType = 1

                ViewUtils.setInputText(page.changePriceEditText, value.toString())
                page.refreshChangedOrders()

                page.setupChangeViews()
                ViewUtils.focusAndSelect(page.changePriceEditText)
                ViewUtils.focusAndSelect(page.changePriceTypeLayout)
            } else {
                ViewUtils.setInputText(page.priceEditText, value.toString())
            }
        }

        fun onChangeQuantitySelected(page: AddOrderPage, value: Long, view: View) {
            page.logDataClick(view)

            // Same for quantities: a manual quantity change or the quantity field.
            if (page.hasMultipleEntries()) {
                page.quantityChangeType = 1

                ViewUtils.setInputText(page.changeQuantityEditText, value.toString())
                page.refreshChangedOrders()

                page.setupChangeViews()
                ViewUtils.focusAndSelect(page.changeQuantityEditText)
                ViewUtils.focusAndSelect(page.changeQuantityTypeLayout)
            } else {
                ViewUtils.setInputText(page.quantityEditText, value.toString())
            }
        }

        fun onChangePriceTypeClick(page: AddOrderPage, view: View) {
            DialogHelper.showSelectDialog(page, R.array.change_types, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(index: Int) {
                    page.priceChangeType = index
                    // Manual type clears the value field for input. Other types start from "0",
                    // which leaves prices unchanged until a value is typed.
                    if (page.priceChangeType == 1) {
                        ViewUtils.setInputText(page.changePriceEditText, "")
                    } else {
                        ViewUtils.setInputText(page.changePriceEditText, "0")
                    }

                    page.setupChangeViews()
                    page.refreshChangedOrders()
                }
            })
        }

        fun onChangeQuantityTypeClick(page: AddOrderPage, view: View) {
            DialogHelper.showSelectDialog(page, R.array.change_types, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(index: Int) {
                    page.quantityChangeType = index
                    // Same reset rule as for price change types.
                    if (page.quantityChangeType == 1) {
                        ViewUtils.setInputText(page.changeQuantityEditText, "")
                    } else {
                        ViewUtils.setInputText(page.changeQuantityEditText, "0")
                    }

                    page.setupChangeViews()
                    page.refreshChangedOrders()
                }
            })
        }

        fun onValidityTypeClick(page: AddOrderPage, view: View) {
            val adapter = page.resources.getStringArray(R.array.validity_type).toCollection(ArrayList<String>())
            // The last validity option is never offered.
            adapter.removeAt(adapter.size.minus(1))
            DialogHelper.showListDialog(page, adapter, object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(index: Int) {
                    // List positions start at 0 and validity types at 1. Type 2 is set only after
                    // a date is picked, so cancelling the picker keeps the old type.
                    val newIndex = index + 1
                    when (newIndex) {
                        2 -> page.showDatePickerWithMinDate {
                            page.orderType = newIndex
                            page.pickedText = it.toDateString()
                            page.updateOrderForm()
                        }
                        else -> {
                            page.orderType = newIndex
                            page.updateOrderForm()
                        }
                    }
                }
            })
        }

        fun onPriceChipClick(page: AddOrderPage, view: View) {
            val textView = view as TextView

            page.logDataClick(view)

            // Copies the tagged raw price, not the formatted text.
            page.priceEditText.setText(textView.tag.toString())
        }

        fun collapseRows(page: AddOrderPage, view: View) {
            val rows = page.layoutBidAskTable.findViewById<LinearLayout>(R.id.mainLayout)
            // The first row stays visible and the rest are hidden.
            for (i in 1 until rows.childCount) rows.getChildAt(i).hide()
            page.showLessButton.hide()
            page.showMoreButton.show()
        }

        fun expandRows(page: AddOrderPage, view: View) {
            val rows = page.layoutBidAskTable.findViewById<LinearLayout>(R.id.mainLayout)
            for (i in 0 until rows.childCount) rows.getChildAt(i).show()
            page.showMoreButton.hide()
            page.showLessButton.show()
        }

        fun checkRefreshTimer(mTime: Ref.LongRef, mIndex: Ref.IntRef, index: Int, page: AddOrderPage) {
            // Only the latest call, once its deadline has passed, asks for a new total.
            if (index == mIndex.element && DateUtils.currentMillis() >= mTime.element) {
                page.scheduleTotalPriceUpdate(null, false)
            }
        }

        fun onMoreButtonClick(page: AddOrderPage, view: View) {
            page.showBlurView()
            // Shows the extra options over the blurred form.
            page.moreLayout.visibility = View.VISIBLE
        }

        fun onSearchClick(page: AddOrderPage, view: View) {
            // The result comes back through onActivityResult as an isin extra with code 100.
            page.startActivityForResult(Intent(page, SearchPage::class.java), 100)
        }

        fun onRoundAssetsSubmitClick(view: View, page: AddOrderPage, currentAssets: Long, dialog: Dialog, button: View) {
            // The order quantity is what brings the holding to the round amount typed in.
            val target = NumberFormatter.parseNumber(view.quantityEditText.text.toString())
            // The difference is taken without its sign: a holding of 1,250 with a target of 2,000
            // gives 750, and a target of 1,000 gives 250.
            ViewUtils.setInputText(page.quantityEditText, abs(target - currentAssets).toString())
            dialog.dismiss()
        }

        fun updateFundAmountText(tradableAmount: Long, tradableAmountString: String, view: View, itemView: View) {
            // A negative balance is written with a leading minus before the formatted amount.
            val prefix = if (tradableAmount < 0) "-" else ""
            view.fundEditText.setText(prefix + tradableAmountString)
        }

        fun updateTabLayouts(view: View) {
            // Tab 0 shows the round-assets inputs and tab 1 the fund inputs.
            val isCurrencySelected = view.tabLayout.selectedTabPosition == 0
            view.roundAssetsLayout.setVisibilityState(isCurrencySelected)
            view.byCapitalLayout.setVisibilityState(!isCurrencySelected)
        }

        fun startRefreshLoop(page: AddOrderPage, mIndex: Ref.IntRef, mTime: Ref.LongRef) {
            if (page.autoFillEnabled) {
                synchronized(mIndex.element) {
                    // Each edit moves the deadline to now + 700 ms and takes a new index, and the
                    // check runs after 750 ms. With edits at 0 and 300 ms, the 750 ms check fails
                    // and the 1,050 ms check triggers one refresh.
                    mTime.element = DateUtils.currentMillis() + 700
                    val index = ++mIndex.element

                    Handler().postDelayed({ checkRefreshTimer(mTime, mIndex, index, page) }, 750)
                }
            }
        }
        fun getPriceInfo(context: Context, order: Order) :String{
            var priceInfo = ""
            // A zero price is left out along with the " | " separator.
            if (order.price != 0L) {
                priceInfo += NumberFormatter.formatLong(order.price)
                priceInfo += " | "
            }
            // Orders without a price show only the quantity, without the price or separator.
            return priceInfo + NumberFormatter.formatLong(order.quantity)
        }
        fun getPriceInfo(context: Context, price: Long, quantity:Long) :String{
            var priceInfo = ""
            // This version always shows the price, zero included, followed by " | " and the
            // quantity.
            priceInfo += NumberFormatter.formatLong(price)
            priceInfo += " | "
            return priceInfo + NumberFormatter.formatLong(quantity)

        }
    }
}
