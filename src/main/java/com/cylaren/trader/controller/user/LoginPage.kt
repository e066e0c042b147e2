/*
 * Runs the login screen: onCreate first checks device integrity, then either opens
 * AccessDeniedPage for a result or goes straight to initData. initData sends users who have not
 * seen the intro to the intro page, checks service status in a coroutine, prunes and renumbers
 * stored users, and calls setupViews to build the collapsing header, the login-method carousel and
 * the captcha state. Every login path ends in sendLoginRequest and
 * BaseLoginFragment.loginWithRetry. The carousel and the users bottom sheet share the captchaData
 * LiveData and the captchaRequired flag, which getCaptcha sets. The companion logout clears
 * session state and can restart this screen in a fresh task.
 */
package com.cylaren.trader.controller.user

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionManager
import app.login.LoginMethodAdapter
import app.login.UserAccountAdapter
import activity.BaseActivity
import app.captcha.CaptchaResult
import app.captcha.NewCaptchaRepository
import co.belnetro.helper.ui.activity.AccessDeniedPage
import com.cylaren.asatrader.R
import com.cylaren.trader.Trader
import com.cylaren.trader.controller.helper.TopSheetBehaviorOld
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.fadeIn
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setLayoutHeight
import com.cylaren.trader.controller.helper.extension.setTextWithIcon
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.withLoadingPlaceholder
import com.cylaren.trader.controller.intro.IntroSelectionPage
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.ui.binding.CaptchaBinding
import app.dto.Captcha
import app.media.Browser
import app.media.DeviceIntegrityChecker
import app.media.DialogHelper
import app.media.BiometricHelper
import app.media.PermissionHelper
import helper.StartupHelper
import io.reactivex.rxjava3.core.Observable
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.cylaren.trader.controller.user.fragments.BaseLoginFragment
import app.order2.OrderRequestManager
import app.order2.PushManager
import app.market.MarketIndexRepository as MarketRepository
import velbevex.VelbeVexRepository as MessageManager
import app.order3.InputCaptcha
import app.trade.otp.LoginDialogs
import app.data.fund.MakeOnlineFundRepository
import app.data.repository.ErrorLogger
import app.data.repository.ServiceStatus
import app.data.repository.ServiceStatusRepository
import app.settings3.AppSettings
import user.UserRepository
import app.ui.AnalyticsLogger
import app.ui.HashUtil
import kotlin.math.abs
import java.util.Timer

class LoginPage : BaseActivity() {

    /**
     * Carousel adapter set in setupLoginMethods; it is null before that, so notify calls on it use
     * safe calls.
     */
    private var loginAdapter: LoginMethodAdapter? = null
    /**
     * Username last chosen in the carousel through selectUser; while it is null,
     * loginWithFingerprint does nothing.
     */
    private var selectedUser: String? = null
    /**
     * Passed to LoginDialogs together with pendingDialog; onPause cancels and purges it.
     */
    private var timer: Timer? = null
    /**
     * When non-null, onResume restarts the OTP timer for this dialog.
     */
    private var pendingDialog: Dialog? = null
    /**
     * Fingerprint dialog opened by login; it is cancelled in onStop and when the service status
     * check reports Critical.
     */
    private var loginDialog: Dialog? = null
    /**
     * Written only by getCaptcha; when true, every submit path rejects empty captcha text before
     * sending anything.
     */
    private var captchaRequired: Boolean = false
    /**
     * Latest captcha from the server. Both observers skip null, and the bottom sheet also hides
     * its captcha view when the value is null.
     */
    private var captchaData = MutableLiveData<Captcha?>(null)

    /**
     * Builds a new AppSettings on every access, so each prefs read or write goes through a fresh
     * instance.
     */
    val prefs: AppSettings
        get() = AppSettings()

    /**
     * Carousel callback; it uses the user stored by selectUser rather than taking a username
     * argument.
     */
    private fun loginWithFingerprint(captcha: InputCaptcha?) {
        val username = selectedUser ?: return

        login(username, captcha)
    }


