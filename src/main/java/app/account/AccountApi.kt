/*
 * Declares the Retrofit endpoints for account details, status and transactions, where each suspend
 * call returns the raw Response, so callers must check the HTTP status and body themselves.
 */
package app.account

import app.dto.CustomerStatusDTO as CustomerStatusDto
import app.dto.Transaction
import app.dto.UserAccountDto
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface AccountApi {

    @GET("account/details")
    suspend fun getAccountDetails(): Response<UserAccountDto>

    @GET("account/status")
    suspend fun getAccountStatus(): Response<CustomerStatusDto>

    /**
     * All four arguments go out as URL query parameters, and the Boolean is sent as true or false.
     */
    @GET("account/transactions")
    suspend fun getAccountTransactions(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("withAggregation") withAggregation: Boolean,
        @Query("lang") lang: String
    ): Response<List<Transaction>>
}
