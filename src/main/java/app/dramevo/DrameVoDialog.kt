/*
 * Shows a quick-order dialog for one instrument and places a buy or sell order from it. The
 * instrument row, the bid/ask table and the top prices are redrawn from InstrumentRepository by
 * RepeatingTask objects kept in updateWatches, which onDestroy cancels. Taps and long presses on
 * table cells and price fields copy values into the price and quantity fields. The buy and sell
 * buttons check those fields, build an Order and hand it to PriceTooltipHelper. While the dialog
 * lives it holds a push subscription for the instrument and blurs the activity's page behind it.
 */
package app.dramevo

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
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import co.belnetro.helper.ui.view.LightTextView
import co.belnetro.helper.ui.view.LightTextViewAutoFit
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.agreement.AgreementContentPage
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.nowMillis
import com.cylaren.trader.controller.helper.extension.setValueRange
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showToast
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.view.BlurringView
import com.cylaren.trader.controller.instrument.InstrumentPage
import com.daimajia.swipe.SwipeLayout
import app.dto.StockInfo
import app.context.ViewIds
import app.marketwatch.MarketWatchFragment
import app.media.ActivityProvider
import app.media.NumberFormatter
import app.order3.Order
import app.order2.PushManager
import app.data.instrument.InstrumentRepository
import app.settings3.AppSettings
import app.ui.tooltip.PriceTooltipHelper
import app.settings.TradingSettings
import app.ui.AnalyticsLogger
import app.media.DialogHelper
import helper.UiHelper
import app.ui.RepeatingTask
import app.ui.AnalyticsTracker
import util.ViewUtils
import java.util.Date

/**
 * The no-argument constructor lets the framework recreate the fragment; the secondary constructor
 * only fills the arguments that the getters below read.
 */
class DrameVoDialog() : DialogFragment() {

    /** The instrument and the flag are kept in the arguments, so the framework can rebuild the dialog. */
    constructor(instrument: StockInfo, prefillOrder: Boolean) : this() {
        arguments = bundleOf("instrument" to instrument, "prefillOrder" to prefillOrder)
    }

    /**
     * Read from the arguments on each access, so it fails if the dialog was built without the
     * secondary constructor.
     */
    val instrument: StockInfo get() = requireArguments().getSerializable("instrument") as StockInfo
    val prefillOrder: Boolean get() = requireArguments().getBoolean("prefillOrder")

    /**
     * Only passed as extras to InstrumentPage in openInstrumentPage; nothing in this class changes
     * either sort value.
     */
    var sortItem = 12
    var sortType = 0
    /**
     * The instrument whose pushes are subscribed; null before switchInstrument runs and after
     * clearCurrentInstrument.
     */
    var currentInstrument: StockInfo? = null

    /**
     * Every refresh task is registered here so onDestroy can cancel them, and they stop writing to
     * views of a destroyed dialog.
     */
    val updateWatches = ArrayList<RepeatingTask>()