    /**
     * Needs UserRepository.hasKey to be true for the username; otherwise it shows the security
     * alert and moves the carousel to the credential page. With a key, it asks for fingerprint
     * when available and falls back to the PIN dialog. Either way the stored password is decrypted
     * and passed to sendLoginRequest.
     */
    fun login(username: String, captcha: InputCaptcha?) {
        if (UserRepository.hasKey(username)) {
            // The check only runs for a non-null captcha. With captchaRequired true,
            // InputCaptcha(id, "") stops here, while a null captcha continues.
            if (captchaRequired && captcha !== null && captcha.userCaptcha.isEmpty()) {
                showMessageRes(R.string.please_enter_captcha_code)
                return
            }
            if (BiometricHelper.isFingerprintAvailable(this)) {
                loginDialog = BaseLoginFragment.showFingerprintDialog(
                    this,
                    { cipher: Cipher ->
                        val password = UserRepository.decryptPassword(cipher, username)
                        // The decryption uses the Cipher handed back by the fingerprint dialog.
                        sendLoginRequest(username, password, captcha)
                    },
                    { _: Exception ->
                        UserRepository.clearAll()
                        selectCredentialMethod()
                        setupViews()
                    }
                )
            } else {
                // prefs.pin is passed as the PIN to compare against; decryption runs only in
                // onPinSelected, with a null cipher.
                DialogHelper.showPinDialog(
                    this,
                    R.string.enter_pin,
                    R.string.change_pin_enter_old_pin,
                    prefs.pin,
                    R.string.change_pin_enter_old_pin_error,
                    object : DialogHelper.OnPinSelectListener {
                        override fun onPinSelected(pin: String) {
                            val password = UserRepository.decryptPassword(null, username)
                            sendLoginRequest(username, password, captcha)
                        }
                    }
                )
            }
        } else {
            showMessage(getString(R.string.login_security_alert))
            selectCredentialMethod()
        }
    }

    fun reindexUsers() {
        val users = UserRepository.getUserList()
        // Orders are only rewritten when at least one user has none yet
        if (users.any { !UserRepository.hasOrder(it) }) {
            // Positions are 1-based and follow getUserList order, and they replace existing
            // values. Example: users a, b, c where only c has no order become a=1, b=2, c=3.
            users.forEachIndexed { index, user ->
                UserRepository.setOrder(user, index + 1)
            }
        }
    }

    /**
     * Precondition: setupLoginMethods has already put the adapter on the carousel, because a null
     * adapter makes the cast throw. Passing true skips the alert and only scrolls.
     */
    fun selectCredentialMethod(isKeyValid: Boolean = false) {
        if (!isKeyValid) {
            showMessage(getString(R.string.login_security_alert))
        }

        val loginAdapter = findViewById<RecyclerView>(R.id.loginRecyclerView).adapter as LoginMethodAdapter
        // The second argument asks the adapter to scroll smoothly to the credential page.
        loginAdapter.scrollToUser("login_with_credential", true)
    }

    private fun selectUser(username: String) {
        selectedUser = username
    }

    /**
     * A 4-character PIN is written back through its own setter. If reading the PIN throws, the
     * stored PIN is reset to an empty string, and setupLoginMethods then sees no PIN.
     */
    fun submitPinIfComplete() {
        try {
            if (prefs.pin.length == 4) {
                prefs.pin = prefs.pin
            }
        } catch (e: Exception) {
            prefs.pin = ""
        }
    }

    /**
     * Shows the message in the top alert sheet. The action button is shown and wired only when
     * buttonText is non-null, otherwise it is hidden. The sheet is set to state 3 now and state 4
     * after 5000 ms.
     */
    fun showAlert(message: String, buttonText: String?, onButtonClick: () -> Unit) {
        findViewById<TextView>(R.id.alertMessageTextView).text = message

        if (buttonText != null) {
            findViewById<TextView>(R.id.alertButtonTextView).text = buttonText
            findViewById<LinearLayout>(R.id.alertButton).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.alertButton).setOnClickListener { onButtonClick() }
        } else findViewById<LinearLayout>(R.id.alertButton).visibility = View.GONE
        val behavior = TopSheetBehaviorOld.from(findViewById<LinearLayout>(R.id.alertSheet))
        behavior.setState(3)

