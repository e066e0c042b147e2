/*
 * Shows a form for placing an offline buy or sell order on one instrument, with its prices,
 * bid/ask table and the customer's tradable amount. onCreate reads the order side, and optionally
 * an instrument, from the intent extras. Without an instrument it opens the securities search page
 * for a result, and onActivityResult takes the chosen instrument or finishes. refreshInstrument
 * then binds the views and asks InstrumentRepository to load fresh data through
 * InstrumentLoadCallback. The fields orderSide, requestTypeIndex and validityTypeIndex are shared
 * state: updateRequestType reads them to choose which input fields are visible, and updateValidity
 * reads them to choose which validity choices are offered.
 */
package com.cylaren.trader.controller.order.offline

import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

import co.belnetro.helper.ui.view.AutoSizingTextView
import co.belnetro.helper.ui.view.LightTextView

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.broker.SearchSecuritiesPage
import com.cylaren.trader.controller.helper.BlurringView
import com.google.gson.FieldNamingPolicy

import toolkit.core.common.ActivityTracker
import toolkit.core.common.DateFormatter
import toolkit.core.common.Dialogs
import toolkit.core.common.Preferences
import toolkit.core.common.ViewUtils
import toolkit.core.common.ui.Fonts
import toolkit.core.common.ui.page.BaseActivity

import app.base.trader.data.model.Instrument
import app.base.trader.data.model.OrderModel
import app.base.trader.data.remote.api.InstrumentRepository
import app.base.trader.data.remote.api.OrderCache
import app.base.trader.data.store.Instruments
import app.base.trader.ui.common.PriceFormatter
import app.base.trader.ui.common.RefreshScheduler
import app.base.trader.ui.order.offline.BlurTouchListener
import app.base.trader.ui.order.offline.InstrumentLoadCallback
import app.base.trader.ui.order.offline.LongPressListener
import app.base.trader.ui.order.offline.PriceClickListener
import app.base.trader.ui.order.offline.QuantityClickListener
import app.base.trader.ui.order.offline.RefreshTask
import app.base.trader.ui.order.offline.ScrollChangedListener
import app.base.trader.ui.order.offline.SearchClickListener
import app.base.trader.ui.order.offline.SubmitClickListener
import kotlinx.android.synthetic.main.activity_add_offline_order.*
import support.common.util.ext.Utils
import unnamed.ShowToggleListener

import java.util.Calendar

class AddOfflineOrder : BaseActivity() {

    /**
     * Runs RefreshTask for this page. bindInstrument cancels and replaces it on each call, so only
     * the newest scheduler stays live, and onDestroy cancels it.
     */
    var refreshPriceViewsPlaceholder: RefreshScheduler? = null
    /**
     * Set from the "marketId" string extra in onCreate or from OrderModel.marketId in
     * onActivityResult.
     */
    var marketId = 0
    /**
     * Set from the "securityId" string extra in onCreate or from OrderModel.id in
     * onActivityResult.
     */
    var securityId = 0
    /**
     * Indexes the order-type string array for the current side. updateRequestType maps it to the
     * fund, price and quantity inputs that are visible.
     */
    var requestTypeIndex = 0
    /**
     * Non-null only while validityTypeIndex is 2. In that case updateValidity reads it with !!, so
     * the two fields must be changed together.
     */
    var validityDate: String? = null
    /**
     * One-based: updateValidity reads validity_type at validityTypeIndex - 1, so the default of 1
     * selects the first entry.
     */
    var validityTypeIndex = 1
    /**
     * The value 1 selects the buy strings, the buy order types and the positive button shape.
     * updateRequestType tests for 2 to pick the sell layout, and bindInstrument treats every value
     * other than 1 as sell.
     */
    var orderSide = 1
    /**
     * onCreate uses isInitialized on this property to decide between refreshing right away and
     * opening the search page first.
     */
    lateinit var instrument: Instrument
    /**
     * When non-null at finish, it is handed to OrderCache under "addOfflineOrderPage".
     */
    var pendingInstrument: Instrument? = null

    /**
     * Publishes pendingInstrument once before the activity closes. Clearing it means a second
     * finish call publishes nothing.
     */
    override fun finish() {
        pendingInstrument?.let {
            OrderCache.publish("addOfflineOrderPage", it)
            pendingInstrument = null
        }
        super.finish()
    }