    companion object {
        // Runs on each tick of the table's RepeatingTask. The row values come from the repository
        // copy of the instrument, while the passed instrument supplies updateTime, the row count
        // parity and the price thresholds.
        fun bindBidAskRows(
            instrument: StockInfo,
            updateWatch: RepeatingTask,
            mainLayout: LinearLayout,
            onValueClick: (TextView, Boolean) -> Unit,
            onValueLongClick: (List<TextView>, Boolean) -> Unit
        ) {
            val stock = InstrumentRepository.findByIsin(instrument.isin)
            // Redraws only when the instrument changed after the last redraw; storing the current
            // time afterwards makes the next tick a no-op until a newer update arrives.
            if (instrument.updateTime > updateWatch.timestamp && stock != null) {
                updateWatch.timestamp = Date().nowMillis()
                // Row views are taken by index, so mainLayout must already hold at least as many
                // rows as the repository list has levels; setupBidAskTable sizes it from
                // instrument.bidAskList.
                stock.bidAskList.forEachIndexed { index, bidAsk ->
                    val row = mainLayout.getChildAt(index)
                    // Stripes are set by parity against the list size. With 5 levels, rows 1 and 3
                    // get the secondary color and rows 0, 2 and 4 the primary; with 4 levels, rows
                    // 0 and 2 get the secondary one.
                    val backgroundColor =
                        if (index % 2 == instrument.bidAskList.size % 2) ActivityProvider.getColor2(R.color.secondaryTableRow) else ActivityProvider.getColor2(
                            R.color.primaryTableRow
                        )
                    row.setBackgroundColor(backgroundColor)
                    mapOf(
                        row.findViewById<LightTextView>(ViewIds.askPriceTextView) to bidAsk.askPrice,
                        row.findViewById<LightTextView>(ViewIds.bidPriceTextView) to bidAsk.bidPrice,
                        row.findViewById<LightTextView>(ViewIds.bidNumberTextView) to bidAsk.bidNumber,
                    ).forEach { (key, value) ->
                        DialogHelper.setLongText(key, value, false)
                        // The raw number goes into the tag, and the click handlers in setupDialog
                        // read it back instead of the formatted text; the quantity sum there casts
                        // the tags to Long.
                        key.tag = value
                    }

                    mapOf(
                        row.findViewById<LightTextView>(ViewIds.askNumberTextView) to bidAsk.askNumber,
                        row.findViewById<LightTextView>(ViewIds.askQuantityTextView) to bidAsk.askQuantity,
                        row.findViewById<LightTextView>(ViewIds.bidQuantityTextView) to bidAsk.bidQuantity,
                    ).forEach { (key, value) ->
                        DialogHelper.setLongText(key, value)
                        key.tag = value
                    }

                    val tableOutboundTextColor = ActivityProvider.getColor2(R.color.tableOutboundText)
                    // A price outside the instrument's lower and upper thresholds paints the three
                    // ask cells in the out-of-range color; the bid check below does the same for
                    // the bid side.
                    if (bidAsk.askPrice < instrument.lowerPriceThreshold || bidAsk.askPrice > instrument.upperPriceThreshold) {
                        row.findViewById<TextView>(ViewIds.askNumberTextView).setTextColor(tableOutboundTextColor)
                        row.findViewById<TextView>(ViewIds.askQuantityTextView).setTextColor(tableOutboundTextColor)
                        row.findViewById<TextView>(ViewIds.askPriceTextView).setTextColor(tableOutboundTextColor)
                    }
                    if (bidAsk.bidPrice < instrument.lowerPriceThreshold || bidAsk.bidPrice > instrument.upperPriceThreshold) {
                        row.findViewById<TextView>(ViewIds.bidNumberTextView).setTextColor(tableOutboundTextColor)
                        row.findViewById<TextView>(ViewIds.bidQuantityTextView).setTextColor(tableOutboundTextColor)
                        row.findViewById<TextView>(ViewIds.bidPriceTextView).setTextColor(tableOutboundTextColor)
                    }

                    // Pairs of (price, quantity): the price fills the price field, the quantity the quantity field
                    listOf<LightTextView>(
                        row.findViewById(ViewIds.bidPriceTextView),
                        row.findViewById(ViewIds.bidQuantityTextView),
                        row.findViewById(ViewIds.askPriceTextView),
                        row.findViewById(ViewIds.askQuantityTextView)
                    ).chunked(2).forEach { item ->
                        item[0].setOnClickListener { onBidClick(onValueClick, item, it) }
                        // For both the bid pair and the ask pair, the second cell is the quantity,
                        // so onAskClick sends it with false and it fills the quantity field.
                        item[1].setOnClickListener { onAskClick(onValueClick, item, it) }
                    }

                    listOf<LightTextView>(
                        row.findViewById(ViewIds.bidQuantityTextView),
                        row.findViewById(ViewIds.askQuantityTextView)
                    ).forEach {
                        // Long press on a quantity cell sums the depth down to this row; see
                        // onQuantityLongClick.
                        it.setOnLongClickListener { textView -> onQuantityLongClick(row, mainLayout, onValueLongClick, index, textView) }
                    }
                    PriceTooltipHelper.bindRow(row, index, instrument)
                }
            }
        }

        // Builds the list for a cumulative quantity. Pressing the bid quantity of row 2 yields
        // [row 2, row 1, row 0] bid quantity views; with tags 100, 50 and 30 the quantity field
        // ends up as 180.
        fun onQuantityLongClick(
            row: View,
            mainLayout: LinearLayout,
            onValueLongClick: (List<TextView>, Boolean) -> Unit,
            index: Int,
            textView: View
        ): Boolean {
            // Collects the pressed quantity together with the same-side quantities of all rows above it
            val list = arrayListOf(textView as TextView).apply {
                // The side is chosen by comparing the pressed view with this row's bid quantity
                // view; anything else is taken as the ask side.
                for (i in (index - 1) downTo 0)
                    add(if (textView == row.findViewById<LightTextView>(ViewIds.bidQuantityTextView)) mainLayout.getChildAt(i).findViewById<LightTextView>(
                        ViewIds.bidQuantityTextView) else mainLayout.getChildAt(i).findViewById<LightTextView>(ViewIds.askQuantityTextView))
            }
            // False marks the values as quantities.
            onValueLongClick(list, false)
            // Returning true consumes the long press, so the short-click handler of the same cell
            // does not also fire.
            return true
        }

        // Fills the header prices from the repository copy and does nothing if the isin is not
        // found. The buy price is the first ask and the sell price the first bid, so the list
        // needs at least one level.
        fun bindTopPrices(instrument: StockInfo, dialog: DrameVoDialog) {
            InstrumentRepository.findByIsin(instrument.isin)?.let {
                // These views get no tag, so tapping them later copies their displayed text into
                // the price field.
                mapOf(
                    dialog.requireView().findViewById<LightTextViewAutoFit>(ViewIds.tradeLastTextView) to it.lastTradePrice,
                    dialog.requireView().findViewById<LightTextViewAutoFit>(ViewIds.buyPriceTextView) to it.bidAskList[0].askPrice,
                    dialog.requireView().findViewById<LightTextViewAutoFit>(ViewIds.sellPriceTextView) to it.bidAskList[0].bidPrice,
                    dialog.requireView().findViewById<LightTextViewAutoFit>(ViewIds.upperPriceTextView) to it.upperPriceThreshold,
                    dialog.requireView().findViewById<LightTextViewAutoFit>(ViewIds.lowerPriceTextView) to it.lowerPriceThreshold,
                ).forEach { (key, value) ->
                    DialogHelper.setLongText(key, value, false)
                }

            }
        }

        fun openAgreementPage(dialog: DrameVoDialog, instrument: StockInfo, view: View) {
            // The agreement id is passed as a string under "code"; setupButtons shows this entry
            // only when the id is not null.
            val bundle = bundleOf("code" to instrument.agrementId.toString())
            val intent = dialog.requireContext().createIntent(AgreementContentPage::class.java, bundle)
            listOf<Int>().forEach { intent.addFlags(it) }
            dialog.startActivity(intent)
        }

        // Handler for both the buy and sell buttons. withInstrument supplies the limits and
        // instrument the order data; setupButtons passes the same object for both.
        fun onDrameVoClick(dialog: DrameVoDialog, withInstrument: StockInfo, instrument: StockInfo, view: TextView, view1: View) {
            dialog.activity?.let { activity ->
                AnalyticsLogger.logWithParam("buy_sell_button_clicked", "source", "quick_order")
                AnalyticsTracker.completeEvent("order")

                val priceEditText = dialog.requireView().findViewById<EditText>(ViewIds.priceEditText)
                // Checks run in order: empty price, empty quantity, price range, quantity range.
                // The first failure shows a toast and leaves the dialog open with its input.
                if (priceEditText.text.isEmpty()) {
                    dialog.context?.showToast(R.string.order_price_empty)
                    return@let
                }

                val quantityEditText = dialog.requireView().findViewById<EditText>(ViewIds.quantityEditText)
                if (quantityEditText.text.isEmpty()) {
                    dialog.context?.showToast(R.string.order_quantity_empty)
                    return@let
                }

                val price = NumberFormatter.parseNumber(priceEditText.text.toString())
                val quantity = NumberFormatter.parseNumber(quantityEditText.text.toString())

                // Both thresholds are inclusive: with limits 1000 and 1200, prices 1000 and 1200
                // pass and 999 fails.
                if (price < withInstrument.lowerPriceThreshold || price > withInstrument.upperPriceThreshold) {
                    dialog.context?.showToast(R.string.order_price_error)
                    return@let
                }

                // The quantity must be at least 1 and at most scaledMaximumOrderQuantity, which is
                // the same bound given to the quantity field in setupButtons.
                if (quantity !in 1L..withInstrument.scaledMaximumOrderQuantity) {
                    dialog.context?.showToast(R.string.order_quantity_error)
                    return@let
                }

                // The side comes from the button tag, 1 for buy and 2 for sell, as set in
                // setupButtons.
                val order = dialog.createOrder(instrument, price, quantity, view.tag as Int)
                // The trailing lambda clears both input fields.
                PriceTooltipHelper.placeOrder(activity, order, instrument, false) {
                    listOf(
                        dialog.requireView().findViewById<EditText>(ViewIds.priceEditText),
                        dialog.requireView().findViewById<EditText>(ViewIds.quantityEditText)
                    ).forEach {
                        it.setText("")
                    }
                }
                // The dialog is dismissed right after the order is handed over, without waiting
                // for that callback.
                dialog.dismiss()
            }
        }

        // Sends the first view of the pair with true, so it lands in the price field.
        fun onBidClick(onValueClick: (TextView, Boolean) -> Unit, item: List<TextView>, view: View) {
            onValueClick(item.get(0), true)
        }

        // Sends the second view of the pair with false, so it lands in the quantity field.
        fun onAskClick(onValueClick: (TextView, Boolean) -> Unit, item: List<TextView>, view: View) {
            onValueClick(item.get(1), false)
        }

        fun onInstrumentItemClick(dialog: DrameVoDialog, instrument: StockInfo, view: View) {
            dialog.openInstrumentPage(instrument.isin)
        }

        fun onPriceIncrease(dialog: DrameVoDialog, view: View) {
            dialog.requireView().findViewById<EditText>(ViewIds.priceEditText).let {
                dialog.increment(it)
            }
        }

        fun onPriceDecrease(dialog: DrameVoDialog, view: View) {
            dialog.requireView().findViewById<EditText>(ViewIds.priceEditText).let {
                dialog.decrement(it)
            }
        }

        fun onQuantityIncrease(dialog: DrameVoDialog, view: View) {
            dialog.requireView().findViewById<EditText>(ViewIds.quantityEditText).let {
                dialog.increment(it)
            }
        }

        fun onQuantityDecrease(dialog: DrameVoDialog, view: View) {
            dialog.requireView().findViewById<EditText>(ViewIds.quantityEditText).let {
                dialog.decrement(it)
            }        }

        // Connected to the five header prices; the plain handler from setupDialog copies them into
        // the price field without animation.
        fun onPriceFieldClick(onValueClick: (TextView, Boolean) -> Unit, priceTextView: LightTextViewAutoFit, view: View) {
            onValueClick(priceTextView, true)
        }

        fun onMultiPartHintClick(dialog: DrameVoDialog, view: View) {
            dialog.context?.showToast(R.string.multi_part_order_hint)
        }

        // Rebinds the instrument row with the repository copy, which is null when the isin is not
        // found there.
        fun refreshInstrumentItem(dialog: DrameVoDialog, view: View, instrument: StockInfo) {
            dialog.getMarketWatchFragment().bindRow(view, InstrumentRepository.findByIsin(instrument.isin))
        }

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fast_order, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDialog()
    }

