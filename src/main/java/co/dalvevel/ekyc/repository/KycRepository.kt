/*
 * Wraps each KycApi call into an ApiResult so the screens never handle exceptions or raw
 * responses. call turns a 2xx answer into Success with its body. Any other status becomes Error
 * with the code and a message taken from the error body. A thrown exception becomes Error with
 * code -1. Several methods build their request bodies from plain maps. AgreementRepository only
 * exposes the database's ProcessDao.
 */
package co.dalvevel.ekyc.repository

import android.graphics.BitmapFactory
import co.dalvevel.ekyc.network.KycApi
import co.dalvevel.ekyc.network.model.*
import co.dalvevel.ekyc.persistence.KycDatabase
import co.dalvevel.ekyc.persistence.ProcessDao
import co.dalvevel.ekyc.repository.component.ApiResult
import co.dalvevel.ekyc.repository.component.ErrorInfo
import co.dalvevel.ekyc.repository.component.Response
import okhttp3.MultipartBody

/** The module's server calls, each ending in an [ApiResult]. */
class KycRepository(private val api: KycApi) {

    suspend fun config() = call { api.config() }
    suspend fun register(request: ProfileRegisterRequest) = call { api.register(request) }
    suspend fun verify(request: ProfileVerifyRequest) = call { api.verify(request) }
    suspend fun startProcess(request: StartProcessRequest) = call { api.startProcess(request) }
    suspend fun requestOtp(processId: String, step: CaptchaStep, nationalCode: String) =
        call { api.requestOtp(processId, mapOf("step" to step.name, "nationalCode" to nationalCode)) }

    suspend fun captcha(processId: String, step: CaptchaStep): ApiResult<CaptchaResponse> {
        val result = call { api.captcha(processId, step) }
        // A Success with no body and an Error both end here. Only an Error keeps its ErrorInfo; a
        // missing body gets code -1 and no message.
        val bytes = result.status.data?.bytes() ?: return ApiResult(Response.Error((result.status as? Response.Error)?.error ?: ErrorInfo(-1, null)))
        return ApiResult(Response.Success(CaptchaResponse(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))))
    }

    suspend fun completeProfile(processId: String, serial: String, captcha: String) =
        call { api.completeProfile(processId, mapOf("idSerial" to serial, "captcha" to captcha)) }
    suspend fun initPayment(processId: String) = call { api.initPayment(processId) }
    suspend fun paymentDone(processId: String) = call { api.paymentDone(processId) }
    suspend fun submit(processId: String) = call { api.submit(processId) }
    suspend fun query(processId: String) = call { api.query(processId) }
    suspend fun upload(processId: String, parts: List<MultipartBody.Part>) = call { api.upload(processId, parts) }
    suspend fun sign(processId: String, confirm: Boolean) = call { api.sign(processId, SignContractRequest(processId, confirm)) }
    suspend fun updatePhrase(processId: String, phrase: String) = call { api.phrase(processId, mapOf("phrase" to phrase)) }
    suspend fun inquiryStep(mobile: String, processId: String) = call { api.steps(processId, mobile) }
    suspend fun inquiry(mobile: String, nationalCode: String, sejamCode: String) = call { api.inquiry(mobile, nationalCode, sejamCode) }
    suspend fun inquirySejam(processId: String, nationalCode: String, sejamCode: String, otp: String) =
        call { api.sejam(processId, mapOf("nationalCode" to nationalCode, "sejamCode" to sejamCode, "otp" to otp)) }

    /** Runs the call: a 2xx answer is a success; any other answer, or none, an error with the server's message. */
    private suspend fun <T> call(block: suspend () -> retrofit2.Response<T>): ApiResult<T> = try {
        val response = block()
        // body() can be null on success, for example an empty 204 answer, so data may be null.
        if (response.isSuccessful) ApiResult(Response.Success(response.body()))
        else ApiResult(Response.Error(ErrorInfo(response.code(), message(response.errorBody()?.string()))))
    } catch (e: Exception) {
        // Failures before any response, such as network or conversion errors, carry code -1 and
        // the exception's message.
        ApiResult(Response.Error(ErrorInfo(-1, e.message)))
    }

    /**
     * Takes the first "message" string field with a regex instead of parsing JSON. Example:
     * {"code":4,"message":"Bad OTP"} gives Bad OTP, and a body without that field gives null.
     */
    private fun message(body: String?) =
        Regex("\"message\"\\s*:\\s*\"([^\"]*)\"").find(body.orEmpty())?.groupValues?.get(1)
}

/** The stored processes, as the contract screen and the host's status query read them. */
class AgreementRepository(database: KycDatabase) {
    @JvmField val processDao: ProcessDao = database.processDao
}
