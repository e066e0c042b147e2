/*
 * Declares the order endpoints as one Retrofit interface and builds a single service from it when
 * an OrderApi is constructed. Each public method passes its arguments through unchanged and
 * returns the raw Retrofit Response, so callers check the status and body themselves. The built
 * service is the only state, shared by every method, and the calls need no set order.
 */
package app.order.api

import app.dto.CommissionDto
import app.dto.CommissionListQuery
import app.dto.CommissionQuery
import app.dto.DraftOrderQuery
import app.dto.OrderPositionDto
import app.dto.OrderQuery
import app.dto.OrderResponseDto
import app.dto.PaginationList
import app.dto.SuccessResponse
import app.network.ApiServiceFactory
import app.order3.Order
import com.cylaren.trader.data.service.ListWrapped
import com.cylaren.trader.data.service.ResultWrapped
import com.google.gson.JsonArray
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Orders (live, today's, errors, history; add, edit, delete), drafts, queue position and commission. */
class OrderApi {
    interface Api {
        /**
         * The Boolean goes out as the text "true" or "false".
         */
        @GET("order/today")
        suspend fun getTodayOrders(@Query("toEndTrade") toEndTrade: Boolean): Response<ArrayList<Order>>

        @GET("order/todayErrors")
        suspend fun getTodayErrors(): Response<ArrayList<Order>>

        @GET("order/live")
        suspend fun getLiveOrders(): Response<ArrayList<Order>>

        @POST("order/add")
        suspend fun addOrder(@Body query: OrderQuery): Response<OrderResponseDto>

        @POST("order/edit")
        suspend fun editOrder(@Body query: OrderQuery): Response<OrderResponseDto>

        /**
         * The id travels in the query string, not a body. The reply has the same OrderResponseDto
         * type as add and edit.
         */
        @DELETE("order/delete")
        suspend fun deleteOrder(@Query("orderId") orderId: String): Response<OrderResponseDto>

        @GET("order/list")
        suspend fun fetchOrderList(
            @Query("fromDate") fromDate: String?,
            @Query("toDate") toDate: String?,
            @Query("sort") sort: String,
            @Query("includeCancelled") includeCancelled: String,
            @Query("status") status: String,
            @Query("page") page: Int,
            @Query("limit") pageSize: Int,
        ): Response<PaginationList<Order>>

        /**
         * One order is named by three strings: its isin, its date and its host order number.
         */
        @GET("order/position")
        suspend fun fetchPosition(
            @Query("isin") isin: String,
            @Query("orderDate") orderDate: String,
            @Query("hostOrderNumber") hostOrderNumber: String,
        ): Response<OrderPositionDto>

        @POST("order/draft/add")
        suspend fun addDraft(@Body query: DraftOrderQuery): Response<SuccessResponse>

        @DELETE("order/draft/delete")
        suspend fun deleteDraft(@Query("orderId") orderId: String): Response<SuccessResponse>

        /**
         * The drafts come back as a raw Gson JsonArray, and the caller parses it.
         */
        @GET("order/draft/list")
        suspend fun fetchDraftList(): Response<JsonArray>

        @POST("order/commission")
        suspend fun fetchCommission(@Body query: CommissionQuery): Response<CommissionDto>

        /**
         * The request is wrapped in ListWrapped and the reply in ResultWrapped, unlike the single
         * fetchCommission.
         */
        @POST("order/commissionList")
        suspend fun fetchCommissionList(@Body query: ListWrapped<CommissionListQuery>): Response<ResultWrapped<ArrayList<CommissionDto>>>
    }

    /**
     * Built once per OrderApi instance, so creating a new OrderApi builds a new service.
     */
    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    suspend fun getTodayOrders(toEndTrade: Boolean) = api.getTodayOrders(toEndTrade)
    suspend fun getTodayErrors() = api.getTodayErrors()
    suspend fun getLiveOrders() = api.getLiveOrders()
    suspend fun addOrder(query: OrderQuery) = api.addOrder(query)
    suspend fun editOrder(query: OrderQuery) = api.editOrder(query)
    suspend fun deleteOrder(orderId: String) = api.deleteOrder(orderId)
    /**
     * Forwards the seven values in the same order the interface declares them.
     */
    suspend fun fetchOrderList(fromDate: String?, toDate: String?, sort: String, includeCancelled: String, status: String, page: Int, pageSize: Int) =
        api.fetchOrderList(fromDate, toDate, sort, includeCancelled, status, page, pageSize)
    suspend fun fetchPosition(isin: String, orderDate: String, hostOrderNumber: String) = api.fetchPosition(isin, orderDate, hostOrderNumber)
    suspend fun addDraft(query: DraftOrderQuery) = api.addDraft(query)
    suspend fun deleteDraft(orderId: String) = api.deleteDraft(orderId)
    suspend fun fetchDraftList() = api.fetchDraftList()
    suspend fun fetchCommission(query: CommissionQuery) = api.fetchCommission(query)
    suspend fun fetchCommissionList(query: ListWrapped<CommissionListQuery>) = api.fetchCommissionList(query)
}
