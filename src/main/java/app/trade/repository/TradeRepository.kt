/*
 * Loads trade history pages and today's trades through the API client, each call wrapped in a
 * TimedStreamFlow whose mapper reshapes the response before collect() returns the RequestState.
 * History becomes a PageResult, and today's trades are stored in a companion list shared by every
 * instance.
 */
package app.trade.repository

import app.network.FailureResult
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.trade.TradeRepository as TradeApiClient
import app.ui.PaginatedListAdapter
import app.dto.TradeDto

class TradeRepository {


    fun getTradeHistory(
        fromDate: String,
        toDate: String,
        sort: String,
        page: Int,
        pageSize: Int
    ): RequestState<PaginatedListAdapter.PageResult, FailureResult> {
        return TimedStreamFlow<_, PaginatedListAdapter.PageResult> {
            TradeApiClient().getTrades(fromDate, toDate, sort, page, pageSize)
        }.withDataMapper {
            // hasMorePages(page) decides from the response whether a page follows the requested
            // one.
            PaginatedListAdapter.PageResult(
                it.hasMorePages(page),
                it.data as ArrayList<Any>
            )
        }.collect()
    }

    fun getTrades(): RequestState<Unit, FailureResult> {
        return TimedStreamFlow<_, Unit> {
            TradeApiClient().getTodayTrades()
        }.withDataMapper { cachedTrades = it }
            .collect()
    }

    companion object{
        /**
         * Replaced whole, not appended, each time the getTrades mapper runs. It is empty until
         * then, and only this class can assign it.
         */
        var cachedTrades: ArrayList<TradeDto> = ArrayList()
            private set
    }
}
