/*
 * Gives callers one suspend method per user endpoint. Each method forwards its query unchanged to
 * one of two UserService instances and returns the raw Retrofit Response, so callers must check
 * the status and body themselves. Login, simple login and the forgotten-password flow go through
 * apiPrimary. Two-factor verification, logout, password and username changes, the login OTP and
 * the Sejam calls go through apiSecondary.
 */
package app.user.api

import app.network.ApiServiceFactory
import retrofit2.Response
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

class UserApiClient {

    /**
     * Built by createV1Service and used only by authenticate, simpleAuthenticate,
     * sendOtpForgetPassword and changePasswordWithOtp. Both services are created when the client
     * is constructed, so each new UserApiClient builds two.
     */
    private val apiPrimary: UserService =
        ApiServiceFactory.createV1Service(UserService::class.java)

    /**
     * Built by createAuthorizedService and used for every other call, including verifyTfaOtp,
     * which completes a login.
     */
    private val apiSecondary: UserService =
        ApiServiceFactory.createAuthorizedService(UserService::class.java)

    suspend fun authenticate(query: UserQuery): Response<NewApiResponse<LoginDetailsDto>> =
        apiPrimary.authenticateEncrypted(query)

    suspend fun simpleAuthenticate(query: UserQuery): Response<NewApiResponse<LoginDetailsDto>> =
        apiPrimary.simpleAuthenticateEncrypted(query)

    suspend fun verifyTfaOtp(query: ValidateLoginQuery): Response<NewApiResponse<LoginDetailsDto>> =
        apiSecondary.verifyTfaOtp(query)

    /**
     * No body argument is passed, so the default LogoutQuery() from UserService is sent.
     */
    suspend fun logout(): Response<Unit> =
        apiSecondary.logout()

    suspend fun changePassword(query: ChangePasswordQuery): Response<NewApiResponse<*>> =
        apiSecondary.changePassword(query)

    suspend fun sendOtpForgetPassword(query: AuthenticationQuery): Response<NewApiResponse<*>> =
        apiPrimary.sendOtpForgetPassword(query)

    suspend fun changePasswordWithOtp(query: ChangeForgottenPasswordQuery): Response<NewApiResponse<*>> =
        apiPrimary.changePasswordWithOtp(query)

    suspend fun changePasswordTwoFactor(query: ChangePasswordOtpQuery): Response<NewApiResponse<*>> =
        apiSecondary.changePasswordTwoFactor(query)

    suspend fun sendLoginOtp(query: OtpRequest): Response<NewApiResponse<*>> =
        apiSecondary.sendLoginOtp(query)

    suspend fun getSejamStatus(): Response<NewApiResponse<SejamStatusDto>> =
        apiSecondary.getSejamStatus()

    suspend fun sendSejamOtp(): Response<NewApiResponse<String>> =
        apiSecondary.sendSejamOtp()

    suspend fun verifySejamOtp(query: SejamOtpQuery): Response<NewApiResponse<*>> =
        apiSecondary.verifySejamOtp(query)

    suspend fun changeUsername(query: ChangeUsernameQuery): Response<NewApiResponse<*>> =
        apiSecondary.changeUsername(query)
}
