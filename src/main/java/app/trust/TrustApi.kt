/*
 * Declares the Retrofit endpoints for the trust flow: registering, inquiring about and fetching
 * the contract, customer state, exit requests and their allowed time, and active securities. Every
 * call returns a Response around TrustResponse. The list endpoints nest an ArrayList inside
 * DataWrapped, except getLastEnterAndExitRegistration, which puts the list directly in
 * TrustResponse.
 */
package app.trust

import app.dto.ActiveSecurityDto
import app.dto.CustomerState
import app.dto.ExitRequest
import app.dto.RegisterRequestDto
import app.dto.RegistrationStatus
import app.dto.ServiceResponseDto
import app.dto.TrustActiveContractDto
import app.dto.TrustContractDto
import app.dto.TrustRegisterAndTrustDto
import app.dto.TrustRegisterDto
import app.dto.TrustResponse
import com.cylaren.trader.data.service.DataWrapped
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface TrustApi {

    /**
     * None of the POST endpoints sends a body, and storeExitRequest passes its only input as the
     * type query parameter.
     */
    @POST("trust/registerTrust")
    suspend fun registerTrust(): Response<TrustResponse<TrustRegisterDto>>

    @GET("trust/getInquireStatusCustomerContract")
    suspend fun getInquireStatusCustomerContract(): Response<TrustResponse<TrustActiveContractDto>>

    @GET("trust/getCustomerState")
    suspend fun getCustomerState(): Response<TrustResponse<CustomerState>>

    @POST("trust/registerContractAndTrust")
    suspend fun registerContractAndTrust(): Response<TrustResponse<TrustRegisterAndTrustDto>>

    @POST("trust/storeExitRequest")
    suspend fun storeExitRequest(
        @Query("type") type: Int
    ): Response<TrustResponse<ServiceResponseDto>>

    @GET("trust/getContract")
    suspend fun getContract(): Response<TrustResponse<TrustContractDto>>

    @GET("trust/getRegisterRequests")
    suspend fun getRegisterRequests(): Response<TrustResponse<DataWrapped<ArrayList<RegisterRequestDto>>>>

    @GET("trust/getExitRequests")
    suspend fun getExitRequests(): Response<TrustResponse<DataWrapped<ArrayList<ExitRequest>>>>

    @GET("trust/getActiveSecuritiesInTrust")
    suspend fun getActiveSecuritiesInTrust(): Response<TrustResponse<DataWrapped<ArrayList<ActiveSecurityDto>>>>

    @GET("trust/getLastEnterAndExitRegistration")
    suspend fun getLastEnterAndExitRegistration(): Response<TrustResponse<ArrayList<RegistrationStatus>>>

    /**
     * The time comes back as a plain String inside TrustResponse and is left unparsed here.
     */
    @GET("trust/getValidTimeForProcessExitRequest")
    suspend fun getValidTimeForProcessExitRequest(): Response<TrustResponse<String>>
}
