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
import binding.TwoFactorDialogBinding
import captcha.NoteService
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.formatMinutes
import com.cylaren.trader.controller.helper.extension.formatSeconds
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setDialogGravity
import com.cylaren.trader.controller.helper.extension.showBottomSheet
import com.cylaren.trader.controller.helper.extension.showMessage
import com.cylaren.trader.controller.helper.extension.showMessageRes
import com.cylaren.trader.controller.loading.LoadingPage
import com.cylaren.trader.controller.marketwatch.MarketWatchFragment
import com.cylaren.trader.controller.user.LoginPage
import com.cylaren.trader.controller.user.UsersPage
import com.cylaren.trader.data.repository.user.LoginFail
import config.ApiConfig
import device.DeviceRepository
import deviceinfo.DeviceInfoProvider
import helper.ColorResolver
import helper.DialogHelper
import helper.FingerprintHelper
import helper.IntentHelper
import helper.ToastHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.DeviceRequest
import model.LoginRequest
import model.OtpRequest
import model.User
import model.VersionInfo
import order.OrderActions
import org.json.JSONObject
import repository.Authenticate
import repository.OtpRequestResult
import repository.UserRepository
import repository.VerifyResult
import settings.AssetSettings
import tracking.AnalyticsEvent
import ui.Fonts
import util.Analytics
import util.EventLogger
import util.KeyStoreHelper
import util.RsaEncryptor
import util.SecurityDialogs
import version.VersionRepository
import javax.crypto.Cipher

class BaseLoginFragment : BaseFragment() {

