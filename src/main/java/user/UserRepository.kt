package user

import app.data.fund.FundResult
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.AuthenticationQuery
import app.dto.BrokerVerificationStatus
import app.dto.ChangeForgottenPasswordQuery
import app.dto.ChangePasswordOtpQuery
import app.dto.ChangePasswordQuery
import app.dto.ChangeUsernameQuery
import app.dto.LoginDetailsDto
import app.dto.NewApiResponse
import app.dto.OtpRequest
import app.dto.SejamOtpQuery
import app.dto.SejamStatusDto
import app.dto.UserDto
import app.dto.UserQuery
import app.dto.ValidateLoginQuery
import app.media.PrefsHelper
import app.network.ApiServiceFactory
import app.network.FailureResult
import app.user.api.UserApiClient
import com.cylaren.trader.controller.helper.extension.decryptFromStore
import com.cylaren.trader.controller.helper.extension.encryptForStorage
import com.google.gson.Gson
import javax.crypto.Cipher
import repository.Authenticate
import repository.VerifyResult as LoginVerifyResult
import ui.AuthorizationHelper

/**
 * The signed-in user and the users stored on this device. Signing in sets the tokens the network
 * layer sends; the calls return request states for the screens.
 */
class UserRepository {

    /**
     * Both sign-in calls map the reply the same way and differ only in the client call.
     */
    fun login(query: UserQuery): RequestState<Authenticate, FailureResult> =
        TimedStreamFlow<NewApiResponse<LoginDetailsDto>, Authenticate> { UserApiClient().simpleAuthenticate(query) }
            .withDataMapper(::toAuthenticate).collect()

    fun captchaLogin(query: UserQuery): RequestState<Authenticate, FailureResult> =
        TimedStreamFlow<NewApiResponse<LoginDetailsDto>, Authenticate> { UserApiClient().authenticate(query) }
            .withDataMapper(::toAuthenticate).collect()

    /** The second factor: the code sent for [ValidateLoginQuery.identifier]. */
    fun verifyOtp(query: ValidateLoginQuery): RequestState<LoginVerifyResult, FailureResult> =
        TimedStreamFlow<NewApiResponse<LoginDetailsDto>, LoginVerifyResult> { UserApiClient().verifyTfaOtp(query) }
            .withDataMapper {
                val data = it.data
                when {
                    // signIn sets the tokens and the current user before this result reaches the
                    // screen.
                    it.isSuccess && data != null -> LoginVerifyResult.Success(signIn(data), it.message)
                    // A success reply without data cannot be signed in, so it is reported as an
                    // error, not a refusal.
                    it.isSuccess -> LoginVerifyResult.Error(it.message)
                    else -> LoginVerifyResult.Failure(it.message)
                }
            }.collect()

    /** Sends the sign-in code again. */
    fun requestOtp(identifier: String): RequestState<SendResult, FailureResult> =
        TimedStreamFlow<NewApiResponse<*>, SendResult> { UserApiClient().sendLoginOtp(OtpRequest(identifier)) }
            .withDataMapper { if (it.isSuccess) SendResult.Sent(it.message) else SendResult.Error(it.message) }
            .collect()

    /**
     * Only the server call is made here; the tokens, currentUser and isLoggedIn are left as they
     * are.
     */
    fun logout(): RequestState<Unit, FailureResult> = TimedRequestFlow { UserApiClient().logout() }.collect()

    fun changePassword(query: ChangePasswordQuery): RequestState<AuthResult, FailureResult> =
        TimedStreamFlow<NewApiResponse<*>, AuthResult> { UserApiClient().changePassword(query) }
            .withDataMapper {
                when {
                    it.isSuccess -> AuthResult.Success(it.message)
                    // Error code 2 asks for a code; verifyPasswordOtp then completes the change.
                    it.errorCode == OTP_REQUIRED -> AuthResult.NeedOtp(it.message)
                    else -> AuthResult.Error(it.message)
                }
            }.collect()

    fun changeUsername(query: ChangeUsernameQuery): RequestState<VerifyResult, FailureResult> =
        TimedStreamFlow<NewApiResponse<*>, VerifyResult> { UserApiClient().changeUsername(query) }
            .withDataMapper { if (it.isSuccess) VerifyResult.Success(it.message) else VerifyResult.Error(it.message) }
            .collect()

    /** The password change confirmed with the code sent for it. */
    fun verifyPasswordOtp(query: ChangePasswordOtpQuery): RequestState<AuthResult, FailureResult> =
        TimedStreamFlow<NewApiResponse<*>, AuthResult> { UserApiClient().changePasswordTwoFactor(query) }
            .withDataMapper { if (it.isSuccess) AuthResult.Success(it.message) else AuthResult.Error(it.message) }
            .collect()

    /** Password recovery: sends a code for the national code in [query]. */
    fun sendOtpForgetPassword(query: AuthenticationQuery): RequestState<SendResult, FailureResult> =
        TimedStreamFlow<NewApiResponse<*>, SendResult> { UserApiClient().sendOtpForgetPassword(query) }
            .withDataMapper { if (it.isSuccess) SendResult.Sent(it.message) else SendResult.Error(it.message) }
            .collect()

