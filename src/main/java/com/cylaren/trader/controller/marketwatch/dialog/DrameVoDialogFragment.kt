/*
 * Shows a quick buy/sell dialog for one instrument over a blurred host page. The dialog holds a
 * market-watch row, a table of bid/ask levels, the last and limit prices, and price and quantity
 * inputs with step buttons. Setup runs from onViewCreated and subscribes the instrument on
 * InstrumentStream. It also registers UpdateWatch callbacks that look the instrument up again by
 * ISIN and redraw the row, the depth table and the prices. A buy or sell press checks the inputs
 * against the instrument's limits, builds an Order and passes it to OrderActions before
 * dismissing, and onDestroy stops every watch, unsubscribes and hides the blur.
 */
package com.cylaren.trader.controller.marketwatch.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import co.belnetro.helper.ui.view.LightTextView
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.agreement.AgreementContentPage
import com.cylaren.trader.controller.helper.extension.bindRange
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showAlert
import com.cylaren.trader.controller.helper.extension.showAlertMessage
import com.cylaren.trader.controller.helper.extension.showIf
import com.cylaren.trader.controller.helper.extension.toGroupedString
import com.cylaren.trader.controller.helper.extension.toTimestamp
import com.cylaren.trader.controller.helper.view.BlurringView
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.cylaren.trader.controller.marketwatch.MarketWatchFragment
import com.daimajia.swipe.SwipeLayout
import common.Analytics
import common.Events
import common.Formatter
import common.UpdateWatch
import java.util.ArrayList
import java.util.Date
import market.InstrumentLookup
import model.BidAskLevel
import model.Instrument
import order.Order
import realtime.InstrumentStream
import selection.SelectionState
import storage.AssetSettings
import trading.OrderActions
import ui.ViewHelper
import util.AmountFormatter
import util.ColorResolver
import views.ViewIds

/**
 * The instrument comes in through the constructor. When loadSavedOrder is true, setup fills the
 * inputs from the order saved for it in AssetSettings. The dialog must be shown as a child of
 * MarketWatchFragment, because getMarketWatch casts parentFragment.
 */