    companion object {

        /**
         * One Main-thread scope is shared by all static calls, so the callbacks touch views on the
         * main thread.
         */
        private var scope = CoroutineScope(Dispatchers.Main)

        /**
         * Returns null when the string is not valid Base64 or the bytes are not a decodable image.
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
         * Returns a score from 0 to 5, one point each for length of at least 8, a digit, a
         * lowercase letter, an uppercase letter and one of the listed signs. For example,
         * "abcdefg1" scores 3 (length, digit, lowercase).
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

        private fun getSettings() = AssetSettings

        fun login(
            activity: Activity,
            username: String,
            password: String,
            passwordHash: String,
            noteService: NoteService?,
            isLoginButton: Boolean = true,
            handleErrorAsSuccess: ((User) -> Unit)? = null,
            onError: (Boolean) -> Unit = {},
        ) {
            // Market watch state is reset before every login attempt, even one that fails.
            MarketWatchFragment.reset()

            // Only the username is RSA-encrypted with the embedded public key. The password is
            // sent as passed in.
            val mBody = LoginRequest(
                encryptPassword(username),
                password,
                noteService?.key,
                noteService?.value
            )

            // A null noteService selects the plain login endpoint. Otherwise the captcha key and
            // value go with the request.
            val withoutCaptcha = noteService == null

            (if (withoutCaptcha) UserRepository().login(mBody) else UserRepository().captchaLogin(mBody))
                .call(scope, activity)
                .tag(AnalyticsEvent("baseLoginFragment"))
                .onSuccess { auth: Authenticate ->
                    scope.launch(Dispatchers.Main) {
                        when (auth) {
                            is Authenticate.Failure -> {
                                activity.showMessage(auth.message)
                                onError(false)
                            }

                            is Authenticate.SupportRequired -> {
                                // A support alert with a dial button is shown only for non-captcha
                                // logins. Captcha logins just show the message. onError(true)
                                // marks this case for the caller.
                                if (withoutCaptcha) showContactSupportAlert(activity, auth.message)
                                else activity.showMessage(auth.message)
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
                .onFailure { fail: LoginFail ->
                    scope.launch(Dispatchers.Main) {
                        var message = fail.errorMessage
                        // A blank server message falls back to the generic connection error text.
                        if (message.isBlank()) {
                            message = activity.getString(R.string.connection_error)
                        }
                        onError(false)
                        // Only LoginPage and UsersPage show the error. Any other activity gets
                        // only the onError callback.
                        if (activity is LoginPage) {
                            activity.showErrorDialog(
                                message,
                                activity.getString(R.string.contact_support)
                            ) {
                                IntentHelper.dial(activity, activity.getString(R.string.support_phone_number))
                            }
                        } else if (activity is UsersPage) {
                            activity.showErrorMessage(message)
                        }
                    }
                }
                .onComplete {
                    DialogHelper.hideLoading()
                    ToastHelper.cancel()
                }
                .onNetworkError {
                    // Network errors show a toast and hide loading, but do not call onError.
                    activity.showMessageRes(R.string.check_network_connection)
                    DialogHelper.hideLoading()
                }
        }

        /**
         * Runs the version check before login and retries on failure by calling itself with the
         * count plus one. A start value of 0 allows attempts 0 to 5, six in all, and a start of 4
         * allows two. Network errors are not retried.
         */
        private fun requestCaptchaLogin(
            maxRepeatCount: Int,
            context: Activity,
            function0: () -> Unit,
            function: (Boolean) -> Unit,
        ) {
            VersionRepository().checkVersion(maxRepeatCount)
                .call(scope, context)
                .tag(AnalyticsEvent("baseLoginFragment"))
                .onSuccess { info: VersionInfo ->
                    if (!info.address.isBlank()) {
                        ApiConfig.setAddress(info.address)
                    }
                    getSettings().setServerSetting(info.serverSetting)
                    if (info.isUpdateAvailable) {
                        // Login continues only through the update dialog's login button. When the
                        // update is forced, that button is hidden.
                        showUpdateDialog(context, info) { function0() }
                    } else {
                        function0()
                    }
                }
                .onComplete {
                    ToastHelper.cancel()
                }
                .onFailure {
                    // retries while the next attempt number stays below 6
                    if (maxRepeatCount + 1 < 6) {
                        requestCaptchaLogin(maxRepeatCount + 1, context, function0, function)
                    } else {
                        DialogHelper.hideLoading()
                        // Reached after the last retry. The cast in showLoginError requires the
                        // context to be a LoginPage.
                        showLoginError(context, context.getString(R.string.connection_error), function)
                    }
                }
                .onNetworkError {
                    DialogHelper.hideLoading()
                    showLoginError(context, context.getString(R.string.check_network_connection), function)
                }
        }

        fun encryptPassword(input: String): String {
            return RsaEncryptor.encrypt(
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5qTDw9veXFdfThf3RbaefQHQKh3kT+bJxGpG+EH/qebW+EugLhDPNdWql2B0odSy0fyofdQutiLOV9Upc4K/K99lmMLJEKY4gGr8rYOkYSgMUsabnJV6+lvSDHZ1ztv0rmq6H8wkNiqo36fYCtS6TOJrNodPu60tQT81/sDsRx3xvEvbuvMJFBe4PVN2KnV8TrvkQciLbVVO4FOXsOe8XA5yu4kST95pbNbeYT+Ltf1Oi9H1e87RNBKnpeibmjToyZvSGxmcwM0/Fe3/cBFqqefnY9XzAAoAzvIdPpsEGkaf+3nBJfaL/0e8cJPi1IvJmjMJuDHTF+S/+Tuc0Jd5qQIDAQAB",
                input
            )
        }

        private fun showContactSupportAlert(mActivity: Activity, message: String) {

            val view = Fonts.inflate(mActivity, R.layout.layout_alert_sheet_alt)

            val dialog = mActivity.showBottomSheet(view, dpToPx(7))

            view.apply {
                findViewById<ImageView>(R.id.alertImageView).hide()
                findViewById<TextView>(R.id.alertMessageTextView).text = message
                findViewById<TextView>(R.id.alertButtonTextView).setText(R.string.contact_support)
                findViewById<LinearLayout>(R.id.alertButton).setOnClickListener {
                    IntentHelper.dial(mActivity, mActivity.getString(R.string.support_phone_number))
                    dialog.dismiss()
                }

            }
        }

        private fun logLoginEvents(mContext: Context, result: String) {
            Analytics.identify(mContext, result)

            // The event always reports the fixed app_version 3670052, whatever build is running.
            Analytics.logEvent(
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

            // first_open is logged only once, because the flag is cleared before the event is
            // sent.
            if (getSettings().isFirstOpen()) {
                getSettings().setFirstOpen(false)
                Analytics.logEvent("first_open", JSONObject(), 1)
            }
        }

        private fun sendSignUp(
            activity: Activity,
            body: OtpRequest,
            function: (User) -> Unit,
        ) {
            UserRepository().verifyOtp(body)
                .prepare()
                .call(scope, activity)
                .onSuccess {
                    when (it) {
                        is VerifyResult.Success -> function(it.user)
                        is VerifyResult.Failure -> {
                            activity.showMessage(it.message)
                        }

                        is VerifyResult.Error -> {
                            activity.showMessage(it.message)
                        }
                    }
                }
        }

        private fun saveDeviceInfo(mContext: Activity, username: String) {
            // The device is registered again only when no id is saved for this username or the
            // saved one differs. A null device id skips the whole step.
            val hash = UserRepository.getSavedDeviceId(username)
            val deviceId = DeviceRepository.getDeviceId() ?: return
            if (hash.isEmpty() || hash != deviceId) {
                DeviceInfoProvider.request(mContext.applicationContext) {
                    val info = it.resolveName(Build.MODEL)
                    val mDevice = DeviceRequest(
                        deviceId,
                        DeviceRepository.getSerialNumber(),
                        info
                    )
                    DeviceRepository().register(mDevice)
                        .call(scope, null)
                        .tag(AnalyticsEvent("baseLoginFragment"))

                    // The device id is saved right after the register call is issued, without
                    // waiting for its result.
                    UserRepository.saveDeviceId(username, deviceId)
                }
            }
        }

        fun loginWithRetry(
            activity: Activity,
            maxRepeatCount: Int,
            username: String,
            password: String,
            passwordHash: String,
            noteService: NoteService?,
            handleErrorAsSuccess: ((User) -> Unit)? = null,
            onError: (Boolean) -> Unit = {},
        ) {
            // Loading is shown here and hidden by the login callbacks or by the version-check
            // error paths.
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

        private fun handleAuthResult(
            handleErrorAsSuccess: ((User) -> Unit)?,
            mContext: Activity,
            auth: Authenticate,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            // Failure and SupportRequired are handled in login before this is called, so any other
            // result is cast to SucceedNormal. A new Authenticate subtype would throw here.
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

        private fun handleLoginUser(
            handleErrorAsSuccess: ((User) -> Unit)?,
            mContext: Activity,
            user: User,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            EventLogger.logParam("login_apiRequest", "status", 200)
            // When handleErrorAsSuccess is given, the user goes to it instead. completeLogin is
            // skipped, and nothing is stored and no home page is opened.
            if (handleErrorAsSuccess == null) completeLogin(
                mContext, user, username, password, passwordHash, isLoginButton
            )
            else handleErrorAsSuccess(user)
        }

        private fun completeLogin(
            mContext: Activity,
            user: User,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            // A null code marks a test account. The code is then replaced with the test_user
            // string, so user.code is never null after this point.
            val isTestAccount = user.code == null

            val userName = user.code ?: mContext.getString(R.string.test_user)
            user.code = userName

            // Builds a title like "<full name or user> - <code>". It is stored with the
            // credentials and later searched for the trial label.
            val title = (user.fullName ?: mContext.getString(R.string.user)) + " - ${userName}"

            // Pending order actions are cleared before the new current user is set.
            OrderActions.clear()

            UserRepository.setCurrentUser(user)
            UserRepository.saveUser(user, username)
            UserRepository.saveAccess(user.access)

            // log
            logLoginEvents(mContext, user.id.toString())

            // For real accounts the saved entry is looked up by code first and then by username.
            // Test accounts share a placeholder code, so they match only by username.
            val userExistPassword: String? =
                if (!isTestAccount) {
                    UserRepository.findSavedUsernameByCode(userName)
                        ?: UserRepository.findSavedUsername(username)
                } else {
                    UserRepository.findSavedUsername(username)
                }
            val isUserDefined = userExistPassword != null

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

            // No saved entry asks whether to save. Accepting saves the credentials and goes home,
            // and denying goes home without saving.
            if (!isUserDefined) {
                confirmSaveUser(mContext, startActivityAction, openHome)
            } else {
                val lastSavedPassword = UserRepository.getSavedPasswordHash(username)
                // the saved password differs from the entered one: offer to update it
                if (!lastSavedPassword.isBlank()
                    && !passwordHash.isBlank()
                    && lastSavedPassword != passwordHash
                )
                    promptUpdatePassword(mContext, username, updatePasswordAction, openHome)
                // the saved username differs from the entered one: offer to update it
                else if (userExistPassword != username) {
                    promptUpdateUsername(mContext, username, updateUsernameAction, openHome)
                } else{
                    gotoHome1()
                }

                // This check runs after whichever branch above was taken, not instead of it.
                val lastSavedTitle = UserRepository.getTitle(username)
                val isTrial = lastSavedTitle.contains(mContext.getString(R.string.trial))
                // a saved title with the trial label goes on to the home page
                if (!isTestAccount && isTrial) gotoHome1()
            }
        }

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
                .configure()
                .prepare()
                .call(scope, activity)
                .onSuccess {
                    activity.showMessage(it.message)
                    if (it is OtpRequestResult.Sent) {
                        showTwoFactorDialog(
                            identifier, activity, handleErrorAsSuccess,
                            username, password, passwordHash, isLoginButton
                        )
                    }
                }
        }

        private fun showLoginError(mContext: Activity, message: String, onError: (Boolean) -> Unit) {
            // Throws ClassCastException for any activity other than LoginPage.
            val activity = (mContext as LoginPage)
            activity.showErrorDialog(
                message, activity.getString(R.string.contact_support)
            ) {
                IntentHelper.dial(activity, activity.getString(R.string.support_phone_number))
            }
            onError(false)
        }

        fun showFingerprintDialog(
            activity: Activity,
            onAuthenticationSuccess: (Cipher) -> Unit,
            onException: (Exception) -> Unit,
        ): Dialog {
            var cancellationSignal: CancellationSignal? = null
            val view = Fonts.inflate(activity, R.layout.dialog_fingerprint)
            val dialog = DialogHelper.createDialog(activity, view)
            // Back press cannot dismiss the dialog. It closes only through the cancel button,
            // success, or an error.
            dialog.setCancelable(false)
            // Cancelling the dialog also cancels the pending fingerprint request, once one has
            // been assigned.
            dialog.setOnCancelListener {
                cancellationSignal?.cancel()
            }
            // The ripple view pulses between 0.8x and 1.22x scale, 700 ms each way, until the
            // dialog's views are gone.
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
                // The cipher comes from the key named "trader-key", and the same cipher is handed
                // to onAuthenticationSuccess.
                val mCipher = KeyStoreHelper.getInstance().getCipher("trader-key")
                cancellationSignal = FingerprintHelper.authenticate(activity, mCipher) {
                    onAuthenticationSuccess(mCipher)
                    // On SDK 17 and above, the dialog is cancelled when the activity is not
                    // destroyed. Otherwise it is cancelled only when the activity is not
                    // finishing.
                    if ((Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed) || !activity.isFinishing)
                        dialog.cancel()
                    cancellationSignal?.cancel()
                }
            } catch (e: Exception) {
                // On any error the dialog closes and the caller is told first. Then the
                // "trader-key" key is deleted, and any failure of that deletion is ignored.
                dialog.cancel()
                onException(e)
                try {
                    KeyStoreHelper.getInstance().deleteKey("trader-key")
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
            DialogHelper.showConfirm(
                mContext = activity,
                title = R.string.save_user_info_title,
                description = R.string.save_user_info_description,
                onCancel = { onDeny() },
                onAccept = Runnable {
                    if (FingerprintHelper.isAvailable(activity)) {
                        onAccept()
                    } else {
                        SecurityDialogs.showFingerprintUnavailable(activity, false) { onAccept() }
                    }
                }

            ).setCancelable(false)
        }

        private fun promptUpdatePassword(
            mContext: Context,
            username: String,
            onAccept: () -> Unit,
            onDeny: () -> Unit,
        ) {
            DialogHelper.showPrompt(mContext,
                title = ColorResolver.getString(R.string.welcome),
                description = String.format(
                    mContext.getString(R.string.update_new_password_prompt),
                    username
                ),
                onCancel = { onDeny() },
                onAccept = Runnable {
                    onAccept()
                }).setCancelable(false)
        }

        private fun promptUpdateUsername(
            mContext: Context,
            username: String,
            onAccept: () -> Unit,
            onDeny: () -> Unit,
        ) {
            DialogHelper.showPrompt(mContext,
                title = ColorResolver.getString(R.string.welcome),
                description = String.format(
                    mContext.getString(R.string.update_new_username_prompt),
                    username
                ),
                onCancel = { onDeny() },
                onAccept = Runnable {
                    onAccept()
                }).setCancelable(false)
        }

        private fun startTimer(binding: TwoFactorDialogBinding) {
            scope.launch {
                // Sets a deadline 120 000 ms from now. The button stays disabled and shows the
                // time left once a second. For example, 95 000 ms left is shown as minutes and
                // seconds through formatMinutes and formatSeconds.
                val timerEnabled: Long = 120 * 1000 + System.currentTimeMillis()
                while (timerEnabled > System.currentTimeMillis()) {
                    val diff: Long = timerEnabled - System.currentTimeMillis()

                    binding.btnResend.apply {
                        isEnabled = false
                        text =
                            binding.root.context.getString(
                                R.string.remaining_time,
                                "${formatMinutes(diff)}:${formatSeconds(diff)}"
                            )
                        setTextColor(ColorResolver.getColor((R.color.black)))
                    }

                    delay(1000)
                }

                // Runs once the deadline has passed, re-enabling resend.
                binding.btnResend.apply {
                    isEnabled = true
                    text = binding.root.context.getString(R.string.resend_code)
                    setTextColor(ColorResolver.getColor((R.color.naturalColor)))
                }
            }
        }

        private fun showTwoFactorDialog(
            identifier: String,
            mContext: Activity,
            handleErrorAsSuccess: ((User) -> Unit)?,
            username: String,
            password: String,
            passwordHash: String,
            isLoginButton: Boolean,
        ) {
            val binding = TwoFactorDialogBinding.inflate(mContext.layoutInflater).apply {
                lblTwoFactorLogin.text =
                    root.context.getString(R.string.two_factor_login, "")
            }

            val dialog = DialogHelper.createDialog(mContext, binding.root)
            dialog.setCanceledOnTouchOutside(false)
            // 85 is Gravity.BOTTOM or Gravity.RIGHT combined.
            dialog.setDialogGravity(85)
            startTimer(binding)

            // Resend closes this dialog and requests a new OTP. When the request succeeds, a new
            // dialog with a fresh timer opens.
            binding.btnResend.setOnClickListener {
                dialog.dismiss()
                requestAuthentication(
                    handleErrorAsSuccess, mContext, identifier, username, password,
                    passwordHash, isLoginButton
                )
            }

            // Verify is enabled only while the OTP field is non-empty. The click handler checks
            // again anyway.
            Fonts.onTextChanged(binding.otpCodeEditText) {
                binding.btnVerify.isEnabled = binding.otpCodeEditText.text.toString().isNotEmpty()
            }

            binding.btnVerify.setOnClickListener {
                if (binding.otpCodeEditText.text.toString().isEmpty()) {
                    mContext.showMessageRes(R.string.please_enter_otp)
                } else {
                    val body = OtpRequest(identifier, binding.otpCodeEditText.text.toString()
                    )
                    sendSignUp(mContext, body) {
                        dialog.dismiss()
                        // The user from verification carries the identifier from the OTP request
                        // before login continues.
                        it.identifier = identifier
                        handleLoginUser(
                            handleErrorAsSuccess, mContext,
                            it, username, password, passwordHash, isLoginButton
                        )
                    }
                }
            }
        }

        private fun showUpdateDialog(mContext: Context, entity: VersionInfo, onLoginClick: () -> Unit) {
            val view = Fonts.inflate(mContext, R.layout.dialog_update)
            val dialog = DialogHelper.createDialog(mContext, view)
            dialog.run {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                // 80 is Gravity.BOTTOM.
                setDialogGravity(80)
            }
            view.apply {
                findViewById<TextView>(R.id.titleTextView).text = entity.title
                findViewById<TextView>(R.id.descriptionTextView).text =
                    entity.changes.joinToString("\n")

                // A forced update hides the login button, so the dialog cannot be left.
                if (entity.isForced) findViewById<TextView>(R.id.loginButton).hide()

                findViewById<TextView>(R.id.installButton).setOnClickListener {
                    val url = entity.downloadUrl
                    IntentHelper.openUrl(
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

        private fun openHomeAndFinish(activity: Activity) {
            // An "action" extra of "noHome" finishes the activity without opening LoadingPage. Any
            // "isin" extra is passed on to it.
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

    private val viewCache49: MutableMap<Int, View> = mutableMapOf()

    override fun clearViewCache() {
        viewCache49.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun findCachedView(id: Int): View? {
        // Views are looked up once and cached by id. The cache is cleared in onDestroyView so
        // stale views are not returned.
        return viewCache49[id] ?: view?.findViewById<View>(id)?.also { viewCache49[id] = it }
    }
}