    /**
     * Formats the price with PriceFormatter and stores the raw value in the view's tag. A tap
     * copies the value into priceEditText and moves the cursor to the end, but only while the
     * current request type shows the price input.
     */
    fun setPriceText(view: TextView, price: Long) {
        PriceFormatter.setNumber(view, price, false)
        view.tag = price
        view.setOnClickListener(View.OnClickListener {
            if (priceEditText.visibility == View.VISIBLE) {
                priceEditText.setText(price.toString())
                priceEditText.setSelection(priceEditText.text.length)
            }
        })
    }


    /**
     * Same as setPriceText, but formatted in quantity style and copied into quantityEditText. The
     * tap does nothing while the quantity input is hidden.
     */
    fun setQuantityText(view: TextView, quantity: Long) {
        PriceFormatter.setNumber(view, quantity, true)
        view.tag = quantity
        view.setOnClickListener(View.OnClickListener {
            if (quantityEditText.visibility == View.VISIBLE) {
                quantityEditText.setText(quantity.toString())
                quantityEditText.setSelection(quantityEditText.text.length)
            }
        })
    }

    /**
     * Binds the whole page to the current instrument. The scheduler is replaced, the instrument
     * views are filled, the fixed/scrollable button state is set from the current scroll position,
     * and the submit button, number inputs, request type and validity are wired.
     */
    fun bindInstrument() {
        actionBarTitle = "${instrument.name} (${instrument.stateTitle})"
        setToolbarActionButton(R.drawable.icon_search_white, SearchClickListener(this))

        // Cancelling the old scheduler first keeps repeated binds, for example after a new search
        // result, from leaving several refresh tasks running.
        refreshPriceViewsPlaceholder?.cancel()
        refreshPriceViewsPlaceholder = RefreshScheduler(RefreshTask(this), true)
        updateInstrumentViews()
        updateTradableButtons(false)

        // Each scroll change goes to ScrollChangedListener, which has access to this page.
        mainScroll.viewTreeObserver.addOnScrollChangedListener(ScrollChangedListener(this))
        bindTradableButtons()

        // The label and background both follow orderSide, so a buy (1) shows the buy text on the
        // positive shape and any other side shows the sell text on the negative shape.
        submitButton.setText(
            if (orderSide == 1) {
                R.string.submit_offline_buy_order
            } else {
                R.string.submit_offline_sell_order
            }
        )
        submitButton.setBackgroundResource(
            if (orderSide == 1) {
                R.drawable.shape_big_round_positive
            } else {
                R.drawable.shape_big_round_negative
            }
        )

        submitButton.setOnClickListener(SubmitClickListener(this))
        // All three order inputs get the same number formatting, whichever of them the request
        // type later shows.
        ViewUtils.formatNumberInput(fundEditText)
        ViewUtils.formatNumberInput(priceEditText)
        ViewUtils.formatNumberInput(quantityEditText)

        updateRequestType()
        updateValidity()

        showLessButton.setOnClickListener(ShowToggleListener(0, this))
        showMoreButton.setOnClickListener(ShowToggleListener(1, this))

        // Reloads only when the page is still active and the reload asks for a retry. It passes
        // force = true, unlike refreshInstrument, which passes false.
        connectionLayout.setOnReloadRequestListener { retry ->
            if (isActive && retry) {
                loadInstrument(this, true, instrument.isin)
            }
        }
    }