class DrameVoDialogFragment(private val instrument: Instrument, private val loadSavedOrder: Boolean) :
    DialogFragment() {
    /**
     * Every UpdateWatch made by this dialog is added here so onDestroy can stop them all; one
     * setup adds three: trade info, instrument row and bid/ask table.
     */
    private val updateWatchers = arrayListOf<UpdateWatch>()
    /**
     * Maps view ids to found views. Only non-null lookups are stored, and the map is cleared in
     * onDestroyView because its entries belong to the destroyed hierarchy.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Instrument now subscribed on InstrumentStream, or null once clearCurrentInstrument has run.
     */
    private var currentInstrument: Instrument? = null
    /**
     * sortType and sortItem are only read, as extras for the instrument page, and keep these
     * starting values within this class.
     */
    private var sortType: Int = 0
    private var sortItem: Int = 12

    /**
     * Returns the cached view or finds it in the fragment's root. The non-local return inside
     * getOrPut leaves the map untouched when there is no root or no such view, so a later call
     * tries again instead of caching null. Callers cast the result, so a null here throws at the
     * cast.
     */
    private fun findCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) { view?.findViewById(viewId) ?: return null }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_fast_order, container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the animation style applies to its
        // window.
        setStyle(STYLE_NORMAL, R.style.DrameVoDialogAnimation)
    }

    /**
     * Unsubscribes first, then stops and drops every watch so none keeps calling into this
     * fragment, then hides the host activity's blur.
     */
    override fun onDestroy() {
        clearCurrentInstrument()
        updateWatchers.forEach { it.stop() }
        updateWatchers.clear()
        hideBlur()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super so the next view hierarchy never gets stale cached views.
        clearViewCache()
    }

    /**
     * Order matters: the row, depth table and trade info are bound before restoreOrderFields, so a
     * restored quantity overwrites the default quantity written at the end of bindInstrumentViews.
     */
    private fun setupView() {
        setCurrentInstrument(instrument)

        // Transparent window background with full width and content height, so only the layout's
        // own shape shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        showBlur()

        // Writes the view's tag into the price input (isPrice true) or the quantity input. The tag
        // holds the raw Long stored by the depth redraw, and the displayed text is used only when
        // the tag is null.
        val onValueClickHandler: (TextView, Boolean) -> Unit = { view, isPrice ->
            val value = view.tag?.toString() ?: view.text
            if (isPrice) {
                (findCachedView(ViewIds.priceEditText) as EditText).setText(value)
            } else {
                (findCachedView(ViewIds.quantityEditText) as EditText).setText(value)
            }
        }

        // For depth-table taps it animates the tapped text from the cell to the target input
        // inside the container. Only when the animation completes does it write the value through
        // onValueClickHandler.
        val onBidAskValueClickHandler: (TextView, Boolean) -> Unit = { view, isPrice ->
            val editText =
                findCachedView(if (isPrice) ViewIds.priceEditText else ViewIds.quantityEditText) as EditText
            Formatter.animateValueTransfer(
                requireContext(),
                findCachedView(ViewIds.container) as ConstraintLayout,
                view,
                editText,
                PointF(-6f, 0f),
                PointF(8f, 6f),
                view.text.toString()
            ) {
                onValueClickHandler(view, isPrice)
            }
        }

        // For a long press on depth quantities, every collected cell animates into the input, and
        // each completion sets the input to the sum of all their Long tags. With tags 100, 250 and
        // 50 the input becomes 400, written once per animation with the same total. A tag that is
        // not a Long makes the cast throw.
        val onBidAskValueLongClickHandler: (List<TextView>, Boolean) -> Unit =
            { views, isPrice ->
                val editText =
                    findCachedView(if (isPrice) ViewIds.priceEditText else ViewIds.quantityEditText) as EditText
                for (view in views) {
                    Formatter.animateValueTransfer(
                        requireContext(),
                        findCachedView(ViewIds.container) as ConstraintLayout,
                        view,
                        editText,
                        PointF(-10f, 0f),
                        PointF(6f, 8f),
                        view.text.toString()
                    ) {
                        editText.setText(views.map { it.tag as Long }.sum().toString())
                    }
                }
            }


        // Puts the instrument row into priceBox and wires its click to the instrument page.
        addInstrumentRow(instrument)

        // bidAskBox holds the mainLayout that gets one inflated row per bid/ask level.
        val bidAskTable = findCachedView(ViewIds.bidAskBox) as View
        bindBidAskRows(
            bidAskTable,
            instrument,
            onBidAskValueClickHandler,
            onBidAskValueLongClickHandler
        )
        bindInstrumentViews(instrument, onValueClickHandler)

        // Saved values are applied last so they win over the defaults set above.
        if (loadSavedOrder) {
            restoreOrderFields()
        }
    }

    /**
     * Resubscribes only when the ISIN differs from the current one, and passes the previous
     * instrument along with the new one.
     */
    private fun setCurrentInstrument(instrument: Instrument) {
        if (instrument.isin == currentInstrument?.isin) {
            return
        }

        InstrumentStream.subscribe("", instrument, currentInstrument)
        currentInstrument = instrument
    }

    private fun clearCurrentInstrument() {
        // Does nothing when no instrument is subscribed.
        val previousInstrument = currentInstrument ?: return
        InstrumentStream.unsubscribe("", previousInstrument)
        currentInstrument = null
    }

    /**
     * Leaves the inputs as they are when AssetSettings has no saved order for this instrument;
     * otherwise writes price and quantity as plain toString text.
     */
    private fun restoreOrderFields() {
        val savedOrder = getRepository().savedOrder(instrument)
        if (savedOrder != null) {
            findCachedView(ViewIds.priceEditText)?.let {
                (it as EditText).setText(savedOrder.price.toString())
            }
            findCachedView(ViewIds.quantityEditText)?.let {
                (it as EditText).setText(savedOrder.quantity.toString())
            }
        }
    }

    /**
     * The return value is the result of the default-quantity write, or null when the default is
     * not above zero; setupView ignores it.
     */
    private fun bindInstrumentViews(instrument: Instrument, onValueClick: (TextView, Boolean) -> Unit): Unit? {
        // `this` in the lambda is the fragment, passed to the static updateTradeInfo so it can
        // reach the cached views.
        updateWatchers.add(UpdateWatch({ updateTradeInfo(instrument, this) }, false))

        // Tapping one of the price fields copies its value into the price input
        listOf<LightTextViewAutoFit>(
            findCachedView(ViewIds.tradeLastTextView) as LightTextViewAutoFit,
            findCachedView(ViewIds.buyPriceTextView) as LightTextViewAutoFit,
            findCachedView(ViewIds.sellPriceTextView) as LightTextViewAutoFit,
            findCachedView(ViewIds.upperPriceTextView) as LightTextViewAutoFit,
            findCachedView(ViewIds.lowerPriceTextView) as LightTextViewAutoFit
        ).forEach { textView: LightTextViewAutoFit ->
            textView.setOnClickListener {
                onValueClick(textView, true)
            }
        }

        (findCachedView(ViewIds.fastBuyButton) as TextView).setTag(1)
        (findCachedView(ViewIds.fastSellButton) as TextView).setTag(2)

        (findCachedView(ViewIds.gotoAgreementPageView) as LinearLayout).showIf(
            instrument.agreementCode != null
        )

        (findCachedView(ViewIds.gotoAgreementPageButton) as AppCompatButton).setOnClickListener {
            openAgreementPage(instrument)
        }

        // Both buttons share one handler; the tags set above, 1 on fastBuyButton and 2 on
        // fastSellButton, become the order's side.
        listOf(
            findCachedView(ViewIds.fastBuyButton) as TextView,
            findCachedView(ViewIds.fastSellButton) as TextView,
        ).forEach {
            // `it` is the button whose tag is read, and `view` is the clicked view, which the
            // handler does not use.
            it.setOnClickListener { view ->
                onDrameVoClick(instrument, it, view)
            }
        }

        (findCachedView(ViewIds.priceIncreaseButton) as ImageView).setOnClickListener {
            // The four step buttons change their input by one each, and the decrease ones stop at
            // 1 (see adjustText).
            onPriceIncrease(it)
        }
        (findCachedView(ViewIds.priceDecreaseButton) as ImageView).setOnClickListener {
            onPriceDecrease(it)
        }

        (findCachedView(ViewIds.quantityIncreaseButton) as ImageView).setOnClickListener {
            onQuantityIncrease(it)
        }
        (findCachedView(ViewIds.quantityDecreaseButton) as ImageView).setOnClickListener {
            onQuantityDecrease(it)
        }


        (findCachedView(ViewIds.quantityEditText) as EditText).hint =
            getString(R.string.maximum_hint, instrument.maxOrderQuantity.toGroupedString())

        // Both inputs get grouping watchers. Price is bound to lowerPrice..upperPrice and quantity
        // to 1..maxOrderQuantity, with the bounds read through lambdas each time.
        AmountFormatter.addGroupingWatcher(findCachedView(ViewIds.priceEditText) as EditText)
        AmountFormatter.addGroupingWatcher(findCachedView(ViewIds.quantityEditText) as EditText)

        (findCachedView(ViewIds.priceEditText) as EditText).bindRange({ instrument.lowerPrice },
            { instrument.upperPrice })
        (findCachedView(ViewIds.quantityEditText) as EditText).bindRange({ 1L },
            { instrument.maxOrderQuantity },
            onChangeHandler = {})

        // Prefills the quantity from a fresh SelectionState only when its default is above zero.
        return createCalculator().defaultQuantity().takeIf { it > 0L }
            ?.let { ViewHelper.setEditText(findCachedView(ViewIds.quantityEditText) as EditText, it.toString()) }
    }

    /**
     * Builds a new SelectionState on every call; the default quantity and the order's account each
     * come from their own instance.
     */
    private fun createCalculator(): SelectionState {
        return SelectionState()
    }

    /**
     * agreementCode goes through toString, so a null code would become the text "null"; showIf
     * above hides the link row in that case.
     */
    private fun openAgreementPage(instrument: Instrument) {
        startActivity(
            requireContext().createIntent(
                AgreementContentPage::class.java,
                bundleOf("code" to instrument.agreementCode.toString()),
            )
        )
    }

    /**
     * The checks run in order and stop at the first failure with an alert: empty price, empty
     * quantity, price outside lowerPrice..upperPrice (both ends allowed), quantity above
     * maxOrderQuantity, then quantity below 1. Example: with limits 100..120 and max 10, price 120
     * and quantity 5 pass, while price 121 shows order_price_error. Nothing runs when the fragment
     * has no activity.
     */
    private fun onDrameVoClick(
        instrument: Instrument,
        it: TextView,
        view: View
    ) {
        // Analytics and the event are logged on every press, before any validation.
        activity?.let { parentActivity ->
            Analytics.logEvent("buy_sell_button_clicked", "source", "quick_order")
            Events.track("order")

            val lowerLimit = instrument.lowerPrice
            val upperLimit = instrument.upperPrice

            if ((findCachedView(ViewIds.priceEditText) as EditText).text.isEmpty()) {
                context?.let {
                    it.showAlert(R.string.order_price_empty)
                }
                return
            }

            if ((findCachedView(ViewIds.quantityEditText) as EditText).text.isEmpty()) {
                context?.let {
                    it.showAlert(R.string.order_quantity_empty)
                }
                return
            }

            // Both texts are read with AmountFormatter.parse, the same class whose grouping
            // watcher is attached to these inputs.
            val price =
                AmountFormatter.parse((findCachedView(ViewIds.priceEditText) as EditText).text.toString())
            val quantity =
                AmountFormatter.parse((findCachedView(ViewIds.quantityEditText) as EditText).text.toString())

            if (price <= upperLimit && lowerLimit <= price) {
                if (quantity <= instrument.maxOrderQuantity) {
                    if (quantity >= 1) {
                        val type = it.tag as Int

                        val order = createOrderRequest(instrument, price, quantity, type)
                        // afterSubmit empties both inputs when OrderActions calls it.
                        placeOrder(parentActivity, order, instrument) {
                            listOf(
                                (findCachedView(ViewIds.priceEditText) as EditText),
                                (findCachedView(ViewIds.quantityEditText) as EditText),
                            ).forEach { editText ->
                                editText.setText("")
                            }
                        }

                        // Dismissal happens as soon as placeOrder returns, on the valid path only;
                        // failed checks keep the dialog open.
                        dismiss()
                    } else {
                        context?.let {
                            it.showAlert(R.string.order_quantity_error)
                        }
                    }
                } else {
                    // Only this alert includes the limit itself, formatted by AmountFormatter.
                    context?.let {
                        it.showAlertMessage(
                            getString(
                                R.string.maximum_order_quantity_alert,
                                AmountFormatter.format(instrument.maxOrderQuantity)
                            )
                        )
                    }
                }
            } else {
                context?.let {
                    it.showAlert(R.string.order_price_error)
                }
            }
        }
    }

    /**
     * The account comes from a new SelectionState, and accountId falls back to 0 when none is
     * selected. orderId starts at 0, side is the pressed button's tag, and validityType and source
     * are fixed for quick orders.
     */
    private fun createOrderRequest(
        instrument: Instrument,
        price: Long,
        quantity: Long,
        type: Int
    ): Order {
        with(Order()) {
            val calculator = createCalculator()
            val account = calculator.selectedAccount(resources)

            accountId = account?.id ?: 0

            orderId = 0L
            side = type
            validityType = 1
            symbol = instrument.name
            instrumentCode = instrument.instrumentCode
            this.price = price
            this.quantity = quantity
            source = "quick"

            return this
        }
    }

    private fun getRepository(): AssetSettings {
        // Hands back the AssetSettings object itself.
        return AssetSettings
    }

    private fun hideBlur() {
        // The blur view is looked up in the host activity; with no activity this does nothing.
        activity?.findViewById<BlurringView>(R.id.blurView)?.hide()
    }

    private fun showBlur() {
        val blurringView = activity?.findViewById<BlurringView>(R.id.blurView)
        // The blur is pointed at pageLayout before it is shown, so the page behind the dialog is
        // the view that gets blurred.
        blurringView?.setBlurredView(requireActivity().findViewById<View>(R.id.pageLayout))
        blurringView?.show()
    }

    /**
     * The step handlers ignore the clicked view and only choose which input to adjust.
     */
    private fun onPriceIncrease(view: View) {
        val editText = findCachedView(ViewIds.priceEditText) as EditText
        incrementText(editText)
    }

    private fun onPriceDecrease(view: View) {
        val editText = findCachedView(ViewIds.priceEditText) as EditText
        decrementText(editText)
    }

    private fun onQuantityIncrease(view: View) {
        val editText = findCachedView(ViewIds.quantityEditText) as EditText
        incrementText(editText)
    }

    private fun onQuantityDecrease(view: View) {
        val editText = findCachedView(ViewIds.quantityEditText) as EditText
        decrementText(editText)
    }

    private fun incrementText(editText: EditText) {
        adjustText(editText, 1)
    }

    private fun decrementText(editText: EditText) {
        adjustText(editText, -1)
    }

    /**
     * Parses the current text, adds plus or minus one and writes the result back through
     * ViewHelper. A decrement that would drop below 1 is skipped, so 1 stays 1 and 5 becomes 4.
     * Increments are written without a check in this method.
     */
    private fun adjustText(editText: EditText, increment: Int) {
        val amount = AmountFormatter.parse(editText.text.toString())
        val newAmount = amount + 1 * increment

        if (increment == -1 && newAmount < 1) {
            return
        }
        ViewHelper.setEditText(editText, newAmount.toString())
    }

    /**
     * The row fills priceBox's width, the parent MarketWatchFragment binds the column header, and
     * a click on mainLayout opens the instrument page.
     */
    private fun addInstrumentRow(instrument: Instrument) {
        (findCachedView(ViewIds.priceBox) as FrameLayout).addView(
            createInstrumentRow(instrument),
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )

        getMarketWatch().bindTableHeader(findCachedView(ViewIds.columnsLayout), false)

        (findCachedView(ViewIds.mainLayout) as LinearLayout).setOnClickListener {
            onRowClick(instrument, it)
        }
    }

    private fun onRowClick(instrument: Instrument, parent: View) {
        // Only the ISIN matters; the clicked view is not used.
        openInstrumentPage(instrument.isin)
    }


    /**
     * Inflates a market-watch row with swiping off and sets the name directly. Binding is left to
     * MarketWatchFragment, and a registered watch binds the row again from a fresh lookup.
     */
    private fun createInstrumentRow(instrument: Instrument): View {
        val view = ViewHelper.inflate(requireContext(), R.layout.layout_table_instrument_item)

        listOf<SwipeLayout>(
            view.findViewById(ViewIds.swipeLayout),
        ).forEach {
            it.setSwipeEnabled(false)
        }

        (view.findViewById<LightTextViewAutoFit>(ViewIds.nameTextView)).text =
            instrument.name

        updateWatchers.add(UpdateWatch({ refreshInstrumentRow(view, instrument) }, false))
        getMarketWatch().bindInstrumentRow(view, instrument)

        return view as View
    }

    private fun refreshInstrumentRow(view: View, instrument: Instrument) {
        // Looks the instrument up again by ISIN so the row shows the latest stored data, not the
        // constructor copy.
        getMarketWatch().bindInstrumentRow(view, InstrumentLookup.findByIsin(instrument.isin))
    }

    /**
     * The extras carry every ISIN in the market watch list, the sort settings, this instrument's
     * ISIN and openType 2.
     */
    private fun openInstrumentPage(isin: String) {
        val intent = Intent(context, InstrumentPage::class.java)
        intent.putStringArrayListExtra(
            "isin_list",
            ArrayList(MarketWatchFragment.watchList().instruments().map { it.isin })
        )

        intent.putExtra("sortType", sortType)
        intent.putExtra("sortItem", sortItem)
        intent.putExtra("isin", isin)
        intent.putExtra("openType", 2)

        startActivity(intent)
    }

    /**
     * Adds or removes children of mainLayout until there is one per bid/ask level of the
     * constructor instrument, reusing the rows already there. Example: 3 children and 5 levels
     * inflate two more, and 7 children remove the last two.
     */
    private fun bindBidAskRows(
        view: View,
        instrument: Instrument,
        onValueClick: (TextView, Boolean) -> Unit,
        onValueLongClick: (List<TextView>, Boolean) -> Unit,
    ) {
        val mainLayout = view.findViewById<View>(ViewIds.mainLayout) as LinearLayout

        while (mainLayout.childCount > instrument.bidAskLevels.size) {
            mainLayout.removeViewAt(mainLayout.childCount - 1)
        }

        while (mainLayout.childCount < instrument.bidAskLevels.size) {
            mainLayout.addView(ViewHelper.inflate(requireContext(), R.layout.layout_bid_ask_item))
        }

        // The watch is created first and the callback registered through watch(), because the
        // callback needs this same watch to read and set lastUpdateTime.
        val updateWatch = UpdateWatch()
        updateWatch.watch({
            updateBidAskRows(instrument, updateWatch, mainLayout, onValueClick, onValueLongClick)
        }, false)

        updateWatchers.add(updateWatch)
    }

    /**
     * These helpers are static, so they get the views, handlers and fragment they need as
     * arguments.
     */
    companion object {
        /**
         * Redraws every level row only when the looked-up instrument has a newer updateTime than
         * the last one drawn. It returns early when the lookup finds nothing.
         */
        private fun updateBidAskRows(
            instrument: Instrument,
            updateWatch: UpdateWatch,
            mainLayout: LinearLayout,
            onValueClick: (TextView, Boolean) -> Unit,
            onValueLongClick: (List<TextView>, Boolean) -> Unit,
        ) {
            val currentInstrument = InstrumentLookup.findByIsin(instrument.isin) ?: return

            if (currentInstrument.updateTime > updateWatch.lastUpdateTime) {
                // The stamp is the updateTime of the data last drawn, so a later update is redrawn
                // only if its updateTime is newer than that of the last redraw; both the
                // comparison and the levels drawn come from the fresh lookup.
                updateWatch.lastUpdateTime = currentInstrument.updateTime

                currentInstrument.bidAskLevels
                    .forEachIndexed { index, level: BidAskLevel ->
                        val row = mainLayout.getChildAt(index)

                        // Striping uses the constructor instrument's level count, so the last row
                        // always gets primaryTableRow. With 5 levels rows 1 and 3 are secondary
                        // and 0, 2 and 4 primary; with 4 levels rows 0 and 2 are secondary.
                        if (index % 2 == instrument.bidAskLevels.size % 2) {
                            row.setBackgroundColor(ColorResolver.getColor(R.color.secondaryTableRow))
                        } else {
                            row.setBackgroundColor(ColorResolver.getColor(R.color.primaryTableRow))
                        }

                        // askPrice, bidPrice and bidNumber go through formatPrice. askNumber and
                        // both quantities go through formatVolume below. Every cell also keeps its
                        // raw Long in its tag, which the tap and long-press handlers read.
                        mapOf<TextView, Long>(
                            (row.findViewById<LightTextView>(ViewIds.askPriceTextView) to level.askPrice),
                            (row.findViewById<LightTextView>(ViewIds.bidPriceTextView) to level.bidPrice),
                            (row.findViewById<LightTextView>(ViewIds.bidNumberTextView) to level.bidNumber),
                        ).forEach { (textView, value) ->
                            Formatter.formatPrice(textView, value, false)
                            textView.tag = value
                        }

                        (mapOf<TextView, Long>(
                            (row.findViewById<LightTextView>(ViewIds.askNumberTextView) to level.askNumber),
                            (row.findViewById<LightTextView>(ViewIds.askQuantityTextView) to level.askQuantity),
                            (row.findViewById<LightTextView>(ViewIds.bidQuantityTextView) to level.bidQuantity),
                        )).forEach { (textView, value) ->
                            Formatter.formatVolume(textView, value)
                            textView.tag = value
                        }

                        // When a side's price is outside the instrument's lower and upper limits,
                        // its number, quantity and price cells take the tableOutboundText colour.
                        val outboundTextColor = ColorResolver.getColor(R.color.tableOutboundText)

                        if (level.askPrice < instrument.lowerPrice || level.askPrice > instrument.upperPrice) {
                            listOf<TextView>(
                                row.findViewById<LightTextView>(ViewIds.askNumberTextView),
                                row.findViewById<LightTextView>(ViewIds.askQuantityTextView),
                                row.findViewById<LightTextView>(ViewIds.askPriceTextView),
                            ).forEach {
                                it.setTextColor(outboundTextColor)
                            }
                        }

                        if (level.bidPrice < instrument.lowerPrice || level.bidPrice > instrument.upperPrice) {
                            listOf<TextView>(
                                row.findViewById<LightTextView>(ViewIds.bidNumberTextView),
                                row.findViewById<LightTextView>(ViewIds.bidQuantityTextView),
                                row.findViewById<LightTextView>(ViewIds.bidPriceTextView),
                            ).forEach {
                                it.setTextColor(outboundTextColor)
                            }
                        }

                        // chunked(2) pairs each price with its quantity: a tap on a bid or ask
                        // price fills the price input, and a tap on its quantity fills the
                        // quantity input. Each redraw sets the listeners again, replacing the
                        // earlier ones.
                        listOf<TextView>(
                            row.findViewById<LightTextView>(ViewIds.bidPriceTextView),
                            row.findViewById<LightTextView>(ViewIds.bidQuantityTextView),
                            row.findViewById<LightTextView>(ViewIds.askPriceTextView),
                            row.findViewById<LightTextView>(ViewIds.askQuantityTextView),
                        ).chunked(2).forEach { item ->
                            item[0].setOnClickListener {
                                onValueClick(item[0], true)
                            }
                            item[1].setOnClickListener {
                                onValueClick(item[1], false)
                            }
                        }

                        listOf<TextView>(
                            row.findViewById<LightTextView>(ViewIds.bidQuantityTextView),
                            row.findViewById<LightTextView>(ViewIds.askQuantityTextView),
                        ).forEach {
                            // A long press on a quantity gathers that cell plus the same column in
                            // every row above it, from index-1 down to 0, and hands them over as
                            // quantities. Returning true consumes the press. Example: pressing row
                            // 2's bid quantity collects rows 2, 1 and 0.
                            it.setOnLongClickListener { view ->
                                val views = mutableListOf(view as TextView)
                                // Works out which column was pressed by comparing the view with
                                // this row's bid quantity cell.
                                val quantityViewId =
                                    if (view == row.findViewById<LightTextView>(ViewIds.bidQuantityTextView)) {
                                        ViewIds.bidQuantityTextView
                                    } else {
                                        ViewIds.askQuantityTextView
                                    }

                                // Collect the same column from all rows above the pressed one
                                for (i in (index - 1).downTo(0)) {
                                    views.add(mainLayout.getChildAt(i).findViewById<LightTextView>(quantityViewId))
                                }
                                onValueLongClick(views, false)
                                true
                            }
                        }

                        // Hands the row, its index and the constructor instrument to OrderActions
                        // for further per-row binding.
                        OrderActions.bindRow(row, index, instrument)
                    }
            }
        }

        /**
         * Fills last trade, best ask as buy price, best bid as sell price, and the upper and lower
         * limits from a fresh lookup. It reads level 0, so the instrument needs at least one
         * bid/ask level, and it returns early when the lookup finds nothing.
         */
        private fun updateTradeInfo(instrument: Instrument, invoker: DrameVoDialogFragment) {
            val currentInstrument = InstrumentLookup.findByIsin(instrument.isin) ?: return

            mapOf<LightTextViewAutoFit, Long>(
                (invoker.findCachedView(ViewIds.tradeLastTextView) as LightTextViewAutoFit) to currentInstrument.lastTradePrice,
                (invoker.findCachedView(ViewIds.buyPriceTextView) as LightTextViewAutoFit ) to currentInstrument.bidAskLevels[0].askPrice,
                (invoker.findCachedView(ViewIds.sellPriceTextView) as LightTextViewAutoFit) to currentInstrument.bidAskLevels[0].bidPrice,
                (invoker.findCachedView(ViewIds.upperPriceTextView) as LightTextViewAutoFit) to currentInstrument.upperPrice,
                (invoker.findCachedView(ViewIds.lowerPriceTextView) as LightTextViewAutoFit) to currentInstrument.lowerPrice,
            ).forEach { (textView, value) ->
                Formatter.formatPrice(textView, value, false)
            }
        }

    }

    private fun getMarketWatch(): MarketWatchFragment {
        // The cast throws when the dialog is not hosted by a MarketWatchFragment.
        return parentFragment as MarketWatchFragment
    }

    private fun placeOrder(activity: FragmentActivity, order: Order, instrument: Instrument, afterSubmit: () -> Unit) {
        // Passes the order and afterSubmit straight to OrderActions with false as the fourth
        // argument.
        OrderActions.placeOrder(activity, order, instrument, false, afterSubmit)
    }

    /**
     * Called from onDestroyView so findCachedView searches the new hierarchy next time.
     */
    private fun clearViewCache() = viewCache.clear()
}