    /**
     * Order matters: the push subscription starts first, the quantity field gets its default in
     * setupButtons, and prefillFromOrder runs last so the previous order's values overwrite that
     * default.
     */
    fun setupDialog() {
        switchInstrument(instrument)
        // A transparent window background and full width let the layout's own shape show over the
        // blurred page.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        showBlur()

        // Prefers the tag, the raw value stored by bindBidAskRows, and falls back to the visible
        // text for views without a tag.
        val onValueClick: (TextView, Boolean) -> Unit = { textView, isPrice ->
            val text = textView.tag?.toString() ?: textView.text
            if (isPrice)
                requireView().findViewById<EditText>(ViewIds.priceEditText).setText(text)
            else
                requireView().findViewById<EditText>(ViewIds.quantityEditText).setText(text)
        }
        // Despite its name this one is passed to the table as the short-click handler, so tapping
        // a table cell animates the value into the target field and fills it when the animation
        // ends.
        val onValueLongClick: (TextView, Boolean) -> Unit = { textView, isPrice ->
            val editText = requireView().findViewById<EditText>(if (isPrice) ViewIds.priceEditText else ViewIds.quantityEditText)
            UiHelper.animateFlyingText(requireActivity(), requireView().findViewById<ConstraintLayout>(ViewIds.container), textView, editText, PointF(-6F, 0F), PointF(8F, 6F), textView.text.toString(), true) {
                onValueClick(textView, isPrice)
            }
        }
        // Used for the cumulative long press. Each view gets its own animation, and every
        // completion writes the same sum of all tags, so the field ends up with the total.
        val onValuesLongClick: (List<TextView>, Boolean) -> Unit = { textViews, isPrice ->
            val editText = requireView().findViewById<EditText>(if (isPrice) ViewIds.priceEditText else ViewIds.quantityEditText)
            textViews.forEach {
                UiHelper.animateFlyingText(requireActivity(), requireView().findViewById<ConstraintLayout>(ViewIds.container), it, editText, PointF(-10F, 0F), PointF(6F, 8F), it.text.toString(), true) {
                    editText.setText(textViews.map { textView -> textView.tag as Long }.sum().toString())
                }

            }
        }

        // The handler names change here: setupBidAskTable receives the animated single-value
        // handler as onValueClick and the summing handler as onValueLongClick.
        setupPriceBox(instrument)
        setupBidAskTable(requireView().findViewById<View>(ViewIds.bidAskBox), instrument, onValueLongClick, onValuesLongClick)
        setupButtons(instrument, onValueClick)

        // prefillOrder comes from the arguments given at construction.
        if (prefillOrder)
            prefillFromOrder()
    }

