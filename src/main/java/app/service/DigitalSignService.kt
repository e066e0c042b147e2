/*
 * Declares the digital-signature endpoints as one Retrofit interface and builds a single service
 * from it per DigitalSignService instance. Each public method forwards its arguments and returns
 * the raw Response. The phone list comes wrapped in ServiceResponse, while every other call comes
 * in NewApiResponse.
 */
package app.service

import app.dto.CaptchaRequest
import app.dto.CellPhoneDto
import app.dto.DigitalSignatureContract
import app.dto.DigitalSignatureOtpResponse
import app.dto.NewApiResponse
import app.dto.SendOtpRequest
import app.dto.ServiceResponse
import app.dto.SignContractQuery
import app.dto.SignableContractsDto
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Digital signature: the customer's phones, the contracts to sign, a contract's text, the code and the signature. */
class DigitalSignService {
    /**
     * Paths are relative to the service's base URL. Bodies are serialized from the query objects.
     */
    interface Api {
        @GET("digitalSign/cellPhones")
        suspend fun getAllCellPhones(): Response<ServiceResponse<ArrayList<CellPhoneDto>>>

        @GET("digitalSign/signableContracts")
        suspend fun getSignableContracts(): Response<NewApiResponse<ArrayList<SignableContractsDto>>>

        @GET("digitalSign/contractPreview")
        suspend fun getContractPreview(@Query("contractTypeCodes") contractTypeCode: List<Int>): Response<NewApiResponse<DigitalSignatureContract>>

        @POST("digitalSign/sendOtp")
        suspend fun getOtp(@Body sendOtpRequest: SendOtpRequest): Response<NewApiResponse<DigitalSignatureOtpResponse>>

        /**
         * Typed NewApiResponse<Any>, so the data part is left untyped for the caller.
         */
        @POST("digitalSign/identifyCellPhone")
        suspend fun identifyCellPhone(@Body request: CaptchaRequest): Response<NewApiResponse<Any>>

        /**
         * A POST with no body: the phone's id goes in the query string.
         */
        @POST("digitalSign/confirmCellPhone")
        suspend fun confirmCellPhone(@Query("cellPhoneId") cellPhoneId: Long): Response<NewApiResponse<Any>>

        /**
         * The reply's data is a single Int.
         */
        @POST("digitalSign/signContract")
        suspend fun signContract(@Body signContractQuery: SignContractQuery): Response<NewApiResponse<Int>>
    }

    /**
     * Built at construction and shared by all seven methods.
     */
    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    suspend fun getAllCellPhones() = api.getAllCellPhones()
    suspend fun getSignableContracts() = api.getSignableContracts()
    suspend fun getContractPreview(contractTypeCode: List<Int>) = api.getContractPreview(contractTypeCode)
    suspend fun getOtp(sendOtpRequest: SendOtpRequest) = api.getOtp(sendOtpRequest)
    suspend fun identifyCellPhone(request: CaptchaRequest) = api.identifyCellPhone(request)
    suspend fun confirmCellPhone(cellPhoneId: Long) = api.confirmCellPhone(cellPhoneId)
    suspend fun signContract(signContractQuery: SignContractQuery) = api.signContract(signContractQuery)
}