        findViewById<LinearLayout>(R.id.alertSheet).postDelayed({
            behavior.setState(4)
        }, 5000)
    }

    /**
     * Opens the password login dialog with the current timer and pendingDialog.
     */
    private fun showForgotPasswordDialog() {
        LoginDialogs.showPasswordLogin(
            LoginDialogs.Arguments(
                timer,
                pendingDialog
            )
        )
    }

    /**
     * Shows a bottom sheet listing the saved accounts, with an optional captcha, and runs login
     * for the account picked there.
     */
    private fun showUsersBottomSheet() {
        val sheetView = inflateItem(R.layout.layout_login_users_bottom_sheet)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(sheetView)
        dialog.window?.setLayout(
            /* width = */ ViewGroup.LayoutParams.MATCH_PARENT,
            /* height = */ ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
        val captchaViewBinding = CaptchaBinding.bind(sheetView.findViewById(R.id.captchaView))
        // The observer is bound to the activity's lifecycle, so it keeps receiving captcha updates
        // after the sheet is dismissed.
        captchaData.observe(this, { captchaDto: Captcha? ->
            captchaViewBinding.root.setVisibilityState(captchaDto != null)
            if (captchaDto == null) return@observe
            // The captcha image arrives as Base64 text. It is decoded to bytes and then to a
            // Bitmap, and the input is cleared for each new captcha.
            val imageBinary: ByteArray =
                Base64.decode(captchaDto.image, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBinary, 0, imageBinary.size)
            captchaViewBinding.captchaImageView.setImageBitmap(bitmap)
            captchaViewBinding.captchaEditText.setText("")
            // Refresh asks for a required captcha, which also sets captchaRequired to true.
            captchaViewBinding.captchaRefreshView.setOnClickListener { getCaptcha(true) }
        })

        val recyclerView = sheetView.findViewById<RecyclerView>(R.id.userAccountRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = UserAccountAdapter(UserRepository.getSortedUsernames())
        sheetView.findViewById<RecyclerView>(R.id.userAccountRecyclerView).adapter = adapter

        // Once measured, the list is capped at 300dp tall, so a long account list scrolls inside
        // the sheet.
        sheetView.findViewById<RecyclerView>(R.id.userAccountRecyclerView).doOnPreDraw {
            if (sheetView.findViewById<RecyclerView>(R.id.userAccountRecyclerView).measuredHeight > 300.dpToPx()) {
                sheetView.findViewById<RecyclerView>(R.id.userAccountRecyclerView).setLayoutHeight(300.dpToPx())
            }
        }
        sheetView.findViewById<Button>(R.id.loginButton).setOnClickListener {
            val userCaptcha: String =
                sheetView.findViewById<View>(R.id.captchaView)
                    .findViewById<EditText>(R.id.captchaEditText)
                    .text
                    .toString()
            // An InputCaptcha is built only when a captcha id exists. With no captcha loaded,
            // login receives null and skips its own captcha check, so the check below is the one
            // that applies.
            val captcha =
                if (captchaData.value?.captchaId == null) null else InputCaptcha(
                    captchaData.value?.captchaId ?: "",
                    userCaptcha
                )

            if (captchaRequired && userCaptcha.isEmpty()) {
                showMessageRes(R.string.please_enter_captcha_code)
                return@setOnClickListener
            }
            // The dialog is dismissed only after login is started; an empty required captcha
            // returns earlier and keeps the sheet open.
            login(adapter.selectedUser, captcha)
            dialog.dismiss()
        }

        // The button label follows the same fingerprint availability check that login uses to
        // choose between fingerprint and PIN.
        if (BiometricHelper.isFingerprintAvailable(this)) {
            sheetView.findViewById<Button>(R.id.loginButton).setTextWithIcon(
                getString(R.string.login_with_fingerprint),
                R.drawable.icon_fingerprint_white
            )
        } else {
            sheetView.findViewById<Button>(R.id.loginButton).text = getString(R.string.login_with_code)
            // The plain-text label drops the padding that the icon label uses.
            sheetView.findViewById<Button>(R.id.loginButton).setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Animates the header inside a 700 ms fade transition on the app bar's parent: it sets the app
     * bar height, moves the logo to the given gravity and scales it on both axes.
     */
    private fun animateLogo(height: Int, gravity: Int, scale: Float) {
        val fade = Fade().apply { duration = 700 }
        TransitionManager.beginDelayedTransition(findViewById<AppBarLayout>(R.id.appbar).parent as ViewGroup, fade)
        findViewById<AppBarLayout>(R.id.appbar).setLayoutHeight(height)

        findViewById<ImageView>(R.id.logoImageView).apply {
            (layoutParams as FrameLayout.LayoutParams).run {
                this.gravity = gravity
                // Assigning the modified params back is what applies the new gravity.
                layoutParams = this
            }
        }
        findViewById<ImageView>(R.id.logoImageView).animate().scaleX(scale)
        findViewById<ImageView>(R.id.logoImageView).animate().scaleY(scale)
    }

    /**
     * Fades the form in, then after `duration` expands the logo and hides the progress bar. 700 ms
     * later, once the logo fade is done, it removes the touch blockers and fades the form in
     * again. With the 1-second value from sendLoginRequest, the logo moves after 1 s and touch is
     * restored after 1.7 s.
     */
    private fun showLoginFormDelayed(duration: Long) {
        findViewById<NestedScrollView>(R.id.nestedScrollView).fadeIn()
        findViewById<AppBarLayout>(R.id.appbar).postDelayed({
            animateLogo(230.dpToPx(), Gravity.BOTTOM, 1f)
            findViewById<ProgressBar>(R.id.loadingProgressBar).hide()
            findViewById<CoordinatorLayout>(R.id.coordinatorLayout).postDelayed({
                findViewById<CoordinatorLayout>(R.id.coordinatorLayout).setOnTouchListener(null)
                findViewById<NestedScrollView>(R.id.nestedScrollView).run {
                    setOnTouchListener(null)
                    fadeIn()
                }
            }, 700)
        }, duration)
    }

    /**
     * Removes every user for whom hasKey is false. initData runs it before reindexUsers, so the
     * new order numbers only cover users that are kept.
     */
    fun removeStaleUsers() {
        for (username in UserRepository.getUserList()) {
            if (!UserRepository.hasKey(username)) UserRepository.removeUser(username)
        }
    }

    /**
     * Sends a login request based on the provided credentials.
     *
     * @param username The username for login.
     * @param password The encrypted password for login.
     * @param captcha The captcha data (optional).
     * @param token Extra token sent with the request; empty by default.
     */
    fun sendLoginRequest(
        username: String,
        password: String,
        captcha: InputCaptcha?,
        token: String = "",
    ) {
        // An empty password, for example when decryption returned nothing, sends the user back to
        // the credential page without a request.
        if (password.isNotEmpty()) {
            // The callback runs after the retry logic finishes. It fetches a captcha when the
            // server asks for one. When the server does not, but a captcha had been sent,
            // getCaptcha(false) only clears captchaRequired. In every case the form is shown again
            // after one second.
            BaseLoginFragment.loginWithRetry(this, 0, username, password, token, captcha) { needsCaptcha ->
                if (needsCaptcha || captcha != null) {
                    getCaptcha(needsCaptcha)
                }
                showLoginFormDelayed(1.secondsToMillis())
            }
        } else {
            selectCredentialMethod()
        }
    }

    /**
     * Always sets captchaRequired first, so getCaptcha(false) clears the requirement without a
     * network call. A required fetch runs on lifecycleScope.
     */
    private fun getCaptcha(required: Boolean) {
        captchaRequired = required
        if (required) NewCaptchaRepository().getCaptcha()
            .runOn(lifecycleScope, this)
            .onSuccess {
                // Setting captchaData notifies both the carousel observer and any bottom sheet
                // observer. The else branch casts, so any result that is not Success must be a
                // Failure.
                if (it is CaptchaResult.Success) captchaData.value = it.data
                else showMessage((it as CaptchaResult.Failure).message)
            }
    }

    /**
     * Both fields must be non-empty. The token is computed with HashUtil.sha1 from the plaintext
     * password before it is encrypted, and both are sent together.
     */
    private fun loginWithCredentials(username: String, password: String, captcha: InputCaptcha?) {
        if (username.isNotEmpty() && password.isNotEmpty()) {
            if (captchaRequired && captcha != null && captcha.userCaptcha.isEmpty()) {
                showMessageRes(R.string.please_enter_captcha_code)
                return
            }
            val token = HashUtil.sha1(password)
            val encryptedPassword = BaseLoginFragment.encryptPassword(password)
            sendLoginRequest(username, encryptedPassword, captcha, token)
        } else {
            showMessageRes(R.string.username_and_password_is_empty)
        }
    }

    /**
     * The only request started for a result here is AccessDeniedPage from onCreate. One specific
     * result code lets initialisation go on with no saved state; any other result closes the
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 66341) {
            initData(null)
        } else {
            finish()
        }
    }

    /**
     * Order matters: stale users are removed before reindexing, and the user count is read only
     * after pruning. The service status coroutine runs alongside the synchronous setup that
     * follows it.
     */
    fun initData(savedInstanceState: Bundle?) {
        if (!prefs.isIntroSeen) {
            startActivity(createIntent(IntroSelectionPage::class.java, Bundle()))
            finish()
            return
        }
        lifecycleScope.launch {
            val result = ServiceStatusRepository().getServiceStatusList()
            // A critical status cancels any open fingerprint dialog and opens CriticalStatusPage
            // with the status text; this page is not finished.
            if (result is ServiceStatus.Critical) {
                loginDialog?.cancel()

                startActivity(
                    createIntent(
                        CriticalStatusPage::class.java,
                        bundleOf("text" to result.text)
                    )
                )
            }
        }
        // Reaching this screen always marks the session as logged out.
        UserRepository.isLoggedIn = false
        StartupHelper.init(this)
        submitPinIfComplete()
        removeStaleUsers()
        AppSettings.migrateLegacyPreferences()
        reindexUsers()

        // The notification permission prompt appears only when at most one user is stored.
        if (UserRepository.getUserCount() <= 1) PermissionHelper.promptNotificationPermission(this)
        setupViews()
        // Analytics and the banner run only on a fresh start, not when the activity is recreated.
        if (savedInstanceState == null) {
            if (!prefs.isUserCountSent) {
                // The user count is logged once per install, guarded by isUserCountSent.
                AnalyticsLogger.logWithParam("users_per_device", "count", "${UserRepository.getUserCount()}")
                prefs.isUserCountSent = true
            }
            loadBanner()
        }
    }

    /**
     * Loads the login banner, caching the original data on disk, and makes the online
     * authentication card log a click event before opening its page in the browser.
     */
    fun loadBanner() {
        Glide.with(this)
            .load("https://static-cdn.brokerage.example/trader/push/login_banners/ehraz.png")
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .withLoadingPlaceholder(this)
            .into(findViewById<ImageView>(R.id.bannerImageView))
        findViewById<CardView>(R.id.onlineAuthenticationView).setOnClickListener {
            AnalyticsLogger.logWithParam(
                "login_banners_clicked",
                "url",
                "trader://remoteAuth"
            )
            Browser.openUrl(this, "https://ex.brokerage.example/idauth/ultrashenas/")
        }
    }

    /**
     * The integrity check happens before any login setup. A compromised device, or one where a
     * superuser binary is found, goes to AccessDeniedPage with request code 0 instead, and
     * initData then waits for onActivityResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Signing certificate fingerprint handed to the integrity check
        val sig: String? = "bd:f9:3e:a0:e2:00:52:cc:df:29:12:53:06:e8:02:a4:bc:ce:07:e0".ifBlank { null }

        // A blank signature string becomes null, and then no signature extra is added.
        val compromised = DeviceIntegrityChecker.isCompromised(this, sig)
        if (compromised || DeviceIntegrityChecker.isSuperuserPresent()) {
            val extras = BaseActivity.BundleBuilder().apply { if (sig != null) putString("signature", sig) }
            startActivityForResult(Intent(this, AccessDeniedPage::class.java).putExtras(extras.bundle), 0)
            return
        }
        initData(savedInstanceState)
    }

    /**
     * Stops any running OTP countdown while the screen is not visible.
     */
    override fun onPause() {
        timer?.cancel()
        timer?.purge()
        super.onPause()
    }

    /**
     * Restarts the OTP countdown for a pending dialog before calling super.
     */
    override fun onResume() {
        pendingDialog?.let {
            LoginDialogs.startOtpTimer(
                LoginDialogs.Arguments(
                    timer,
                    it
                )
            )
        }
        super.onResume()
    }

    /**
     * Cancels the fingerprint dialog and clears the "isin" extra on this activity's intent.
     */
    override fun onStop() {
        loginDialog?.cancel()
        intent.putExtra("isin", "")
        super.onStop()
    }

    /**
     * Sets the status bar color and, on API 21 and lower, tints the progress spinner. It then
     * links the logo and the curve image to how far the app bar is expanded.
     */
    @SuppressLint("CheckResult")
    fun setupWindow() {
        val backgroundColor = getColorCompat(R.color.authBackground)
        // API 21 matches both conditions.
        if (SDK_INT >= 21) window.statusBarColor = backgroundColor
        if (SDK_INT <= 21) {
            findViewById<ProgressBar>(R.id.loadingProgressBar).indeterminateDrawable
                .setColorFilter(getColorCompat(R.color.light), PorterDuff.Mode.SRC_IN)
        }
        // Emits how far the app bar is expanded, from 1 (expanded) to 0 (collapsed)
        Observable.create<Float> { emitter ->
            findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(
                AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                    emitter.onNext(1f - abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange)
                }
            )
        }.distinctUntilChanged().subscribe { progress ->
            val logoHeight = (230.dpToPx() * progress.coerceAtLeast(0.25f)).toInt()
            findViewById<ImageView>(R.id.logoImageView).setLayoutHeight(logoHeight)
            val logoBottomPadding = (60.dpToPx() * progress.coerceAtLeast(0.1f)).toInt()
            findViewById<ImageView>(R.id.logoImageView).apply {
                setPadding(paddingLeft, paddingTop, paddingRight, logoBottomPadding)
            }
            val curveHeight = (100.dpToPx() * progress).toInt()
            findViewById<ImageView>(R.id.curveImageView).setLayoutHeight(curveHeight)
        }
    }

    /**
     * Builds the login-method carousel. The fingerprint page comes first when a user exists and
     * either a PIN is stored or fingerprint is available; otherwise only the credential page is
     * shown. Example: a user exists, with no PIN and no fingerprint, so there is one page and no
     * scroll listener.
     */
    fun setupLoginMethods() {
        // A PIN that cannot be read counts as no PIN.
        val pin: CharSequence? = try {
            prefs.pin
        } catch (e: Exception) {
            null
        }
        captchaData.observe(this, { captchaDto: Captcha? ->
            if (captchaDto == null) return@observe
            val layoutManager =
                findViewById<RecyclerView>(R.id.loginRecyclerView).layoutManager as LinearLayoutManager
            // A new captcha is sent as a change payload to whichever page is first visible.
            loginAdapter?.notifyItemChanged(layoutManager.findFirstVisibleItemPosition(), captchaDto)
        })
        val hasPin = !pin.isNullOrEmpty()
        val fingerprintUnavailable = !BiometricHelper.isFingerprintAvailable(this)
        val hasUser = UserRepository.hasAnyUser()
        val methods =
            if (hasUser && (hasPin || !fingerprintUnavailable)) listOf("login_with_fingerprint", "login_with_credential")
            else listOf("login_with_credential")
        findViewById<RecyclerView>(R.id.loginRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@LoginPage, LinearLayoutManager.HORIZONTAL, false)
            // LinearSnapHelper throws if a fling listener is already set, so repeated setup calls
            // attach it only once.
            if (onFlingListener == null) LinearSnapHelper().attachToRecyclerView(this)
        }

        // The adapter calls back into this activity to scroll, select a user, log in, open the
        // users sheet, open the password dialog and request a captcha.
        loginAdapter = LoginMethodAdapter(
            methods,
            UserRepository.getSortedUsernames(),
            { position: Int, smooth: Boolean ->
                if (smooth) findViewById<RecyclerView>(R.id.loginRecyclerView).smoothScrollToPosition(
                    position
                )
                else findViewById<RecyclerView>(R.id.loginRecyclerView).scrollToPosition(position)
            },
            ::selectUser,
            ::loginWithFingerprint,
            ::loginWithCredentials,
            ::showUsersBottomSheet,
            ::showForgotPasswordDialog,
            ::getCaptcha
        )
        findViewById<RecyclerView>(R.id.loginRecyclerView).adapter = loginAdapter

        // With exactly one stored user and the intro seen, login starts right away for that user,
        // with no captcha.
        if (UserRepository.getUserCount() == 1 && prefs.isIntroSeen) {
            login(UserRepository.getUserList()[0], null)
        }
        if (methods.size > 1)
            findViewById<RecyclerView>(R.id.loginRecyclerView).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val credentialIndex = methods.indexOf("login_with_credential")
                    val fingerprintIndex = methods.indexOf("login_with_fingerprint")
                    val firstPositionView = layoutManager.findViewByPosition(credentialIndex)
                    val secondPositionView = layoutManager.findViewByPosition(fingerprintIndex)
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()

                    // When a page settles as first visible, the button leading to the other page
                    // is shown, and the other page is re-bound with the current captcha. When the
                    // first visible position matches neither index, both buttons are hidden.
                    when {
                        firstVisiblePosition == fingerprintIndex -> {
                            secondPositionView
                                ?.findViewById<CardView>(R.id.loginWithCredentialButton)
                                ?.show()

                            loginAdapter?.notifyItemChanged(credentialIndex, captchaData.value)
                        }

                        firstVisiblePosition == credentialIndex -> {
                            firstPositionView
                                ?.findViewById<CardView>(R.id.loginWithFingerprintButton)
                                ?.show()

                            loginAdapter?.notifyItemChanged(fingerprintIndex, captchaData.value)
                        }

                        else -> {
                            secondPositionView
                                ?.findViewById<CardView>(R.id.loginWithCredentialButton)
                                ?.hide()
                            firstPositionView
                                ?.findViewById<CardView>(R.id.loginWithFingerprintButton)
                                ?.hide()
                        }
                    }
                }
            })
    }

    /**
     * Scrolls the form to the top 100 ms after the call.
     */
    fun scrollToTop() {
        findViewById<NestedScrollView>(R.id.nestedScrollView).postDelayed({
            findViewById<NestedScrollView>(R.id.nestedScrollView).scrollTo(0, 0)
        }, 100)
    }

    /**
     * getCaptcha(false) runs after the carousel exists and resets captchaRequired whenever the
     * views are rebuilt.
     */
    fun setupViews() {
        setupWindow()
        versionText()
        setupLoginMethods()
        getCaptcha(false)
        scrollToTop()
    }

    /**
     * Shows the app version name from Trader.
     */
    fun versionText() {
        findViewById<TextView>(R.id.versionTextView).text = Trader.getVersionName()
    }

    /**
     * Back sends the task to the background instead of finishing the login screen.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }


    /**
     * Clears the current user, the login flag, message state, idle order requests and the last
     * payment id. It optionally sends a server logout on a Main-thread scope, with errors passed
     * to ErrorLogger. When navigating, it resets the market index time and starts this screen with
     * NEW_TASK and CLEAR_TASK, so the back stack is cleared and a non-activity context works. Push
     * is disconnected in every case.
     */
    companion object {
        fun logout(
            context: Context,
            sendRequest: Boolean = true,
            navigateToLogin: Boolean = true,
        ) {
            UserRepository.setCurrentUsername(null)
            UserRepository.isLoggedIn = false
            MessageManager.messages = listOf()
            MessageManager.messagesActivated = false
            OrderRequestManager.clearIfIdle()
            MakeOnlineFundRepository.lastPaymentId = null

            if (sendRequest) UserRepository().logout()
                .runOn(CoroutineScope(Dispatchers.Main), null)
                .addHandler(ErrorLogger("loginPage"))


            if (navigateToLogin) {
                MarketRepository.marketIndexUpdateTime = 0L
                val intent = Intent(context, LoginPage::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)
            }
            PushManager.disconnect()
        }
    }
}
