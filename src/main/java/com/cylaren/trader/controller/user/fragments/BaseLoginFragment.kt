/*
 * Runs the username and password login flow and the steps that follow a successful sign-in.
 * loginWithRetry fetches version info first, retrying on failure. That step may switch the API
 * address or show an update dialog before it calls login. login sends the credentials, with or
 * without a captcha, and branches on the Authenticate result. A two-factor result requests an OTP
 * and shows a countdown dialog, and the verified user then joins the normal path in
 * handleLoginUser. completeLogin stores the user, logs analytics, asks about saving or updating
 * stored credentials, then opens LoadingPage and finishes the activity. All network work shares
 * one main-thread scope in the companion.
 */
package com.cylaren.trader.controller.user.fragments

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.CancellationSignal
import android.util.Base64
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.ui.binding.TwoFactorOtpDialogBinding
import app.order3.InputCaptcha
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.minutesPart
import com.cylaren.trader.controller.helper.extension.secondsPart
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setGravity as setDialogGravity
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.showBottomSheet
import com.cylaren.trader.controller.helper.extension.showToast
import com.cylaren.trader.controller.helper.extension.showToastMessage
import com.cylaren.trader.controller.loading.LoadingPage
import app.marketwatch.MarketWatchFragment
import com.cylaren.trader.controller.user.LoginPage
import com.cylaren.trader.controller.user.UsersPage
import app.network.FailureResult
import app.network.getErrorBodyField
import app.network.ApiConfig
import device.DeviceRepository
import deviceinfo.DeviceInfoProvider
import app.media.ActivityProvider
import app.media.DialogHelper
import app.media.BiometricHelper
import app.media.Browser
import app.media.AlertManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.DeviceRequest
import app.dto.UserQuery
import app.dto.ValidateLoginQuery as OtpRequest
import app.dto.UserDto as User
import app.dto.UpdateDto as VersionInfo
import app.order2.OrderRequestManager
import org.json.JSONObject
import repository.Authenticate
import user.SendResult as OtpRequestResult
import user.UserRepository
import repository.VerifyResult
import app.settings.TradingSettings
import app.data.repository.ErrorLogger
import app.settings2.SettingsStore
import util.ViewUtils
import app.ui.AnalyticsLogger
import ui.AuthorizationHelper
import app.ui.RsaEncryptor
import util.SecurityDialogs
import app.settings.showPinPrompt
import app.update.UpdateRepository as VersionRepository
import javax.crypto.Cipher

/**
 * All login logic lives in the companion, so activities call it without a fragment instance; an
 * instance only adds the view lookup cache at the end.
 */
open class BaseLoginFragment : BaseFragment() {

