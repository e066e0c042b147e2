/*
 * Declares the user account endpoints as Retrofit suspend functions. Each path is relative to the
 * base URL of the factory that builds the instance. Each function returns the Retrofit Response,
 * so non-2xx statuses arrive as values rather than as exceptions. Typed calls parse the
 * NewApiResponse envelope with a concrete payload, while NewApiResponse<*> calls leave the payload
 * type open.
 */
package app.user.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import session.LogoutQuery
import app.dto.AuthenticationQuery
import app.dto.ChangeForgottenPasswordQuery
import app.dto.ChangePasswordOtpQuery
import app.dto.ChangePasswordQuery
import app.dto.ChangeUsernameQuery
import app.dto.LoginDetailsDto
import app.dto.NewApiResponse
import app.dto.OtpRequest
import app.dto.SejamOtpQuery
import app.dto.SejamStatusDto
import app.dto.UserQuery
import app.dto.ValidateLoginQuery

interface UserService {

    // Authentication
    @POST("users/authenticate/encrypted")
    suspend fun authenticateEncrypted(@Body query: UserQuery): Response<NewApiResponse<LoginDetailsDto>>

    /**
     * Takes the same UserQuery body as authenticateEncrypted but posts it to a separate path.
     */
    @POST("users/simple-authenticate/encrypted")
    suspend fun simpleAuthenticateEncrypted(@Body query: UserQuery): Response<NewApiResponse<LoginDetailsDto>>

    @POST("users/verifytfaotp")
    suspend fun verifyTfaOtp(@Body query: ValidateLoginQuery): Response<NewApiResponse<LoginDetailsDto>>

    /**
     * The default argument builds a fresh LogoutQuery body on each call that passes none.
     */
    @POST("users/logout")
    suspend fun logout(@Body query: LogoutQuery = LogoutQuery()): Response<Unit>

    // Password management
    @POST("users/changePassword")
    suspend fun changePassword(@Body query: ChangePasswordQuery): Response<NewApiResponse<*>>

    @POST("users/sendOtpForgetPassword")
    suspend fun sendOtpForgetPassword(@Body query: AuthenticationQuery): Response<NewApiResponse<*>>

    @POST("users/changePasswordWithOtp")
    suspend fun changePasswordWithOtp(@Body query: ChangeForgottenPasswordQuery): Response<NewApiResponse<*>>

    @POST("users/changepasswordtwofactor")
    suspend fun changePasswordTwoFactor(@Body query: ChangePasswordOtpQuery): Response<NewApiResponse<*>>

    // OTP
    @POST("users/sendloginotp")
    suspend fun sendLoginOtp(@Body query: OtpRequest): Response<NewApiResponse<*>>

    // Sejam
    @GET("users/sejam-status")
    suspend fun getSejamStatus(): Response<NewApiResponse<SejamStatusDto>>

    @POST("users/send-sejam-otp")
    suspend fun sendSejamOtp(): Response<NewApiResponse<String>>

    @POST("users/verify-sejam-otp")
    suspend fun verifySejamOtp(@Body query: SejamOtpQuery): Response<NewApiResponse<*>>

    // Username
    @POST("users/changeUsername")
    suspend fun changeUsername(@Body query: ChangeUsernameQuery): Response<NewApiResponse<*>>
}