    /** Password recovery: sets the new password with the code that was sent. */
    fun changePasswordWithOtp(query: ChangeForgottenPasswordQuery): RequestState<VerifyResult, FailureResult> =
        TimedStreamFlow<NewApiResponse<*>, VerifyResult> { UserApiClient().changePasswordWithOtp(query) }
            .withDataMapper { if (it.isSuccess) VerifyResult.Success(it.message) else VerifyResult.Error(it.message) }
            .collect()

    /**
     * A missing status is passed on as -1.
     */
    fun sejamStatus(): RequestState<BrokerVerificationStatus, FailureResult> =
        TimedStreamFlow<NewApiResponse<SejamStatusDto>, BrokerVerificationStatus> { UserApiClient().getSejamStatus() }
            .withDataMapper { BrokerVerificationStatus.fromCode(it.data?.status ?: -1) }
            .collect()

    /**
     * A success reply without data gives an empty string.
     */
    fun sendSejamOtp(): RequestState<FundResult<String>, FailureResult> =
        TimedStreamFlow<NewApiResponse<String>, FundResult<String>> { UserApiClient().sendSejamOtp() }
            .withDataMapper { if (it.isSuccess) FundResult.Success(it.data.orEmpty()) else FundResult.Error(it.message) }
            .collect()

    fun verifySejamOtp(query: SejamOtpQuery): RequestState<FundResult<String>, FailureResult> =
        TimedStreamFlow<NewApiResponse<*>, FundResult<String>> { UserApiClient().verifySejamOtp(query) }
            .withDataMapper { if (it.isSuccess) FundResult.Success(it.message) else FundResult.Error(it.message) }
            .collect()

    private fun toAuthenticate(response: NewApiResponse<LoginDetailsDto>): Authenticate {
        val data = response.data
        return when {
            // Checked before the general failure, so a refusal with code 403 asks for support
            // instead.
            !response.isSuccess && response.errorCode == SUPPORT_REQUIRED -> Authenticate.SupportRequired(response.message)
            // A success reply without data is also treated as a refusal.
            !response.isSuccess || data == null -> Authenticate.Failure(response.message)
            // No token yet: the server sent a code for the second factor.
            data.token.isEmpty() && data.accessToken.isEmpty() -> Authenticate.SucceedTwoFactor(data.userIdentifier)
            else -> Authenticate.SucceedNormal(signIn(data))
        }
    }

    /** A stored user: the password as stored (encrypted), its hash, the title shown, its place in the list. */
    private class StoredUser(
        var secret: String = "",
        var passwordHash: String = "",
        var title: String = "",
        var order: Int = 0,
        var deviceId: String = "",
        var code: String = "",
    )

