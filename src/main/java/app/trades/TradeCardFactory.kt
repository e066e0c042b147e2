/*
 * Builds trade rows for lists. A plain row shows one trade. A group row uses that plain row as its
 * header, with a hidden detail list below it. Detail rows show individual fills. When a group is
 * expandable, a tap that opens it with no request in flight asks TradeDetailRepository for details
 * matching the trade's instrument and order side. The loading placeholder is then replaced by one
 * detail row per result. A one-element array shared by the header's click listener records whether
 * a request is running, so repeated taps don't start overlapping fetches.
 */
package app.trades

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.TradeDetailDto
import app.dto.TradeDto
import app.media.ActivityProvider
import app.trade.repository.TradeDetailRepository
import app.media.DialogHelper
import util.ViewUtils
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatDateString
import com.cylaren.trader.controller.helper.extension.normalizeDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Create card views of trades
 */
object TradeCardFactory {
	/**
	 * Create trade item view
	 */
	fun createTradeItemView(
		context: Context, showTradeDate: Boolean,
		trade: TradeDto
	): View {
		val itemView =
			ViewUtils.inflate(context, R.layout.layout_trade_item)
		// With showTradeDate the name view shows the normalized trade date in smaller 12sp text
		// instead of the instrument name.
		if (showTradeDate) {
			itemView.findViewById<TextView>(ViewIds.nameTextView)
				.text = trade.tradeDate.normalizeDate()
			itemView.findViewById<TextView>(ViewIds.nameTextView)
				.textSize = 12f
		}
		else {
			itemView.findViewById<TextView>(ViewIds.nameTextView)
				.text = trade.instrumentName
		}
		// The side bar uses the positive colour for buys and the negative colour for any other
		// side.
		itemView.findViewById<FrameLayout>(ViewIds.typeBar)
			.setBackgroundColor(
				ActivityProvider.getColor2(
					if (trade.isBuy)
						R.color.positiveColor
					else
						R.color.negativeColor
				)
			)
		// A null price is rendered as 0 rather than left blank.
		DialogHelper.setLongText(
			itemView.findViewById(ViewIds.priceTextView),
			trade.price ?: 0L
		)
		DialogHelper.setLongText(
			itemView.findViewById(ViewIds.quantityTextView),
			trade.tradedQuantity
		)
		return itemView
	}

	/**
	 * Create trade group item view; when expandable, tapping the header loads and toggles the trade details
	 */
	fun createGroupView(
		context: Context, showTradeDate: Boolean,
		trade: TradeDto, expandable: Boolean = true
	): View {
		val groupView = ViewUtils.inflate(
			context, R.layout.layout_trade_group_item
		)
		groupView.findViewById<LinearLayout>(ViewIds.headerLayout)
			.addView(
				createTradeItemView(context, showTradeDate, trade)
			)
		// The list starts hidden and holds only a loading view, which stays visible after the
		// first open until details arrive.
		groupView.findViewById<LinearLayout>(ViewIds.listLayout).visibility = View.GONE
		groupView.findViewById<LinearLayout>(ViewIds.listLayout)
			.addView(
				ViewUtils.inflate(context, R.layout.layout_loading)
			)
		// An array rather than a local var lets the listener and the request callbacks mutate the
		// flag, which is scoped to this one group view.
		val isLoading = booleanArrayOf(false)
		groupView.findViewById<LinearLayout>(ViewIds.headerLayout).setOnClickListener { v: View? ->
			if (expandable) {
				// A hidden list means this tap opens the group; otherwise the tap collapses it.
				if (groupView.findViewById<View>(ViewIds.listLayout).visibility == View.GONE) {
					if (!isLoading[0]) {
						isLoading[0] = true
						// A fresh request is made on every opening tap while idle, so reopening
						// refreshes the details. `context` must be an Activity or the cast throws.
						TradeDetailRepository()
							.getTradeDetails(
								trade.instrumentId.toString(),
								trade.orderSide.toString()
							)
							.addHandler(ErrorLogger("tradeCard"))
							.runOn(CoroutineScope(Dispatchers.Main), context as Activity)
							.onSuccess { tradeDetails: ArrayList<TradeDetailDto> ->
								try {
									// Clearing first drops the placeholder and any earlier
									// details, so a refetch doesn't append duplicates.
									groupView.findViewById<LinearLayout>(ViewIds.listLayout).removeAllViews()
									for (
										tradeDetail in
										tradeDetails
									)
										groupView
											.findViewById<LinearLayout>(ViewIds.listLayout)
											.addView(
												createDetailView(
													context, tradeDetail
												)
											)
								} catch (ignored: Exception) {
								}
							}
							.onResult {
								// Resetting the flag here lets a later opening tap request details
								// again.
								isLoading[0] = false
							}
					}
					// The list is shown immediately, before the request completes, so the user
					// sees the placeholder or the previous details meanwhile.
					groupView.findViewById<View>(ViewIds.listLayout).visibility = View.VISIBLE
				}
				else {
					groupView.findViewById<View>(ViewIds.listLayout).visibility = View.GONE
				}
			}
		}
		return groupView
	}

	/**
	 * Create view for trade detail
	 */
	private fun createDetailView(context: Context, trade: TradeDetailDto): View {
		val itemView =
			ViewUtils.inflate(context, R.layout.layout_trade_item)
		// Detail rows reuse the trade item layout but get the secondary page background.
		itemView.setBackgroundColor(
			ActivityProvider.getColor2(R.color.secondaryPageBackground)
		)
		// The detail row shows the fill's date-time, formatted with the `true` option, in the name
		// slot.
		itemView.findViewById<TextView>(ViewIds.nameTextView)
			.text = trade.tradeDateTime.formatDateString(true)
		DialogHelper.setLongText(
			itemView.findViewById(ViewIds.priceTextView),
			trade.tradePrice
		)
		DialogHelper.setLongText(
			itemView.findViewById(ViewIds.quantityTextView),
			trade.tradedQuantity
		)
		return itemView
	}
}