    /**
     * Does nothing when there is no last successful order for this instrument.
     */
    fun prefillFromOrder() {
        getAccountRepository().getLastSuccessOrder(instrument)?.let { order ->
            requireView().findViewById<EditText>(ViewIds.priceEditText)?.setText(order.price.toString())
            requireView().findViewById<EditText>(ViewIds.quantityEditText)?.setText(order.quantity.toString())
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before the dialog is created, which is why it is done in onCreate
        // and not in onViewCreated.
        setStyle(STYLE_NORMAL, R.style.DrameVoDialogAnimation)
    }

    /**
     * Places a market-watch style row for the instrument above the table, with the column header
     * bound by the parent MarketWatchFragment.
     */
    fun setupPriceBox(instrument: StockInfo) {
        val priceBox = requireView().findViewById<FrameLayout>(ViewIds.priceBox)
        createInstrumentItem(instrument).let {
            priceBox.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        val columnsLayout = requireView().findViewById<View>(ViewIds.columnsLayout)
        getMarketWatchFragment().bindTableHeader(columnsLayout, false)

        // Tapping this layout opens the full instrument page for the same isin.
        requireView().findViewById<LinearLayout>(ViewIds.mainLayout).setOnClickListener { onInstrumentItemClick(this, instrument, it) }
    }

    /**
     * Adds or removes row views until there is exactly one per level of instrument.bidAskList;
     * with 3 rows and 5 levels two rows are inflated, and with 7 rows two are removed.
     */
    fun setupBidAskTable(rootLayout: View, instrument: StockInfo, onValueClick: (TextView, Boolean) -> Unit, onValueLongClick: (List<TextView>, Boolean) -> Unit) {
        val mainLayout = rootLayout.findViewById<View>(ViewIds.mainLayout) as LinearLayout

        while (mainLayout.childCount > instrument.bidAskList.size) {
            mainLayout.removeViewAt(mainLayout.childCount - 1)
        }
        while (mainLayout.childCount < instrument.bidAskList.size) {
            mainLayout.addView(ViewUtils.inflate(requireContext(), R.layout.layout_bid_ask_item))
        }

        // The task closes over itself so bindBidAskRows can keep its last redraw time in the
        // task's timestamp.
        val updateWatch = RepeatingTask()
        updateWatch.start({ bindBidAskRows(instrument, updateWatch, mainLayout, onValueClick, onValueLongClick) }, false)
        updateWatches.add(updateWatch)
    }

    fun setupButtons(instrument: StockInfo, onValueClick: (TextView, Boolean) -> Unit): Unit? {
        // Keeps the header prices fresh through bindTopPrices; it is registered so onDestroy
        // cancels it.
        updateWatches.add(RepeatingTask({ bindTopPrices(instrument, this) }, false))

        // Order side, read back from the tag when the button is clicked
        requireView().findViewById<TextView>(ViewIds.fastBuyButton).tag = 1
        // Read back with an Int cast in onDrameVoClick, so these must stay Ints.
        requireView().findViewById<TextView>(ViewIds.fastSellButton).tag = 2

        // The agreement entry is shown only when the instrument has an agreement id.
        requireView().findViewById<LinearLayout>(ViewIds.gotoAgreementPageView).setVisibilityState(instrument.agrementId != null)
        requireView().findViewById<AppCompatButton>(ViewIds.gotoAgreementPageButton).setOnClickListener { openAgreementPage(this, instrument, it) }

        listOf(
            requireView().findViewById<TextView>(ViewIds.fastBuyButton),
            requireView().findViewById<TextView>(ViewIds.fastSellButton)
        ).forEach { button ->
            button.setOnClickListener { onDrameVoClick(this, instrument, instrument, button, it) }
        }

        requireView().findViewById<ImageView>(ViewIds.priceIncreaseButton).setOnClickListener { onPriceIncrease(this, it) }
        requireView().findViewById<ImageView>(ViewIds.priceDecreaseButton).setOnClickListener { onPriceDecrease(this, it) }
        requireView().findViewById<ImageView>(ViewIds.quantityIncreaseButton).setOnClickListener { onQuantityIncrease(this, it) }
        requireView().findViewById<ImageView>(ViewIds.quantityDecreaseButton).setOnClickListener { onQuantityDecrease(this, it) }

        listOf(
            requireView().findViewById<LightTextViewAutoFit>(ViewIds.tradeLastTextView),
            requireView().findViewById<LightTextViewAutoFit>(ViewIds.buyPriceTextView),
            requireView().findViewById<LightTextViewAutoFit>(ViewIds.sellPriceTextView),
            requireView().findViewById<LightTextViewAutoFit>(ViewIds.upperPriceTextView),
            requireView().findViewById<LightTextViewAutoFit>(ViewIds.lowerPriceTextView)
        ).forEach { priceTextView ->
            priceTextView.setOnClickListener { onPriceFieldClick(onValueClick, priceTextView, it) }
        }

        // The hint shows maximumOrderQuantity, while the accepted upper bound below is
        // scaledMaximumOrderQuantity.
        requireView().findViewById<EditText>(ViewIds.quantityEditText).hint = getString(R.string.maximum_hint, instrument.maximumOrderQuantity.formatLong())

        NumberFormatter.bindNumberFormatting(requireView().findViewById<EditText>(ViewIds.priceEditText))
        NumberFormatter.bindNumberFormatting(requireView().findViewById<EditText>(ViewIds.quantityEditText))

        requireView().findViewById<EditText>(ViewIds.priceEditText).apply {
            // The bounds are passed as functions, not as fixed numbers, and match the inclusive
            // range checked in onDrameVoClick.
            setValueRange({ instrument.lowerPriceThreshold }, { instrument.upperPriceThreshold })
        }

        requireView().findViewById<EditText>(ViewIds.quantityEditText).apply {
            // The hint icon is visible only for quantities from maximumOrderQuantity up to
            // scaledMaximumOrderQuantity. With 1000 and 5000, a quantity of 3000 shows it and 500
            // hides it.
            setValueRange({ 1L }, { instrument.scaledMaximumOrderQuantity }, onRangeCheck = { _ ->
                val quantity = NumberFormatter.parseNumber(requireView().findViewById<EditText>(ViewIds.quantityEditText).text.toString())
                val maximumQuantity = instrument.maximumOrderQuantity
                val condition = quantity <= instrument.scaledMaximumOrderQuantity && maximumQuantity <= quantity
                requireView().findViewById<AppCompatImageView>(ViewIds.quantityHintImageView).visibility = if (condition) View.VISIBLE else View.GONE
            })
        }

        // The icon's tap explains that case with a toast.
        requireView().findViewById<AppCompatImageView>(ViewIds.quantityHintImageView).setOnClickListener { onMultiPartHintClick(this, it) }

        // Returns null when the default quantity is not positive. Otherwise it writes it into the quantity
        // field and returns that result.
        return appSettings().getDefaultQuantity().takeIf { it > 0L }?.let { quantity ->
            ViewUtils.setInputText(requireView().findViewById<EditText>(ViewIds.quantityEditText), quantity.toString())
        }
    }

    /**
     * Switching to the same isin is a no-op. Otherwise the new instrument is subscribed, with the
     * previous one passed along, and becomes current.
     */
    fun switchInstrument(instrument: StockInfo) {
        if (instrument.isin == currentInstrument?.isin)
            return
        PushManager.subscribe("", instrument, currentInstrument)
        currentInstrument = instrument
    }

    /**
     * Safe to call twice: the second call finds null and does nothing.
     */
    fun clearCurrentInstrument() {
        currentInstrument?.let {
            PushManager.unsubscribeInstrument("", it)
            currentInstrument = null
        }
    }

    /**
     * Teardown order: the push subscription ends, every refresh task is cancelled and the list is
     * emptied, and then the page blur is removed.
     */
    override fun onDestroy() {
        clearCurrentInstrument()
        updateWatches.forEach { it.cancel() }
        updateWatches.clear()

        removeBlur()

        super.onDestroy()
    }

    /**
     * Works only when the host activity has a blurView; the page layout behind it becomes the
     * blurred content.
     */
    fun showBlur() {
        activity?.findViewById<BlurringView>(R.id.blurView)?.let { blurringView ->
            val contentView = requireActivity().findViewById<View>(R.id.pageLayout)
            blurringView.setBlurredView(contentView)
            blurringView.show()
        }
    }

    fun removeBlur() {
        activity?.findViewById<BlurringView>(R.id.blurView)?.hide()
    }

    /**
     * Builds the order from the dialog's values. orderSide is 1 or 2 from the button tags, and the
     * source is marked as "quick".
     */
    fun createOrder(instrument: StockInfo, price: Long, quantity: Long, orderSide: Int) = Order().apply {
        val settings = appSettings()
        val resources = this@DrameVoDialog.resources
        // With no selected account the order is built with account id 0.
        val bankAccountId = settings.findSelectedAccount(resources)?.id ?: 0

        this.bankAccountId = bankAccountId
        this.decisionId = 0L
        this.orderSide = orderSide
        this.validityType = 1
        this.instrumentName = instrument.name
        this.instrumentId = instrument.instrumentId

        this.price = price
        this.quantity = quantity
        this.from = "quick"
    }

    /**
     * Casts the parent fragment, so the dialog must be shown as a child of a MarketWatchFragment;
     * the other helpers that use it depend on this too.
     */
    fun getMarketWatchFragment(): MarketWatchFragment {
        return (parentFragment as MarketWatchFragment)
    }

    /**
     * Swipe is turned off because the row is display-only here. It is first bound with the given
     * instrument, then refreshed from the repository by the registered task.
     */
    fun createInstrumentItem(instrument: StockInfo): View {
        val instrumentItem = ViewUtils.inflate(requireContext(), R.layout.layout_table_instrument_item)

        instrumentItem.findViewById<SwipeLayout>(ViewIds.swipeLayout).setSwipeEnabled(false)
        instrumentItem.findViewById<LightTextViewAutoFit>(ViewIds.nameTextView).text = instrument.name

        updateWatches.add(RepeatingTask({ refreshInstrumentItem(this, instrumentItem, instrument) }, false))

        getMarketWatchFragment().bindRow(instrumentItem, instrument)

        return instrumentItem
    }

    /**
     * The page gets the isins of the selected market watch list for paging, together with the sort
     * values, the chosen isin and openType 2.
     */
    fun openInstrumentPage(isin: String) {
        Intent(context, InstrumentPage::class.java).apply {
            MarketWatchFragment.selectedMarketWatchDto.instruments.map { it.isin }.let {
                putStringArrayListExtra("isin_list", ArrayList(it))
            }
            putExtra("sortType", sortType)
            putExtra("sortItem", sortItem)
            putExtra("isin", isin)
            putExtra("openType", 2)
            startActivity(this)
        }

    }

    /**
     * Returns the TradingSettings object used to look up the last successful order.
     */
    fun getAccountRepository() = TradingSettings
    /**
     * Builds a new AppSettings on every call.
     */
    fun appSettings() = AppSettings()

    fun increment(quantityEditText: EditText) = adjustValue(quantityEditText, 1)
    fun decrement(quantityEditText: EditText) = adjustValue(quantityEditText, -1)

    /**
     * Used for both the price and the quantity field, always in steps of 1 with no upper limit
     * here.
     */
    fun adjustValue(quantityEditText: EditText, change: Int) {
        val quantity = NumberFormatter.parseNumber(quantityEditText.text.toString())
        // A decrement that would go below 1 is ignored: 1 stays 1, and 5 becomes 4.
        if (change == -1 && quantity - 1 < 1)
            return
        ViewUtils.setInputText(quantityEditText, (quantity + change * 1L).toString())
    }
}
