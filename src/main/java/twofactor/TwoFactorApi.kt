/*
 * Retrofit contract for two-factor authentication: activating, reading the status, requesting a
 * deactivation OTP and deactivating with an Otp body. Each result is a Response wrapping a
 * NewApiResponse.
 */
package twofactor

import app.dto.NewApiResponse
import app.dto.Otp
import app.dto.OtpRequest
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface TwoFactorApi {
    /**
     * Callers that pass nothing send a default-constructed JsonObject as the body.
     */
    @POST("twofactorauthentication/activate")
    suspend fun activate(@Body request: JsonObject = JsonObject()): Response<NewApiResponse<Boolean>>

    @POST("twofactorauthentication/deactivate")
    suspend fun deactivate(@Body otp: Otp): Response<NewApiResponse<Boolean>>

    /**
     * The star projection leaves the payload type unknown, so callers cannot rely on a typed
     * result here.
     */
    @POST("twofactorauthentication/sendotpfordeactivation")
    suspend fun sendOtpForDeactivation(@Body request: OtpRequest): Response<NewApiResponse<*>>

    @GET("twofactorauthentication/status")
    suspend fun getStatus(): Response<NewApiResponse<Int>>
}
