/*
 * Retrofit interface for the fund endpoints, whose suspend functions are mapped to GET and POST
 * paths relative to the base URL of the Retrofit instance that creates it. Every call returns the
 * raw Response wrapping a NewApiResponse. A non-2xx status therefore comes back as a value instead
 * of being thrown, and callers must check isSuccessful themselves.
 */
package fund.api

import app.dto.AccountTransaction
import app.dto.FundBankAccountDto
import app.dto.FundDetails
import app.dto.FundDto
import app.dto.FundOrder
import app.dto.FundRegisterQuery
import app.dto.NewApiResponse
import app.dto.OnlinePaymentQuery
import app.dto.RevokeFundQuery
import retrofit2.Response

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface FundService {
    /**
     * fundTypeId is substituted into the path segment and URL-encoded by default.
     */
    @GET("funds/{fundTypeId}/is-user-registered")
    suspend fun isUserRegistered(@Path("fundTypeId") fundTypeId: String): Response<NewApiResponse<Boolean>>

    @GET("funds/{fundTypeId}")
    suspend fun getFund(@Path("fundTypeId") fundTypeId: String): Response<NewApiResponse<FundDetails>>

    /**
     * fundTypeId goes in the query string here rather than the path. For example, fundTypeId 7
     * with both dates null requests funds/turnOversPerCustomer?fundTypeId=7.
     */
    @GET("funds/turnOversPerCustomer")
    suspend fun getTurnOversPerCustomer(
        @Query("fundTypeId") fundTypeId: String,
        @Query("startDate") startDate: String?,
        @Query("endDate") endDate: String?
    ): Response<NewApiResponse<List<AccountTransaction>>>

    @GET("funds/revokeOrderList")
    suspend fun getRevokeOrderList(
        @Query("fundTypeId") fundTypeId: String,
        @Query("startDate") startDate: String?,
        @Query("endDate") endDate: String?
    ): Response<NewApiResponse<List<FundOrder>>>

    @GET("funds/{fundTypeId}/bankAccounts")
    suspend fun getBankAccounts(@Path("fundTypeId") fundTypeId: String): Response<NewApiResponse<List<FundBankAccountDto>>>

    /**
     * The query is serialized as the request body by Retrofit's configured converter. The star
     * projection leaves the response's data type unspecified.
     */
    @POST("funds/register")
    suspend fun register(@Body query: FundRegisterQuery): Response<NewApiResponse<*>>

    @POST("funds/{fundTypeId}/onlinePayment")
    suspend fun onlinePayment(
        @Path("fundTypeId") fundTypeId: String,
        @Body query: OnlinePaymentQuery
    ): Response<NewApiResponse<String>>

    @POST("funds/{fundTypeId}/revoke")
    suspend fun revoke(
        @Path("fundTypeId") fundTypeId: String,
        @Body query: RevokeFundQuery
    ): Response<NewApiResponse<*>>

    @GET("funds/issuingOrderList")
    suspend fun getIssuingOrderList(
        @Query("fundTypeId") fundTypeId: String,
        @Query("startDate") startDate: String?,
        @Query("endDate") endDate: String?
    ): Response<NewApiResponse<List<FundOrder>>>

    @GET("funds")
    suspend fun getFunds(): Response<NewApiResponse<List<FundDto>>>

    @POST("funds/{fundTypeId}/send-otp")
    suspend fun sendOtp(@Path("fundTypeId") fundTypeId: String): Response<NewApiResponse<*>>

    @POST("funds/cashPayment")
    @Multipart
    suspend fun submitCashPayment(
        @Part file: MultipartBody.Part?,
        @PartMap map: Map<String, @JvmSuppressWildcards RequestBody>
    ): Response<NewApiResponse<*>>
}
