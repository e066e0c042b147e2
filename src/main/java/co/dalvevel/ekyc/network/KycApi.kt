/*
 * Describes the module's HTTP endpoints as Retrofit suspend functions. Each returns the raw
 * Response, so the caller reads the status code and error body itself. Calls under process/{id}
 * put the server's process id into the path. create builds a client with Gson converting the
 * bodies, against baseUrl. KycRepository wraps every method into an ApiResult.
 */
package co.dalvevel.ekyc.network

import co.dalvevel.ekyc.network.model.*
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*

/** The module's server calls (the tree names no paths: these are the stand-in server's). */
interface KycApi {
    @GET("config") suspend fun config(): Response<RemoteConfigResponse>
    @POST("profile/register") suspend fun register(@Body body: ProfileRegisterRequest): Response<ProfileRegisterResponse>
    @POST("profile/verify") suspend fun verify(@Body body: ProfileVerifyRequest): Response<ProfileVerifyResponse>
    @POST("process") suspend fun startProcess(@Body body: StartProcessRequest): Response<StartProcessResponse>
    // The captcha arrives as an untyped body. KycRepository reads its bytes and decodes them into
    // a bitmap.
    @GET("process/{id}/captcha") suspend fun captcha(@Path("id") processId: String, @Query("step") step: CaptchaStep): Response<ResponseBody>
    @POST("process/{id}/otp") suspend fun requestOtp(@Path("id") processId: String, @Body body: Map<String, String?>): Response<RequestOTPResponse>
    @POST("process/{id}/profile") suspend fun completeProfile(@Path("id") processId: String, @Body body: Map<String, String?>): Response<CompleteSejamProfileResponse>
    @POST("process/{id}/payment") suspend fun initPayment(@Path("id") processId: String): Response<PaymentInitResponse>
    @GET("process/{id}/payment") suspend fun paymentDone(@Path("id") processId: String): Response<PaymentDoneResponse>
    @POST("process/{id}/kyc") suspend fun submit(@Path("id") processId: String): Response<SubmitKYCResponse>
    @GET("process/{id}/kyc") suspend fun query(@Path("id") processId: String): Response<QueryResponse>
    // The caller builds each part with its own form name and content type.
    @Multipart @POST("process/{id}/media") suspend fun upload(@Path("id") processId: String, @Part parts: List<MultipartBody.Part>): Response<UploadResponse>
    @POST("process/{id}/contract") suspend fun sign(@Path("id") processId: String, @Body body: SignContractRequest): Response<SignContractResponse>
    @POST("process/{id}/phrase") suspend fun phrase(@Path("id") processId: String, @Body body: Map<String, String>): Response<ResponseBody>
    @GET("process/{id}/steps") suspend fun steps(@Path("id") processId: String, @Query("mobile") mobile: String): Response<InquiryProcessStepResponse>
    @GET("inquiry") suspend fun inquiry(@Query("mobile") mobile: String, @Query("nationalCode") nationalCode: String, @Query("sejamCode") sejamCode: String): Response<InquiryResponse>
    @POST("process/{id}/sejam") suspend fun sejam(@Path("id") processId: String, @Body body: Map<String, String?>): Response<SejamInquiryResponse>

    companion object {
        /** The host follows the "asatrader.backend" setting, as the app's ApiConfig does; unset, it is this machine. */
        fun baseUrl() = (System.getProperty("asatrader.backend") ?: "http://localhost") + "/kyc/"

        fun create(): KycApi = Retrofit.Builder().baseUrl(baseUrl())
            .addConverterFactory(GsonConverterFactory.create()).build().create(KycApi::class.java)
    }
}