    /**
     * Fills every price, change, threshold and bid/ask view from instrument, then shows the
     * customer's tradable amount when an account holder is known.
     */
    fun updateInstrumentViews() {
        setPriceText(
            finalPriceTextView,
            instrument.finalPrice
        )
        setPriceText(
            lastTradePriceTextView,
            instrument.lastTradePrice
        )

        // Whether changes carry an explicit sign comes from the "show_number_sign" setting in
        // "settings.db", which defaults to false.
        val showSign = Preferences.get("settings.db", "show_number_sign", false)
        PriceFormatter.setChangeText(
            lastTradePriceChangeTextView,
            "${Utils.formatSigned(instrument.lastTradePercentChange, showSign)}% (${
                Utils.formatSigned(instrument.lastTradeChange, showSign)
            })",
            instrument.lastTradeChange
        )
        PriceFormatter.setChangeText(
            finalPriceChangeTextView,
            "${Utils.formatSigned(instrument.finalPricePercentChange, showSign)}% (${
                Utils.formatSigned(instrument.finalPriceChange, showSign)
            })",
            instrument.finalPriceChange
        )
        PriceFormatter.setNumber(
            tradesQuantityTextView,
            instrument.tradesQuantity,
            true
        )
        setPriceText(
            lowestTradePriceTextView,
            instrument.lowestTradePrice
        )
        setPriceText(
            highestTradePriceTextView,
            instrument.highestTradePrice
        )

        setPriceText(
            lowerPriceThresholdTextView,
            instrument.lowerPriceThreshold
        )
        setPriceText(
            upperPriceThresholdTextView,
            instrument.upperPriceThreshold
        )

        // Time of day as hhmm
        val timeOfDay = Calendar.getInstance()[Calendar.HOUR_OF_DAY] * 100 + Calendar.getInstance()[Calendar.MINUTE]
        // During trading hours the last trade price is emphasized, otherwise the final price
        val isTradingTime = (timeOfDay in 830..1230) &&
            (Calendar.getInstance()[Calendar.DAY_OF_WEEK] != Calendar.THURSDAY &&
                Calendar.getInstance()[Calendar.DAY_OF_WEEK] != Calendar.FRIDAY)

        // For example, 12:45 gives 1245, which is outside 830..1230, so the final price gets the
        // 22f bold style. Any Thursday or Friday is never counted as trading time here, whatever
        // the hour.
        if (isTradingTime) {
            with (finalPriceTextView) {
                textSize = 20f
                // Fonts.regular and Fonts.bold act as a lazy cache. The first use loads the face
                // from assets and stores it, and later calls reuse the stored face.
                typeface = Fonts.regular ?: Typeface.createFromAsset(
                    assets,
                    "fonts/FontRegular.ttf"
                ).also {
                    Fonts.regular = it
                }
            }

            with (lastTradePriceTextView) {
                textSize = 22f
                typeface = Fonts.bold ?: Typeface.createFromAsset(
                    assets,
                    "fonts/FontBold.ttf"
                ).also {
                    Fonts.bold = it
                }
            }
        } else {
            with (lastTradePriceTextView) {
                textSize = 20f
                typeface = Fonts.regular ?: Typeface.createFromAsset(
                    assets,
                    "fonts/FontRegular.ttf"
                ).also {
                    Fonts.regular = it
                }
            }

            with (finalPriceTextView) {
                textSize = 22f
                typeface = Fonts.bold ?: Typeface.createFromAsset(
                    assets,
                    "fonts/FontBold.ttf"
                ).also {
                    Fonts.bold = it
                }
            }
        }

        // Asset data is looked up by ISIN. When there is none, the whole asset section is removed
        // from the layout.
        val asset = Instruments.getAsset(instrument.isin)
        if (asset == null) {
            assetLayout.visibility = View.GONE
        } else {
            assetLayout.visibility = View.VISIBLE
            setQuantityText(
                numberOfSharesTextView,
                asset.numberOfShares
            )
            setPriceText(
                calculatedHeadLinePriceTextView,
                asset.calculatedHeadLinePrice.toLong()
            )
        }

        // Brings the table to exactly bidAskList.size rows by removing rows from the end or
        // inflating new ones. Existing rows are reused, and their views are overwritten below.
        val bidAskLayout = layoutBidAskTable.findViewById<View>(R.id.mainLayout) as LinearLayout

        while (bidAskLayout.childCount > instrument.bidAskList.size) {
            bidAskLayout.removeViewAt(bidAskLayout.childCount - 1)
        }
        while (bidAskLayout.childCount < instrument.bidAskList.size) {
            bidAskLayout.addView(inflateView(R.layout.layout_bid_ask_item))
        }

        // Row position, used for striping and passed to LongPressListener.
        var index = 0
        instrument.bidAskList.forEach { bidAsk ->
            val itemView = bidAskLayout.getChildAt(index)
            // Stripes the rows whose index parity matches the list size parity. With 5 rows, 5 % 2
            // = 1, so rows 1 and 3 get secondaryTableRow. If no activity is current, the color
            // falls back to 0.
            if (index % 2 == instrument.bidAskList.size % 2) {
                itemView.setBackgroundColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.secondaryTableRow)
                    } ?: 0
                )
            }

            PriceFormatter.setNumber(
                itemView.findViewById<LightTextView>(R.id.askNumberTextView),
                bidAsk.askNumber,
                true
            )
            setQuantityText(
                itemView.findViewById<LightTextView>(R.id.askQuantityTextView),
                bidAsk.askQuantity
            )
            setPriceText(
                itemView.findViewById<LightTextView>(R.id.askPriceTextView),
                bidAsk.askPrice
            )

            // The range is inclusive at both ends. With thresholds 1000..1200, an ask of 1200 uses
            // pageText, while 1250 uses tableOutboundText.
            if (bidAsk.askPrice in instrument.lowerPriceThreshold..instrument.upperPriceThreshold) {
                itemView.findViewById<LightTextView>(R.id.askNumberTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.pageText)
                    } ?: 0
                )

                itemView.findViewById<LightTextView>(R.id.askQuantityTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.pageText)
                    } ?: 0
                )

                itemView.findViewById<LightTextView>(R.id.askPriceTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.pageText)
                    } ?: 0
                )
            } else {
                itemView.findViewById<LightTextView>(R.id.askNumberTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.tableOutboundText)
                    } ?: 0
                )

                itemView.findViewById<LightTextView>(R.id.askQuantityTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.tableOutboundText)
                    } ?: 0
                )

                itemView.findViewById<LightTextView>(R.id.askPriceTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.tableOutboundText)
                    } ?: 0
                )
            }

            setPriceText(
                itemView.findViewById<LightTextView>(R.id.bidPriceTextView),
                bidAsk.bidPrice
            )
            setQuantityText(
                itemView.findViewById<LightTextView>(R.id.bidQuantityTextView),
                bidAsk.bidQuantity
            )
            setPriceText(
                itemView.findViewById<LightTextView>(R.id.bidNumberTextView),
                bidAsk.bidNumber
            )

            // Bid prices get the same inclusive threshold test as asks, coloring all three bid
            // cells alike.
            if (bidAsk.bidPrice in instrument.lowerPriceThreshold..instrument.upperPriceThreshold) {
                itemView.findViewById<LightTextView>(R.id.bidNumberTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.pageText)
                    } ?: 0
                )

                itemView.findViewById<LightTextView>(R.id.bidQuantityTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.pageText)
                    } ?: 0
                )

                itemView.findViewById<LightTextView>(R.id.bidPriceTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.pageText)
                    } ?: 0
                )
            } else {
                itemView.findViewById<LightTextView>(R.id.bidNumberTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.tableOutboundText)
                    } ?: 0
                )

                itemView.findViewById<LightTextView>(R.id.bidQuantityTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.tableOutboundText)
                    } ?: 0
                )

                itemView.findViewById<LightTextView>(R.id.bidPriceTextView).setTextColor(
                    ActivityTracker.currentActivity?.let {
                        ContextCompat.getColor(it, R.color.tableOutboundText)
                    } ?: 0
                )
            }

            // Each pair is a price view followed by its quantity view
            listOf<LightTextView>(
                itemView.findViewById(R.id.bidPriceTextView),
                itemView.findViewById(R.id.bidQuantityTextView),
                itemView.findViewById(R.id.askPriceTextView),
                itemView.findViewById(R.id.askQuantityTextView)
            ).chunked(2).forEach {
                // chunked(2) pairs each price view with the quantity view after it. Prices get
                // PriceClickListener and quantities get QuantityClickListener.
                it[0].setOnClickListener(PriceClickListener(this))
                it[1].setOnClickListener(QuantityClickListener(this))
            }

            listOf<LightTextView>(
                itemView.findViewById(R.id.bidQuantityTextView),
                itemView.findViewById(R.id.askQuantityTextView)
            ).forEach { textView ->
                textView.setOnLongClickListener(LongPressListener(this, index, itemView, bidAskLayout))
            }
            // Increments after every row, so it stays equal to the child position used by
            // getChildAt.
            ++index
        }

        // All three tradable amount views are left untouched when Instruments.accountHolder is
        // null.
        Instruments.accountHolder?.let { accountHolder ->
            listOf<AutoSizingTextView>(
                tradableButton.findViewById(R.id.fixedTradableAmountTextView),
                scrollableTradableButton.findViewById(R.id.scrollableTradableAmountTextView)
            ).forEach {
                PriceFormatter.setNumber(
                    it,
                    accountHolder.account.tradableAmount,
                    false
                )
            }

            PriceFormatter.setNumber(
                tradableCloseButton.findViewById<AutoSizingTextView>(
                    R.id.tradableAmountTextView
                ),
                accountHolder.account.tradableAmount,
                false
            )
        }

        // Every view update reattaches TradableButtonListener to both tradable buttons.
        bindTradableButtons()
    }

    // Switches between the fixed and the scrollable tradable buttons depending on the scroll position
    fun updateTradableButtons(delayed: Boolean) {
        if (delayed) {
            // Runs the same check 50 ms later on the calling thread's looper, instead of using the
            // sizes measured right now.
            Handler().postDelayed({ updateTradableButtons(false) }, 50)
        } else {
            // Example at density 2: mainScroll is 1000 high, so the threshold is 1000 - 100 = 900.
            // With mainList 1500 high and scrollY 400, remaining is 1100, so the scrollable
            // buttons show. At scrollY 700, remaining is 800, so the fixed ones show.
            val remaining = mainList.height - mainScroll.scrollY
            val threshold = mainScroll.height - (Resources.getSystem().displayMetrics.density * 50).toInt()

            if (remaining > threshold) {
                fixedTradableButtons.visibility = View.INVISIBLE
                scrollableTradableButtons.visibility = View.VISIBLE
            } else {
                fixedTradableButtons.visibility = View.VISIBLE
                scrollableTradableButtons.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Sets the request type label, hides all three input pairs, then shows only those the side and
     * index need. For a sell: index 0 shows price and quantity, index 1 shows quantity, and any
     * other index shows none. Otherwise: 0 shows fund, 1 shows price and quantity, 2 shows
     * quantity, and 3 shows fund and price.
     */
    fun updateRequestType() {
        // requestTypeIndex must stay within the array for the current side, or this lookup throws.
        requestTypeTextView.text = resources.getStringArray(
            if (orderSide == 1) {
                R.array.offline_buy_order_types
            } else {
                R.array.offline_sell_order_types
            }
        )[requestTypeIndex]

        arrayOf<TextView>(
            fundTextView,
            fundEditText
        ).forEach {
            it.visibility = View.GONE
        }

        arrayOf<TextView>(
            priceTextView,
            priceEditText
        ).forEach {
            it.visibility = View.GONE
        }

        arrayOf<TextView>(
            quantityTextView,
            quantityEditText
        ).forEach {
            it.visibility = View.GONE
        }

        if (orderSide == 2) {
            // For a sell, the price field is labelled as a floor.
            priceTextView.setText(R.string.price_floor)

            if (requestTypeIndex == 0) {
                arrayOf<TextView>(
                    priceTextView,
                    priceEditText
                ).forEach {
                    it.visibility = View.VISIBLE
                }
            }

            if (requestTypeIndex == 0 || requestTypeIndex == 1) {
                arrayOf<TextView>(
                    quantityTextView,
                    quantityEditText
                ).forEach {
                    it.visibility = View.VISIBLE
                }
            }
        } else {
            // For any side other than 2, the price field is labelled as a ceiling.
            priceTextView.setText(R.string.price_ceiling)

            if (requestTypeIndex == 0 || requestTypeIndex == 3) {
                arrayOf<TextView>(
                    fundTextView,
                    fundEditText
                ).forEach {
                    it.visibility = View.VISIBLE
                }
            }

            if (requestTypeIndex == 1 || requestTypeIndex == 3) {
                arrayOf<TextView>(
                    priceTextView,
                    priceEditText
                ).forEach {
                    it.visibility = View.VISIBLE
                }
            }

            if (requestTypeIndex == 1 || requestTypeIndex == 2) {
                arrayOf<TextView>(
                    quantityTextView,
                    quantityEditText
                ).forEach {
                    it.visibility = View.VISIBLE
                }
            }
        }

        // Validity choices depend on the request type, so they are recomputed after every type
        // change.
        updateValidity()

        // Reinstalled on every call so that the dialog lists the order types of the current side.
        requestTypeTextView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                Dialogs.showItems(
                    this@AddOfflineOrder,
                    if (orderSide == 1) {
                        R.array.offline_buy_order_types
                    } else {
                        R.array.offline_sell_order_types
                    },
                    object : Dialogs.OnItemSelectedListener() {

                        override fun onItemSelected(selectedIndex: Int) {
                            // Choosing a different type clears all three inputs, so no leftover
                            // value stays in a field the new type hides. Choosing the same type
                            // keeps them.
                            if (requestTypeIndex != selectedIndex) {
                                fundEditText.setText("")
                                priceEditText.setText("")
                                quantityEditText.setText("")
                            }
                            requestTypeIndex = selectedIndex
                            updateRequestType()
                        }
                    }
                )
            }
        })
    }

    /**
     * Both buttons share TradableButtonListener. Each listener keeps its own button so it can tell
     * which one was tapped.
     */
    fun bindTradableButtons() {
        listOf(tradableButton, scrollableTradableButton).forEach {
            it.setOnClickListener(TradableButtonListener(it, this))
        }
    }

    /**
     * Sets the validity picker and label from orderSide and requestTypeIndex. A sell with index 1,
     * or a buy with index 0 or 2, allows only the day validity.
     */
    fun updateValidity() {
        if ((orderSide == 2 && requestTypeIndex == 1) ||
            (orderSide == 1 && (requestTypeIndex == 0 || requestTypeIndex == 2))
        ) {
            // These request types only allow day validity
            validityTypeIndex = 1
            // Resetting here means that a switch to a day-only request type drops any dated
            // validity chosen before.
            validityDate = null
            validityTypeTextView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    // Only one item is offered here, so selectedIndex is 0 and validityTypeIndex
                    // becomes 1. An earlier non-day choice is already reset to day above.
                    Dialogs.showItemList(
                        this@AddOfflineOrder,
                        arrayListOf(getString(R.string.day)),
                        object : Dialogs.OnItemSelectedListener() {

                            override fun onItemSelected(selectedIndex: Int) {
                                validityDate = null
                                validityTypeIndex = selectedIndex + 1
                                updateValidity()
                            }
                        }
                    )
                }
            })
        } else {
            // Other request types can choose from the full offline_validity_type list.
            validityTypeTextView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    Dialogs.showItems(
                        this@AddOfflineOrder,
                        R.array.offline_validity_type,
                        object : Dialogs.OnItemSelectedListener() {

                            // Converts the zero-based selection to the one-based type. For type 2,
                            // the type and date change only inside the date picker callback, so
                            // dismissing the picker keeps the previous validity.
                            override fun onItemSelected(selectedIndex: Int) {
                                val selectedType = selectedIndex + 1
                                if (selectedType == 2) {
                                    Utils.showDatePicker(this@AddOfflineOrder) { date ->
                                        validityTypeIndex = selectedType
                                        validityDate = Utils.toDateString(date)

                                        updateValidity()
                                    }
                                } else {
                                    // Non-dated types clear the date so that validityDate stays
                                    // null unless validityTypeIndex is 2.
                                    validityDate = null
                                    validityTypeIndex = selectedType
                                    updateValidity()
                                }
                            }
                        }
                    )
                }
            })
        }

        // Type 2 shows the to_date prefix and the formatted date. Every other type shows its entry
        // in validity_type.
        if (validityTypeIndex == 2) {
            validityTypeTextView.text =
                "${getString(R.string.to_date)} ${DateFormatter.format(validityDate!!)}"
        } else {
            validityTypeTextView.text = resources.getStringArray(R.array.validity_type)[validityTypeIndex - 1]
        }
    }

    /**
     * When maximumOrderQuantity is 0, this only starts a load. Otherwise it binds the views with
     * the current data right away and then loads again with isRefresh = true. Both loads pass
     * force = false.
     */
    fun refreshInstrument() {
        if (instrument.maximumOrderQuantity == 0L) {
            loadInstrument(this, false, instrument.isin)
        } else {
            bindInstrument()
            loadInstrument(this, false, instrument.isin, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The search page returns the selection as OrderModel JSON in the "model" extra, parsed
        // with identity field naming.
        val model = intent?.getStringExtra("model")?.let {
            Utils.fromJson(
                it,
                OrderModel::class.java,
                FieldNamingPolicy.IDENTITY
            )
        }
        // A missing model turns into a lookup by empty name. That name is still rejected, because
        // model is null.
        val _instrument = Instruments.getInstrumentByName(model?.name ?: "")

        // -1 is Activity.RESULT_OK. A cancelled search, a missing model or an unknown instrument
        // name all close the page. requestCode is not checked.
        if (model != null && _instrument != null && resultCode == -1) {
            instrument = _instrument
            marketId = model.marketId
            securityId = model.id

            refreshInstrument()
            super.onActivityResult(requestCode, resultCode, intent)
        } else {
            finish()
            return
        }
    }

    /**
     * Order of setup: layout, then extras, then either an immediate refresh or a search round
     * trip.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_add_offline_order)

        var parsed = false
        if (intent.extras != null) {
            intent.extras?.also {
                // Any exception inside marks the extras as unusable. Examples are an unknown
                // instrument (the !! fails) or an empty or non-numeric marketId ("".toInt()
                // throws). A missing "orderSide" reads as 0 and is not an error.
                parsed = try {
                    orderSide = it.getInt("orderSide")
                    if (it.containsKey("instrument")) {
                        instrument = Instruments.getInstrument(it.getString("instrument")!!)!!
                        marketId = it.getString("marketId", "").toInt()
                        securityId = it.getString("securityId", "").toInt()
                    }
                    true
                } catch (exception: Exception) {
                    false
                }
            }
        }

        // Missing extras or failed parsing close the page before any view is bound.
        if (!parsed) {
            finish()
            return
        }

        if (this::instrument.isInitialized) {
            refreshInstrument()
        } else {
            // No instrument was passed, so the user picks one on the search page ("action"
            // "return", request code 0). onActivityResult takes it from there.
            startActivityForResult(
                Utils.createIntent(
                    this,
                    SearchSecuritiesPage::class.java,
                    bundleOf("action" to "return")
                ),
                0
            )
        }
    }

    override fun onDestroy() {
        // Stops the price refresh so that it does not keep running after the page is gone.
        refreshPriceViewsPlaceholder?.cancel()
        super.onDestroy()
    }

    companion object {

        /**
         * Loads the instrument by ISIN. InstrumentLoadCallback receives the page and both flags,
         * so every loaded result returns to this same page.
         */
        fun loadInstrument(
            offlineOrder: AddOfflineOrder,
            force: Boolean,
            isin: String,
            isRefresh: Boolean = false
        ) {
            InstrumentRepository.load(
                isin,
                InstrumentLoadCallback(offlineOrder, force, isRefresh)
            )
        }

        /**
         * Sets scrollY to mainList.height - mainScroll.height + 50dp. At that offset, the
         * remaining height in updateTradableButtons equals the threshold exactly, so the fixed
         * buttons show. For example, 1500 - 1000 + 100 = 600.
         */
        fun scrollMainList(offlineOrder: AddOfflineOrder) {
            offlineOrder.mainScroll.scrollY =
                (Resources.getSystem().displayMetrics.density * 50).toInt() -
                    offlineOrder.mainScroll.height + offlineOrder.mainList.height
        }

        /**
         * Hides the financial panel and the blur overlay together, undoing what
         * TradableButtonListener shows.
         */
        fun hideCustomerFinancial(offlineOrder: AddOfflineOrder) {
            offlineOrder.customerFinancialLayout.visibility = View.GONE
            offlineOrder.blurView.visibility = View.GONE
        }

        /**
         * Blurs mainLayout behind the overlay. BlurTouchListener then takes touches on the blurred
         * area.
         */
        fun showBlurOverlay(order: AddOfflineOrder) {
            val blurView = order.findViewById<BlurringView>(R.id.blurView)
            blurView.setBlurredView(order.mainLayout)
            blurView.visibility = View.VISIBLE

            blurView.setOnTouchListener(BlurTouchListener(order))
        }
    }
}