    companion object {
        /**
         * Error codes of the reply that are handled apart from a general failure.
         */
        private const val SUPPORT_REQUIRED = 403
        private const val OTP_REQUIRED = 2

        /**
         * Kept in memory only; clearing the stored users leaves it in place.
         */
        var currentUser: UserDto? = null
        /**
         * Only signIn sets this; setSession leaves it as it is.
         */
        var isLoggedIn = false
        /** The stored user name of the session. */
        private var sessionUsername: String? = null
        /** The feature codes the signed-in user may use. */
        var access: List<String> = listOf()
            private set

        /** Takes the session from a sign-in reply: the user, and the tokens and identifier the network layer sends. */
        private fun signIn(data: LoginDetailsDto): UserDto {
            // The tokens are set before the user is built, so calls made once the result arrives
            // already carry them.
            ApiServiceFactory.setPrimaryToken(data.token)
            ApiServiceFactory.setSecondaryToken(data.accessToken)
            ApiServiceFactory.setUserIdentifier(data.userIdentifier)
            // The title is trimmed, so an empty last name leaves no trailing space.
            val user = UserDto(
                title = "${data.firstName} ${data.lastName}".trim(),
                bourseCode = data.bourseCode,
                customerId = data.uxId.toString(),
                token = data.token,
                newApiToken = data.accessToken,
                userIdentifier = data.userIdentifier,
                personType = data.personType,
                isForTest = data.isForTest,
                isForeign = data.isForeign,
            )
            currentUser = user
            isLoggedIn = true
            return user
        }

        fun getSessionUsername(): String? = sessionUsername

        fun setCurrentUsername(username: String?) {
            sessionUsername = username
        }

        fun setSession(user: UserDto, username: String) {
            currentUser = user
            sessionUsername = username
        }

        fun saveAccess(access: List<String>) {
            this.access = access
        }

        // Stored users, one JSON record a user name.
        private val prefs get() = PrefsHelper.getPrefs("users.pdb")
        private val gson = Gson()

        /**
         * Each key in the file is a user name, and its value is a StoredUser as JSON. Since
         * StoredUser has a no-argument constructor, fields missing from older JSON keep their
         * defaults.
         */
        private fun read(username: String): StoredUser? =
            prefs.getString(username, null)?.let { gson.fromJson(it, StoredUser::class.java) }

        private fun write(username: String, user: StoredUser) = prefs.edit().putString(username, gson.toJson(user)).apply()

        /**
         * Creates the record when it is missing, so any setter called with an unknown name adds a
         * user.
         */
        private fun update(username: String, change: StoredUser.() -> Unit) = write(username, (read(username) ?: StoredUser()).apply(change))

        /**
         * Follows the preferences map's order, not the list order; getSortedUsernames gives the
         * list order.
         */
        fun getUserList(): ArrayList<String> = ArrayList(prefs.all.keys)

        /**
         * Users without an order (0) come first; sortedBy keeps equal orders in their original
         * sequence.
         */
        fun getSortedUsernames(): List<String> = getUserList().sortedBy { read(it)?.order ?: 0 }

        /**
         * Every entry in the file is one user, so this is the number of users.
         */
        fun getUserCount() = prefs.all.size

        fun hasAnyUser() = getUserCount() > 0

        fun containsUser(username: String) = prefs.contains(username)

        /** Whether a password is stored for the user, so it can sign in with the fingerprint or PIN. */
        fun hasKey(username: String) = read(username)?.secret?.isNotEmpty() == true

        /**
         * Order 0 means the user has not been placed yet.
         */
        fun hasOrder(username: String) = (read(username)?.order ?: 0) > 0

        fun setOrder(username: String, order: Int) = update(username) { this.order = order }

        fun getName(username: String): String = read(username)?.title.orEmpty()

        /** The line a stored user is listed under: its title, or the user name when it has none. */
        fun formatUsername(username: String): String = getName(username).ifEmpty { username }

        fun getPasswordHash(username: String): String = read(username)?.passwordHash.orEmpty()

        fun getSavedDeviceId(username: String): String? = read(username)?.deviceId?.takeIf { it.isNotEmpty() }

        fun saveDeviceId(username: String, deviceId: String) = update(username) { this.deviceId = deviceId }

        /** Stores a user whose password the caller has encrypted already. */
        fun saveUser(username: String, secret: String, passwordHash: String, title: String) = update(username) {
            this.secret = secret
            this.passwordHash = passwordHash
            this.title = title
            // A new user is placed last. With two users stored, a third gets order 3.
            if (order == 0) order = getUserCount() + 1
        }

        /** The signed-in user is the session's, under [username]; a stored user keeps its code, to be found by it later. */
        fun saveUser(user: UserDto, username: String) {
            sessionUsername = username
            // Only a user that is already stored gets the code; a new name is not added here.
            if (containsUser(username)) update(username) { code = user.bourseCode.orEmpty() }
        }

        /** Stores the password encrypted with the device key. */
        fun saveCredentials(username: String, password: String, passwordHash: String, title: String) {
            // The code is taken from currentUser, so calling this before signIn or setSession
            // stores an empty code.
            saveUser(username, password.encryptForStorage(), passwordHash, title)
            update(username) { code = currentUser?.bourseCode.orEmpty() }
        }

        /** The stored password; the fingerprint's cipher opens it, or the device key when there is none. */
        fun decryptPassword(cipher: Cipher?, username: String): String {
            val secret = read(username)?.secret.orEmpty()
            // With a cipher, the decrypted text is Base64 and is decoded once more to give the
            // password.
            return if (cipher == null) secret.decryptFromStore()
            else String(android.util.Base64.decode(AuthorizationHelper.getInstance().decrypt(cipher, secret), android.util.Base64.NO_WRAP))
        }

        /**
         * Null when no user is stored under exactly this name.
         */
        fun findSavedUsername(username: String): String? = username.takeIf { containsUser(it) }

        /**
         * Returns the first match in the preferences map's order. An empty code matches any user
         * stored without one.
         */
        fun findSavedUsernameByCode(code: String): String? = getUserList().firstOrNull { read(it)?.code == code }

        /** The password stored for the session's user is out of date: it is asked for again at the next sign-in. */
        fun updatePassword(username: String) = update(username) { secret = "" }

        /** The stored user found under another name is stored under the session's name. */
        fun updateUsername(oldUsername: String) {
            // Does nothing when the session has no user name.
            sessionUsername?.let { renameUser(oldUsername, it) }
        }

        fun renameUser(oldUsername: String, newUsername: String) {
            // An unknown old name changes nothing. An entry already under the new name is
            // overwritten, in the same edit as the removal.
            val user = read(oldUsername) ?: return
            prefs.edit().remove(oldUsername).putString(newUsername, gson.toJson(user)).apply()
        }

        /**
         * The in-memory session fields are left untouched.
         */
        fun removeUser(username: String) = prefs.edit().remove(username).apply()

        /**
         * Removes every stored user; currentUser, isLoggedIn and the session name stay as they
         * are.
         */
        fun clearAll() = prefs.edit().clear().apply()
    }
}