    companion object {

        /**
         * One Main-dispatcher scope is shared by every repository call and timer here; nothing
         * shown cancels it, so its jobs are not tied to any single activity.
         */
        private var scope = CoroutineScope(Dispatchers.Main)

        /**
         * Any decoding exception, such as malformed Base64, yields null; BitmapFactory can also
         * return null when the bytes are not an image.
         */
        fun decodeCaptcha(encodedCaptcha: String): Bitmap? {
            return try {
                val decodedString = Base64.decode(encodedCaptcha, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Scores from 0 to 5, with one point each for length of at least 8, a digit, a lowercase
         * letter, an uppercase letter and a listed sign; for example "Abc12345" scores 1+1+1+1 =
         * 4, and "abc" scores 1.
         */
        fun passwordStrength(password: String): Int {
            when {
                password.isEmpty() -> return 0 // zero
                else -> {
                    var point = if (password.length >= 8) 1 else 0
                    if ("[\\d]".toRegex().containsMatchIn(password)) point++ // number
                    if ("[a-z]".toRegex().containsMatchIn(password)) point++ // lowercase
                    if ("[A-Z]".toRegex().containsMatchIn(password)) point++ // uppercase
                    if ("([!^#@~\$%?\\\\])+".toRegex().containsMatchIn(password)) point++ // sign

                    return point
                }
            }
        }

        private fun getSettings() = TradingSettings

        /**
         * The callback onError receives true only for a SupportRequired result; every other
         * failure path reports false, and the offline path does not call it.
         */
        fun login(
            activity: Activity,
            username: String,
            password: String,
            passwordHash: String,
            noteService: InputCaptcha?,
            isLoginButton: Boolean = true,
            handleErrorAsSuccess: ((User) -> Unit)? = null,
            onError: (Boolean) -> Unit = {},
        ) {
            // This runs before the request, so the selection is cleared even when the login later
            // fails.
            MarketWatchFragment.resetSelectedMarketWatch()

            // The username goes through RSA encryption with the embedded public key, while the
            // password is sent exactly as the caller passed it.
            val mBody = UserQuery(
                encryptPassword(username),
                password,
                captcha = noteService?.userCaptcha,
                captchaId = noteService?.captchaId
            )

            // A null captcha selects the plain login endpoint and also decides how a
            // SupportRequired result is shown.
            val withoutCaptcha = noteService == null

            (if (withoutCaptcha) UserRepository().login(mBody) else UserRepository().captchaLogin(mBody))
                .runOn(scope, activity)
                .addHandler(ErrorLogger("baseLoginFragment"))
                .onSuccess { auth: Authenticate ->
                    scope.launch(Dispatchers.Main) {
                        // Failure and SupportRequired end the flow here; any other result goes to
                        // handleAuthResult, which treats it as either two-factor or normal
                        // success.
                        when (auth) {
                            is Authenticate.Failure -> {
                                activity.showToastMessage(auth.message)
                                onError(false)
                            }

                            is Authenticate.SupportRequired -> {
                                // Without a captcha the message appears in a bottom sheet with a
                                // dial button; with a captcha it is only a toast.
                                if (withoutCaptcha) showContactSupportAlert(activity, auth.message)
                                else activity.showToastMessage(auth.message)
                                onError(true)
                            }

                            else -> handleAuthResult(
                                handleErrorAsSuccess,
                                activity,
                                auth,
                                username,
                                password,
                                passwordHash,
                                isLoginButton
                            )
                        }
                    }
                }
                .onResult { fail: FailureResult ->
                    scope.launch(Dispatchers.Main) {
                        // The error text from the server body is preferred; a blank field falls
                        // back to the generic connection error string.
                        var message = fail.getErrorBodyField()
                        if (message.isBlank()) {
                            message = activity.getString(R.string.connection_error)
                        }
                        onError(false)
                        // A LoginPage gets a confirm dialog that offers to dial support, and a
                        // UsersPage shows the message itself; any other activity only gets
                        // onError.
                        if (activity is LoginPage) {
                            DialogHelper.showConfirmDialog(
                                activity, null,
                                message,
                                activity.getString(R.string.contact_support)
                            ) {
                                Browser.dial(activity, activity.getString(R.string.support_phone_number))
                            }
                        } else if (activity is UsersPage) {
                            activity.showMessage(message)
                        }
                    }
                }
                .onFinished {
                    // Runs after success or failure, removing the loading dialog shown by
                    // loginWithRetry and any pending toast.
                    DialogHelper.dismissLoading()
                    AlertManager.cancelToast()
                }
                .onOffline {
                    activity.showToast(R.string.check_network_connection)
                    DialogHelper.dismissLoading()
                }
        }

        /**
         * Despite its name, this fetches update info with an attempt counter. On success it
         * applies server settings and continues with function0, possibly after an update dialog.
         * The callback function is the error callback passed on to showLoginError.
         */
        private fun requestCaptchaLogin(
            maxRepeatCount: Int,
            context: Activity,
            function0: () -> Unit,
            function: (Boolean) -> Unit,
        ) {
            VersionRepository().getUpdateInfo(maxRepeatCount)
                .runOn(scope, context)
                .addHandler(ErrorLogger("baseLoginFragment"))
                .onSuccess { info: VersionInfo ->
                    if (!info.apiBaseUrl.isBlank()) {
                        ApiConfig.setAddress(info.apiBaseUrl)
                    }
                    getSettings().setServerSetting(info.serverSetting)
                    // The lastStableVersionCode setting is recorded only for a published build.
                    if (info.isPublished) SettingsStore.lastStableVersionCode = info.code
                    // A compatible update shows a dialog whose login button continues the flow;
                    // otherwise the flow continues immediately.
                    if (info.isCompatible) {
                        showUpdateDialog(context, info) { function0() }
                    } else {
                        function0()
                    }
                }
                .onFinished {
                    AlertManager.cancelToast()
                }
                .onResult {
                    // retries while the next attempt number stays below 6
                    if (maxRepeatCount + 1 < 6) {
                        // Starting from 0, the attempts use counts 0 through 5, which is six
                        // requests in all; a start value of 5 allows only one request before the
                        // error dialog.
                        requestCaptchaLogin(maxRepeatCount + 1, context, function0, function)
                    } else {
                        DialogHelper.dismissLoading()
                        // Retries are exhausted, so the error dialog is shown and onError(false)
                        // is reported.
                        showLoginError(context, context.getString(R.string.connection_error), function)
                    }
                }
                .onOffline {
                    DialogHelper.dismissLoading()
                    showLoginError(context, context.getString(R.string.check_network_connection), function)
                }
        }

        /**
         * RsaEncryptor encrypts the input with the fixed public key below; login uses this for the
         * username.
         */
        fun encryptPassword(input: String): String {
            return RsaEncryptor.encryptWithKey(
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5qTDw9veXFdfThf3RbaefQHQKh3kT+bJxGpG+EH/qebW+EugLhDPNdWql2B0odSy0fyofdQutiLOV9Upc4K/K99lmMLJEKY4gGr8rYOkYSgMUsabnJV6+lvSDHZ1ztv0rmq6H8wkNiqo36fYCtS6TOJrNodPu60tQT81/sDsRx3xvEvbuvMJFBe4PVN2KnV8TrvkQciLbVVO4FOXsOe8XA5yu4kST95pbNbeYT+Ltf1Oi9H1e87RNBKnpeibmjToyZvSGxmcwM0/Fe3/cBFqqefnY9XzAAoAzvIdPpsEGkaf+3nBJfaL/0e8cJPi1IvJmjMJuDHTF+S/+Tuc0Jd5qQIDAQAB",
                input
            )
        }

        /**
         * Shows a bottom sheet with only a message and a dial-support button, and passes 7 seconds
         * converted to milliseconds to showBottomSheet.
         */
        private fun showContactSupportAlert(mActivity: Activity, message: String) {

            val view = ViewUtils.inflate(mActivity, R.layout.layout_alert_sheet_alt)

            val dialog = mActivity.showBottomSheet(view, 7.secondsToMillis())

            view.apply {
                findViewById<ImageView>(R.id.alertImageView).hide()
                findViewById<TextView>(R.id.alertMessageTextView).text = message
                findViewById<TextView>(R.id.alertButtonTextView).setText(R.string.contact_support)
                findViewById<LinearLayout>(R.id.alertButton).setOnClickListener {
                    Browser.dial(mActivity, mActivity.getString(R.string.support_phone_number))
                    // The sheet closes right after the dialer is launched.
                    dialog.dismiss()
                }

            }
        }

        /**
         * Identifies the analytics user by the given id, logs a login_successful event with the OS
         * release and platform, and logs first_open once.
         */
        private fun logLoginEvents(mContext: Context, result: String) {
            AnalyticsLogger.identify(mContext, result)

            AnalyticsLogger.logEvent(
                "login_successful",
                JSONObject(
                    mapOf(
                        "os" to Build.VERSION.RELEASE,
                        "app_version" to 3670052,
                        "platform" to "Android"
                    )
                ),
                1
            )

            if (getSettings().isFirstOpen()) {
                // The flag is cleared before the event is logged, so later logins skip the
                // first_open event.
                getSettings().setFirstOpen(false)
                AnalyticsLogger.logEvent("first_open", JSONObject(), 1)
            }
        }

        /**
         * Only the success callback is wired. A Success carrying a null user does nothing, while
         * Failure and Error only show their message as a toast.
         */
        private fun sendSignUp(
            activity: Activity,
            body: OtpRequest,
            function: (User) -> Unit,
        ) {
            UserRepository().verifyOtp(body)
                .runOn(scope, activity)
                .onSuccess {
                    when (it) {
                        is VerifyResult.Success -> it.user?.let(function)
                        is VerifyResult.Failure -> {
                            activity.showToastMessage(it.message)
                        }

                        is VerifyResult.Error -> {
                            activity.showToastMessage(it.message)
                        }
                    }
                }
        }

        /**
         * Registers the device once per username and device id pair, and returns early when no
         * device id is available.
         */
        private fun saveDeviceInfo(mContext: Activity, username: String) {
            val hash = UserRepository.getSavedDeviceId(username)
            val deviceId = DeviceRepository.getDeviceId() ?: return
            // Registration happens when nothing is stored for this username or the stored id
            // differs from the current one.
            if (hash.isNullOrEmpty() || hash != deviceId) {
                DeviceInfoProvider.request(mContext.applicationContext) {
                    val info = it.resolveName(Build.MODEL)
                    val mDevice = DeviceRequest(
                        deviceId,
                        DeviceRepository.getSerialNumber(),
                        info
                    )
                    // Passing null instead of an activity runs the request without UI context.
                    DeviceRepository().register(mDevice)
                        .runOn(scope, null)
                        .addHandler(ErrorLogger("baseLoginFragment"))

                    // The id is stored right after the request starts, without waiting for its
                    // result.
                    UserRepository.saveDeviceId(username, deviceId)
                }
            }
        }

        /**
         * Shows a loading dialog, runs the version check chain, then calls login with
         * isLoginButton set to true. The same onError receives both version-check failures and
         * login errors.
         */
        fun loginWithRetry(
            activity: Activity,
            maxRepeatCount: Int,
            username: String,
            password: String,
            passwordHash: String,
            noteService: InputCaptcha?,
            handleErrorAsSuccess: ((User) -> Unit)? = null,
            onError: (Boolean) -> Unit = {},
        ) {
            DialogHelper.showLoading(activity)
            requestCaptchaLogin(maxRepeatCount, activity, {
                login(
                    activity,
                    username,
                    password,
                    passwordHash,
                    noteService,
                    true,
                    handleErrorAsSuccess,
                    onError
                )
            }, onError)
        }

        /**
         * The login method has already filtered out Failure and SupportRequired, so any result
         * that is not two-factor is cast to SucceedNormal here.
         */
        private fun handleAuthResult(
            handleErrorAsSuccess: ((User) -> Unit)?,
            mContext: Activity,
            auth: Authenticate,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            when (auth) {
                is Authenticate.SucceedTwoFactor -> requestAuthentication(
                    handleErrorAsSuccess, mContext,
                    auth.identifier,
                    username,
                    password,
                    passwordHash,
                    isLoginButton
                )

                else ->
                    handleLoginUser(
                        handleErrorAsSuccess,
                        mContext,
                        (auth as Authenticate.SucceedNormal).user,
                        username,
                        password,
                        passwordHash,
                        isLoginButton
                    )
            }
        }

        /**
         * Shared by the normal path and the two-factor path. When handleErrorAsSuccess is given,
         * the caller gets the user, and completeLogin with its storage and navigation is skipped
         * entirely.
         */
        private fun handleLoginUser(
            handleErrorAsSuccess: ((User) -> Unit)?,
            mContext: Activity,
            user: User,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            AnalyticsLogger.logWithParam("login_apiRequest", "status", 200)
            if (handleErrorAsSuccess == null) completeLogin(
                mContext, user, username, password, passwordHash, isLoginButton
            )
            else handleErrorAsSuccess(user)
        }

        /**
         * Makes the user current, persists it, clears pending orders and logs analytics. It then
         * decides, through dialogs, whether to save or update stored credentials before
         * navigating.
         */
        private fun completeLogin(
            mContext: Activity,
            user: User,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            // A null bourseCode marks a test account; the code is then replaced by the test_user
            // label on the user object before it is saved.
            val isTestAccount = user.bourseCode == null

            val userName = user.bourseCode ?: mContext.getString(R.string.test_user)
            user.bourseCode = userName

            // Produces, for example, "<title> - <bourseCode>", using the generic user string when
            // the title is null; this becomes the saved display name.
            val title = (user.title ?: mContext.getString(R.string.user)) + " - ${userName}"

            // Pending order requests are cleared before a different user becomes current.
            OrderRequestManager.orderRequests.clear()

            UserRepository.currentUser = user
            UserRepository.saveUser(user, username)
            UserRepository.saveAccess(user.access)

            // log
            logLoginEvents(mContext, user.customerId)

            // Real accounts are matched by bourse code first and then by the entered username;
            // test accounts are matched only by username. The result is compared with the entered
            // username below.
            val userExistPassword: String? =
                if (!isTestAccount) {
                    UserRepository.findSavedUsernameByCode(userName)
                        ?: UserRepository.findSavedUsername(username)
                } else {
                    UserRepository.findSavedUsername(username)
                }
            val isUserDefined = userExistPassword != null

            // Registers the device only for logins started from the login button, saves the
            // credentials with the title, then navigates; openHome navigates without saving
            // anything.
            val gotoHome1 = {
                if (isLoginButton) saveDeviceInfo(mContext, username)
                UserRepository.saveCredentials(username, password, passwordHash, title)
                openHomeAndFinish(mContext)
            }

            val openHome = { openHomeAndFinish(mContext) }
            val startActivityAction = { gotoHome1() }

            val updatePasswordAction = {
                UserRepository.updatePassword(username)
                startActivityAction()
            }

            val updateUsernameAction = {
                UserRepository.updateUsername(userExistPassword!!)
                startActivityAction()
            }

            // When no saved entry exists, the user is asked whether to save: yes saves and goes
            // home, no goes home without saving.
            if (!isUserDefined) {
                confirmSaveUser(mContext, startActivityAction, openHome)
            } else {
                val lastSavedPassword = UserRepository.getPasswordHash(username)
                // the saved password differs from the entered one: offer to update it
                if (!lastSavedPassword.isBlank()
                    && !passwordHash.isBlank()
                    && lastSavedPassword != passwordHash
                )
                    // For example, a saved hash "a1" and an entered hash "b2" trigger the prompt;
                    // if either hash is blank, the code falls through to the username check.
                    promptUpdatePassword(mContext, username, updatePasswordAction, openHome)
                // the saved username differs from the entered one: offer to update it
                else if (userExistPassword != username) {
                    // Accepting renames the saved entry through updateUsername and then saves the
                    // credentials and navigates.
                    promptUpdateUsername(mContext, username, updateUsernameAction, openHome)
                } else{
                    gotoHome1()
                }

                val lastSavedTitle = UserRepository.getName(username)
                // The trial label is a localized string, so this check matches against the text of
                // the current locale.
                val isTrial = lastSavedTitle.contains(mContext.getString(R.string.trial))
                // a saved title with the trial label goes on to the home page
                if (!isTestAccount && isTrial) gotoHome1()
            }
        }

        /**
         * Requests an OTP for the identifier and always toasts the server message. The dialog
         * opens only for a Sent result, and the resend button reuses this method.
         */
        fun requestAuthentication(
            handleErrorAsSuccess: ((User) -> Unit)?,
            activity: Activity,
            identifier: String,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            UserRepository().requestOtp(identifier)
                .runOn(scope, activity)
                .onSuccess {
                    activity.showToastMessage(it.message)
                    if (it is OtpRequestResult.Sent) {
                        showTwoFactorDialog(
                            identifier, activity, handleErrorAsSuccess,
                            username, password, passwordHash, isLoginButton
                        )
                    }
                }
        }

        /**
         * Casts the context to LoginPage, shows an error dialog that offers to dial support, and
         * reports onError(false).
         */
        private fun showLoginError(mContext: Activity, message: String, onError: (Boolean) -> Unit) {
            val activity = (mContext as LoginPage)
            DialogHelper.showConfirmDialog(
                activity, null, message, activity.getString(R.string.contact_support)
            ) {
                Browser.dial(activity, activity.getString(R.string.support_phone_number))
            }
            onError(false)
        }

        /**
         * Shows a non-cancelable dialog with a pulsing ripple and starts biometric authentication
         * with the cipher for the key "trader-key". On success it passes that cipher back and
         * closes the dialog. On an exception it closes the dialog, reports the exception and
         * deletes the key.
         */
        fun showFingerprintDialog(
            activity: Activity,
            onAuthenticationSuccess: (Cipher) -> Unit,
            onException: (Exception) -> Unit,
        ): Dialog {
            // Kept as a variable so the cancel listener, set before authentication starts, can
            // cancel whichever signal authentication later returns.
            var cancellationSignal: CancellationSignal? = null
            val view = ViewUtils.inflate(activity, R.layout.dialog_fingerprint)
            val dialog = DialogHelper.showViewDialog(activity, view)
            // Back presses and outside touches do nothing; the cancel button calls cancel()
            // explicitly, which triggers the listener below.
            dialog.setCancelable(false)
            dialog.setOnCancelListener {
                cancellationSignal?.cancel()
            }
            // The scale runs from 0.8 to 1.22 in 700 ms and then reverses, so one full pulse takes
            // 1.4 s and repeats indefinitely.
            val scaleAnimator = ValueAnimator.ofFloat(.8f, 1.22f)
            scaleAnimator.apply {
                duration = 700
                interpolator = AccelerateDecelerateInterpolator()
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                addUpdateListener {
                    val value = it.animatedValue as Float
                    view.findViewById<AppCompatImageView>(R.id.rippleEffectView).apply {
                        scaleX = value
                        scaleY = value
                    }
                }
                start()
            }
            view.findViewById<TextView>(R.id.cancelButton)
                .setOnClickListener { dialog.cancel() }
            try {
                // The same alias is deleted in the catch block, so both places must keep the same
                // name.
                val mCipher = AuthorizationHelper.getInstance().getCipher("trader-key")
                cancellationSignal = BiometricHelper.authenticate(activity, mCipher) {
                    onAuthenticationSuccess(mCipher)
                    if ((Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed) || !activity.isFinishing)
                        dialog.cancel()
                    cancellationSignal?.cancel()
                }
            } catch (e: Exception) {
                dialog.cancel()
                onException(e)
                try {
                    // Failures of the deletion itself are swallowed, so only the original
                    // exception reaches onException.
                    AuthorizationHelper.getInstance().deleteKey("trader-key")
                } catch (ignored: Exception) {
                }
            }
            return dialog
        }

        private fun confirmSaveUser(
            activity: Activity,
            onAccept: () -> Unit,
            onDeny: () -> Unit,
        ) {
            // show a dialog to ask user if they want to store their credentials
            DialogHelper.showConfirmDialogRes(
                activity,
                title = R.string.save_user_info_title,
                description = R.string.save_user_info_description,
                onNo = { onDeny() },
                onYes = Runnable {
                    // With fingerprint available, the credentials are saved at once. Otherwise the
                    // user sees the fingerprint-unavailable notice and must pass the PIN prompt
                    // before onAccept runs.
                    if (BiometricHelper.isFingerprintAvailable(activity)) {
                        onAccept()
                    } else {
                        SecurityDialogs.showFingerprintUnavailable(activity, false) { DialogHelper.showPinPrompt(activity) { onAccept() } }
                    }
                }

            ).setCancelable(false)
        }

        /**
         * Non-cancelable yes/no dialog titled with the welcome string, with the username inserted
         * into the description; yes runs onAccept and no runs onDeny.
         */
        private fun promptUpdatePassword(
            mContext: Context,
            username: String,
            onAccept: () -> Unit,
            onDeny: () -> Unit,
        ) {
            DialogHelper.showConfirmDialog(mContext,
                title = ActivityProvider.getString4(R.string.welcome),
                description = String.format(
                    mContext.getString(R.string.update_new_password_prompt),
                    username
                ),
                onNo = { onDeny() },
                onYes = Runnable {
                    onAccept()
                }).setCancelable(false)
        }

        /**
         * Same structure as promptUpdatePassword, but it uses the prompt text for a changed
         * username.
         */
        private fun promptUpdateUsername(
            mContext: Context,
            username: String,
            onAccept: () -> Unit,
            onDeny: () -> Unit,
        ) {
            DialogHelper.showConfirmDialog(mContext,
                title = ActivityProvider.getString4(R.string.welcome),
                description = String.format(
                    mContext.getString(R.string.update_new_username_prompt),
                    username
                ),
                onNo = { onDeny() },
                onYes = Runnable {
                    onAccept()
                }).setCancelable(false)
        }

        /**
         * Disables the resend control and shows the remaining minutes and seconds once per second
         * for 120 seconds, then re-enables it with the resend text and colour. It runs in the
         * shared scope, not in a scope tied to the dialog.
         */
        private fun startTimer(binding: TwoFactorOtpDialogBinding) {
            scope.launch {
                // The deadline is 120 * 1000 = 120000 ms after the current time.
                val timerEnabled: Long = 120 * 1000 + System.currentTimeMillis()
                while (timerEnabled > System.currentTimeMillis()) {
                    // The remaining time is recomputed from the clock on every pass, so delays
                    // that run slightly long do not accumulate into the displayed countdown.
                    val diff: Long = timerEnabled - System.currentTimeMillis()

                    binding.resendCodeTextView.apply {
                        isEnabled = false
                        text =
                            binding.root.context.getString(
                                R.string.remaining_time,
                                "${minutesPart(diff)}:${secondsPart(diff)}"
                            )
                        setTextColor(ActivityProvider.getColor2((R.color.black)))
                    }

                    delay(1000)
                }

                binding.resendCodeTextView.apply {
                    isEnabled = true
                    text = binding.root.context.getString(R.string.resend_code)
                    setTextColor(ActivityProvider.getColor2((R.color.naturalColor)))
                }
            }
        }

        /**
         * Builds the OTP dialog, starts its countdown and wires up resend and submit. A verified
         * user gets the identifier attached and is handed to handleLoginUser, as in a normal
         * login.
         */
        private fun showTwoFactorDialog(
            identifier: String,
            mContext: Activity,
            handleErrorAsSuccess: ((User) -> Unit)?,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            val binding = TwoFactorOtpDialogBinding.inflate(mContext.layoutInflater).apply {
                dialogTitleTextView.text =
                    root.context.getString(R.string.two_factor_login, "")
            }

            val dialog = DialogHelper.showViewDialog(mContext, binding.root)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setDialogGravity(85)
            startTimer(binding)

            binding.resendCodeTextView.setOnClickListener {
                // Resend closes this dialog; requestAuthentication opens a fresh dialog only if
                // the new OTP request reports Sent.
                dialog.dismiss()
                requestAuthentication(
                    handleErrorAsSuccess, mContext, identifier, username, password,
                    passwordHash, isLoginButton
                )
            }

            // The submit button is enabled only while the field has text; the click handler still
            // checks for emptiness itself.
            ViewUtils.onTextChanged(binding.otpCodeEditText) { _: String ->
                binding.loginTwoFactorButton.isEnabled = binding.otpCodeEditText.text.toString().isNotEmpty()
            }

            binding.loginTwoFactorButton.setOnClickListener {
                if (binding.otpCodeEditText.text.toString().isEmpty()) {
                    mContext.showToast(R.string.please_enter_otp)
                } else {
                    val body = OtpRequest(identifier, binding.otpCodeEditText.text.toString()
                    )
                    sendSignUp(mContext, body) {
                        dialog.dismiss()
                        // The two-factor identifier is stored on the user before the login
                        // continues.
                        it.twoFactorIdentifier = identifier
                        handleLoginUser(
                            handleErrorAsSuccess, mContext,
                            it, username, password, passwordHash, isLoginButton
                        )
                    }
                }
            }
        }

        /**
         * Non-cancelable update dialog showing the name and the changelog, one entry per line. The
         * install button opens the download URL and leaves the dialog open, while the login button
         * closes it and continues the login.
         */
        private fun showUpdateDialog(mContext: Context, entity: VersionInfo, onLoginClick: () -> Unit) {
            val view = ViewUtils.inflate(mContext, R.layout.dialog_update)
            val dialog = DialogHelper.showViewDialog(mContext, view)
            dialog.run {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setDialogGravity(80)
            }
            view.apply {
                findViewById<TextView>(R.id.titleTextView).text = entity.name
                findViewById<TextView>(R.id.descriptionTextView).text =
                    entity.changelog.joinToString("\n")

                // A forced update hides the login button, leaving installation as the only way out
                // of the dialog.
                if (entity.isForced) findViewById<TextView>(R.id.loginButton).hide()

                findViewById<TextView>(R.id.installButton).setOnClickListener {
                    val url = entity.downloadUrl
                    Browser.openUrl(
                        mContext,
                        if (url.isBlank()) "http://" else url
                    )
                }

                findViewById<TextView>(R.id.loginButton).setOnClickListener {
                    dialog.dismiss()
                    onLoginClick()
                }

            }
        }

        /**
         * Reads the action and isin extras, both defaulting to an empty string. Unless action is
         * "noHome", it starts LoadingPage with the isin, and it finishes the activity in every
         * case.
         */
        private fun openHomeAndFinish(activity: Activity) {
            val action = activity.intent?.extras?.getString("action") ?: ""
            val isin = activity.intent.extras?.getString("isin") ?: ""
            if (action != "noHome") {
                activity.startActivity(
                    Intent(activity, LoadingPage::class.java)
                        .putExtra("isin", isin)
                )
            }
            activity.finish()
        }
    }

    /**
     * Maps view ids to views already found in the current view hierarchy.
     */
    private val viewCache49: MutableMap<Int, View> = mutableMapOf()

    override fun clearViewCache() {
        viewCache49.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the cache after the view is destroyed keeps views from an old hierarchy from
        // being returned.
        clearViewCache()
    }

    /**
     * A cache hit is returned directly; otherwise the view is looked up in the current root and
     * cached when found. A null root or a missing id returns null without caching, and a wrong T
     * fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findCachedView(id: Int): T? {
        return (viewCache49[id] ?: view?.findViewById<View>(id)?.also { viewCache49[id] = it }) as T?
    }
}
