/*
 * Shows a paginated trade history whose date range comes from Calendar tags stored on two date
 * picker views. onApply attaches the adapter. Each page request asks for 30 trades sorted by trade
 * date descending, then drops trades whose instrument differs from the filter, unless the filter
 * is 0. onRefresh rereads arguments, which set the filter and embedded mode. It then hides the
 * header, and in embedded mode also the connection layout, before delegating to the base refresh.
 * Views are looked up once and cached until the view is destroyed.
 */
package app.trades

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.TradeDto
import app.media.DateUtils
import app.network.FailureResult
import app.orders.ui.BaseHistoryFragment
import app.trade.repository.TradeRepository
import app.ui.PaginatedListAdapter
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.view.ConnectionLayout
import java.util.Calendar

/**
 * Trade history list fragment
 */
class TradeHistoryFragment : BaseHistoryFragment() {
	/**
	 * Passed to the factory as showTradeDate, so embedded rows show the trade date instead of the
	 * instrument name.
	 */
	private var embedded = false

	/**
	 * Adapter to show items
	 */
	inner class TradeHistoryAdapter(activity: Activity) :
		PaginatedListAdapter(activity) {
		/**
		 * Create view for list items
		 */
		override fun createItemView(item: Any?, position: Int): View {
			// Rows are built non-expandable, so tapping a history row loads no details.
			return TradeCardFactory.createGroupView(
				this@TradeHistoryFragment.activity!!,
				embedded, item as TradeDto,
				false
			)
		}

		/**
		 * Load a page of trade history, keeping only trades of the filtered instrument
		 */
		override fun loadPage(
			page: Int,
			onReceivedData: (PageResult?) -> Unit
		) {
			// A picker without a Calendar tag yields an empty date string for that end of the
			// range.
			val fromDatePicker = getCachedView(ViewIds.fromDatePicker) as TextView
			val toDatePicker = getCachedView(ViewIds.toDatePicker) as TextView
			// Filtering happens after paging, so a page of 30 with 5 matching trades delivers 5
			// items while the server's hasMore is kept as is.
			TradeRepository().getTradeHistory(
				(fromDatePicker.tag as Calendar?)?.let { DateUtils.formatDate(it) } ?: "",
				(toDatePicker.tag as Calendar?)?.let { DateUtils.formatDate(it) } ?: "",
				"{\"TradeDate\":\"desc\"}",
				page, 30
			).addHandler(ErrorLogger("tradeHistoryFragment"))
				.runOn(lifecycleScope, this@TradeHistoryFragment.activity)
				.onSuccess { result: PageResult ->
					onReceivedData(PageResult(
						result.hasMore,
						ArrayList((result.items as ArrayList<TradeDto>)
							.filter { item ->
								item.instrumentId == getFilterType()
										|| getFilterType() == 0
							})
					))
				}
				.onResult { _: FailureResult ->
					onReceivedData(null)
				}
		}
	}

	/**
	 * Read arguments of fragment
	 */
	fun readArguments() {
		val arguments = arguments
		if (arguments != null) {
			// A missing "id" reads as 0, which disables instrument filtering.
			setFilterType(arguments.getInt("id"))
			embedded = arguments.getBoolean("isEmbedded")
		}
	}

	/**
	 * Fetch data again from web service
	 */
	override fun onRefresh() {
		readArguments()
		getCachedView(ViewIds.headerLayout)!!.hide()
		if (embedded) {
			(getCachedView(ViewIds.connectionLayout) as ConnectionLayout).hide()
		}
		super.onRefresh()
	}

	/**
	 * Attach the trade history adapter to the list
	 */
	override fun onApply() {
		(getCachedView(ViewIds.listView) as ListView).adapter = activity?.let { TradeHistoryAdapter(it) }
	}

	private var viewCache4: MutableMap<Int, View> = mutableMapOf()
	override fun onDestroyView() {
		super.onDestroyView()
		// Cached views belong to the destroyed hierarchy, so they are dropped to avoid reuse after
		// the view is recreated.
		clearViewCache()
	}

	override fun clearViewCache() {
		viewCache4.clear()
	}

	override fun getCachedView(id: Int): View? {
		return viewCache4.getOrPut(id) {
			// The non-local return skips caching when the view or id is absent, so a later call
			// looks it up again.
			view?.findViewById(id) ?: return null
		}
	}
}
