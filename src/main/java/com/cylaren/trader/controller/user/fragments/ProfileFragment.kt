/*
 * Shows the signed-in customer's profile tab: name and codes, four balance figures, a round
 * profile picture and a configurable menu of shortcuts to other pages. refreshData starts a
 * CustomerInfoApi fetch, and its success calls onRefresh, which rebinds every view, listener and
 * the menu. On completion, the spinner stops at once when NoteService already holds an image;
 * otherwise fetchProfile loads one and stops the spinner itself. The menu is built from
 * initial-bid rows plus static rows, then filtered by MenuItemFilter and reordered by
 * sortMenuItems. A password change starts in a password dialog, and a Failure result opens an OTP
 * dialog that goes on to verifyOtp. Dismissing the financial-status showcase attaches a scroll
 * listener that showcases further menu rows.
 */
package com.cylaren.trader.controller.user.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.BuildConfig
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.agreement.AgreementsPage
import com.cylaren.trader.controller.broker.ChangeBrokerRequestsPage
import com.cylaren.trader.controller.club.CustomerClubPage
import com.cylaren.trader.controller.feedback.CategoriesPage
import com.cylaren.trader.controller.fund.FundsPage
import com.cylaren.trader.controller.general.RequestsLogPage
import com.cylaren.trader.controller.general.SettingsPage
import com.cylaren.trader.controller.helper.extension.buildIntent
import com.cylaren.trader.controller.helper.extension.format
import com.cylaren.trader.controller.helper.extension.formatCount
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.minutesText
import com.cylaren.trader.controller.helper.extension.secondsText
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showBottom
import com.cylaren.trader.controller.helper.extension.showShowcase
import com.cylaren.trader.controller.helper.extension.showTop
import com.cylaren.trader.controller.helper.extension.visible
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.message.MessagesPage
import com.cylaren.trader.controller.message.TypicalMessagesPage
import com.cylaren.trader.controller.notification.InitialBidPage
import com.cylaren.trader.controller.order.offline.OfflineOrderRequestsPage
import com.cylaren.trader.controller.payment.PaymentsPage
import com.cylaren.trader.controller.ticket.TicketsPage
import com.cylaren.trader.controller.transactions.TransactionsPage
import com.cylaren.trader.controller.user.AuthenticationHistoryPage
import com.cylaren.trader.controller.user.LoginPage
import com.cylaren.trader.controller.user.TrustPage
import com.cylaren.trader.controller.user.UsersPage
import com.cylaren.trader.controller.version.VersionGuidePage
import com.cylaren.trader.view.digital_sign.DigitalSignPage
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout
import f2.ChangePasswordRequest
import f2.SurveyQuestion
import f2.VerifyOtpRequest
import g2.InitialBidRegistrar
import g5.DialogOtpBinding
import g5.DialogPasswordBinding
import h2.SurveyRequest
import i.DialogHelper
import i.LockHelper
import i.Permissions
import i.ResourceHelper
import i.UrlOpener
import i.q.LogSender
import k.TextWatcherHelper
import k3.SelectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import l2.DigitalSignStatus
import l2.MessageCounter
import l2.RequestTag
import m0.Analytics
import m0.AuthHelper
import m0.FontUtils
import m0.HashUtils
import m0.SurveyManager
import m2.CustomerInfoApi
import m2.FinancialStatusApi
import n2.AgreementManager
import p3.WarningMessageManager
import s3.ChangePasswordResult
import s3.SessionManager
import t3.SurveySettings
import t7.DeviceModel
import t7.DeviceModels
import v2.NoteService
import w1.FinancialStatusBinder
import x1.MenuAdapter
import x1.MenuAdapter.Item

class ProfileFragment : BaseFragment() {
    private var skipNextResume = false
    /**
     * Instance used only by fetchProfile; the cached image is read through the static
     * NoteService.profileImage() elsewhere.
     */
    private val profileRepository = NoteService()

    /**
     * Each read builds a new SelectionState; refreshData checks its isLoading to decide whether to
     * start a fetch.
     */
    private val sessionState: SelectionState
        get() = SelectionState()

    override fun getLayoutId() = R.layout.fragment_profile

    /**
     * Every resume triggers a refresh unless skipNextResume is set, in which case the flag is
     * cleared and exactly one resume is skipped.
     */
    override fun onResume() {
        super.onResume()
        if (skipNextResume) {
            skipNextResume = false
            return
        }
        refreshData()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            setupMenuList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Data is requested only on a first creation; onResume also calls refreshData, so the
        // isLoading check in refreshData is the only thing between the two calls.
        if (savedInstanceState == null) {
            refreshData()
        }
    }

    /**
     * Runs after each successful customer-info fetch. The showcase comes last because its
     * dismissal attaches the menu scroll listener, which reads adapter positions that
     * setupMenuList must already have put in place.
     */
    override fun onRefresh() {
        bindUserInfo()
        setupClickListeners()
        setupViews()
        setupRefreshListener()
        setupMenuList()
        showFinancialStatusShowcase()
    }

    override fun setupViews() {}

    /**
     * Each call installs a new layout manager and adapter, so the whole list is rebuilt from
     * getMenuItems rather than updated in place.
     */
    private fun setupMenuList() {
        requireView().findViewById<RecyclerView>(R.id.menuRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.menuRecyclerView).adapter = MenuAdapter(getMenuItems())
    }

    private fun bindUserInfo() {
        // With no stored user nothing is bound and the earlier texts stay on screen; the name line
        // reads as the name followed by the code in parentheses.
        val user = SessionManager.getUser() ?: return
        requireView().findViewById<TextView>(R.id.nameTextView).text = "${user.name} (${user.code})"
        requireView().findViewById<TextView>(R.id.bourseCodeTextView).text = SessionManager.getBourseCode()
        setProfileImage(NoteService.profileImage())
        // Each balance is paired with the TextView that shows it, so displayFinance can color and
        // format all four the same way.
        displayFinance(
            user.amounts.run {
                listOf(
                    credit to requireView().findViewById<TextView>(R.id.creditAmountTextView),
                    tradable to requireView().findViewById<TextView>(R.id.tradableAmountTextView),
                    available to requireView().findViewById<TextView>(R.id.availableAmountTextView),
                    bankBlocked to requireView().findViewById<TextView>(R.id.bankBlockedAmountTextView)
                )
            }
        )
    }

    /**
     * Negative values always get negativeColor; the flag passed to format is true only when the
     * value is negative and isNegativeAllowed holds. For example, -500 with the setting on gives
     * format(true) in red, while 500 gives format(false) in the regular color.
     */
    private fun displayFinance(values: List<Pair<Long, TextView>>) {
        val visible = SelectionState().isNegativeAllowed()
        val regular = ContextCompat.getColor(requireContext(), R.color.pageText)
        val negative = ContextCompat.getColor(requireContext(), R.color.negativeColor)
        values.forEach { (value, view) ->
            view.setTextColor(if (value < 0L) negative else regular)
            view.text = value.format(visible && value < 0L)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupClickListeners() {
        requireView().findViewById<TextView>(R.id.customerFinancialStatusButton).setOnClickListener {
            Analytics.logEvent("financial_status_popup_opened", "source", "more_tab")
            showFinancialStatus()
        }
        requireView().findViewById<LinearLayout>(R.id.changeUserButton).setOnClickListener {
            Analytics.logEvent("users_management_clicked", "source", "change_username")
            openPage(UsersPage::class.java, BaseFragment.BundleBuilder().put("action", false))
        }
        requireView().findViewById<LinearLayout>(R.id.changePasswordButton).setOnClickListener {
            Analytics.logEvent("users_management_clicked", "source", "change_password")
            showPasswordChangeDialog()
        }
        requireView().findViewById<LinearLayout>(R.id.changePinButton).setOnClickListener {
            AuthHelper.showChangePin(requireActivity(), onComplete = null)
        }
        // The PIN row keeps its listener but is hidden when LockHelper reports the lock as
        // disabled.
        if (LockHelper.isDisabled(requireContext())) {
            requireView().findViewById<LinearLayout>(R.id.changePinButton).hide()
        }
        // A double tap on the profile image opens the version info dialog
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                showVersionInfo()
                return true
            }

            // Returning true for the down event makes the touch listener below report the gesture
            // as consumed, so the image keeps receiving the rest of the sequence and the detector
            // can see the second tap.
            override fun onDown(e: MotionEvent): Boolean = true
        })
        requireView().findViewById<ImageView>(R.id.profileImageView).setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
        }
    }

    private fun setupRefreshListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener { refreshData() }
    }

    /**
     * OTP dialog opened after a Failure result. The countdown starts as soon as it is shown, and
     * confirm is enabled only while the code field is non-empty. Resend calls
     * verifyAndChangePassword with a null dialog, so a second Failure only toasts and opens no
     * further OTP dialog.
     */
    private fun showChangePasswordDialog(oldPassword: String, newPassword: String) {
        val otp = DialogOtpBinding.inflate(layoutInflater)
        otp.titleTextView.text = otp.root.context.getString(R.string.change_password)
        val dialogView = otp.root
        val dialog = DialogHelper.createDialog(requireActivity(), dialogView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.showBottom(85)
        startResendTimer(otp)
        otp.resendCodeButton.setOnClickListener { verifyAndChangePassword(oldPassword, newPassword, null) }
        TextWatcherHelper.bindEnabledWatcher(otp.otpCodeEditText) {
            otp.confirmButton.isEnabled = otp.otpCodeEditText.text.toString().isNotEmpty()
        }
        otp.confirmButton.setOnClickListener {
            verifyOtp(VerifyOtpRequest(oldPassword, newPassword, otp.otpCodeEditText.text.toString()))
        }
    }

    private fun startResendTimer(otp: DialogOtpBinding) {
        // The loop runs in lifecycleScope, so it stops when the fragment's lifecycle ends. It sets
        // a deadline 120000 ms (two minutes) ahead and, once a second, shows the remaining
        // milliseconds split by minutesText and secondsText while keeping the button disabled.
        // After the deadline it re-enables the button with the resend label.
        lifecycleScope.launch {
            val endTime = 120000 + System.currentTimeMillis()
            while (endTime > System.currentTimeMillis()) {
                val remaining = endTime - System.currentTimeMillis()
                otp.resendCodeButton.apply {
                    isEnabled = false
                    text = otp.root.context.getString(
                        R.string.remaining_time,
                        remaining.minutesText() + ":" + remaining.secondsText()
                    )
                    setTextColor(ResourceHelper.getColor(R.color.black))
                }
                delay(1000L)
            }
            otp.resendCodeButton.apply {
                isEnabled = true
                text = otp.root.context.getString(R.string.resend_code)
                setTextColor(ResourceHelper.getColor(R.color.naturalColor))
            }
        }
    }

    /**
     * Survey code joins a prefix and VERSION_CODE, so each build has its own rating survey. In the
     * callback the survey is marked shown and shownCount is set to -1. The first answer decides
     * the next step: a rating of 4 leads to the store prompt, while a rating of 2 ends there.
     */
    private fun showAppRatingDialog() {
        val request = SurveyRequest()
        request.type = "RATE"
        request.code = "RATE_${BuildConfig.VERSION_CODE}"
        request.questions = listOf(SurveyQuestion().create("RATE_q1", getString(R.string.app_rating_description)))
        SurveyManager.show(request, false) {
            SurveyManager.markShown(it)
            SurveySettings.shownCount = -1
            val rating = it.completedQuestions[0].value
            if (rating >= 3) {
                DialogHelper.showMessageDialog(
                    requireActivity(),
                    message = getString(R.string.open_app_rating_in_market_description)
                ) { openBazaarRating() }
            }
        }
    }

    private fun refreshData() {
        // Nothing is started while isLoading holds, so a swipe during a fetch does not launch a
        // second request.
        if (sessionState.isLoading) return
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
        CustomerInfoApi().fetch()
            .tag(RequestTag("profileFragment"))
            .lifecycle(lifecycleScope, requireActivity())
            .onSuccess { onRefresh() }
            .onComplete {
                // The view may already be gone when the request finishes, and then nothing is
                // touched. With a cached image the spinner stops here; otherwise fetchProfile
                // stops it when its own request completes.
                val layout = view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout) ?: return@onComplete
                if (NoteService.profileImage().isNotEmpty()) {
                    layout.isRefreshing = false
                    setProfileImage(NoteService.profileImage())
                } else {
                    fetchProfile()
                }
            }
    }

    @SuppressLint("SetTextI18n")
    private fun showVersionInfo() {
        val view = inflateView(R.layout.dialog_version_info)
        val dialog = DialogHelper.createDialog(requireActivity(), view)
        dialog.showTop(90, -2)
        listOf(
            view.findViewById<TextView>(R.id.osVersionTextView),
            view.findViewById<TextView>(R.id.currentVersionTextView),
            view.findViewById<TextView>(R.id.lastVersionTextView),
            view.findViewById<TextView>(R.id.deviceModelTextView)
        ).forEach { FontUtils.applyFont(it) }
        view.findViewById<TextView>(R.id.osVersionTextView).text = "Android ${Build.VERSION.RELEASE}"
        view.findViewById<TextView>(R.id.currentVersionTextView).text = formatVersion(BuildConfig.VERSION_CODE)
        view.findViewById<TextView>(R.id.lastVersionTextView).text = formatVersion(SurveySettings.lastVersionCode)
        // The device name arrives asynchronously; the ?. on the lookup means the text is set only
        // when the view is still found.
        DeviceModels.fetch(view.context, object : DeviceModels.Callback<DeviceModel> {
            override fun onLoaded(instance: DeviceModel) {
                view.findViewById<TextView>(R.id.deviceModelTextView)?.text = instance.getName(Build.MODEL)
            }
        })
        view.findViewById<TextView>(R.id.downloadAppTextView).setOnClickListener {
            context?.let { UrlOpener.open(it, "https://app.example") }
        }
        view.findViewById<TextView>(R.id.downloadAnyDeskTextView).setOnClickListener {
            context?.let { UrlOpener.open(it, "https://anydesk.com/en/downloads/android") }
        }
        view.findViewById<Button>(R.id.closeButton).setOnClickListener { dialog.dismiss() }
    }

    // Turns a version code such as 3670052 into "3.67.0.52"
    private fun formatVersion(version: Int): String {
        val text = version.toString()
        val build = text.takeLast(2).removePrefix("0")
        val patch = text.dropLast(2).takeLast(2).removePrefix("0")
        val minor = text.dropLast(4).takeLast(2).removePrefix("0")
        return text.dropLast(6).takeLast(2).removePrefix("0") + "." + minor + "." + patch + "." + build
    }

    private fun sendLogFile() {
        val needsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            !Permissions.hasPermissions(Permissions.storagePermissions())
        if (needsPermission) {
            showToastResource(R.string.send_log_file_permission_error)
            return
        }
        try {
            context?.let { LogSender.send(it) }
        } catch (e: Exception) {
            showToastResource(R.string.send_log_file_error)
        }
    }

    /**
     * A blank string leaves the current picture in place. Otherwise the decoded bitmap is loaded
     * through Glide with a circle crop.
     */
    private fun setProfileImage(profileImage: String) {
        if (profileImage.isBlank()) return
        val bitmap = decodeProfileImage(profileImage)
        Glide.with(this).load(bitmap).apply(RequestOptions().circleCrop())
            .into(requireView().findViewById<ImageView>(R.id.profileImageView))
    }

    private fun decodeProfileImage(profileImage: String?): Bitmap? {
        // At least 23 characters are required, so at least one character follows the 22 that are
        // skipped; shorter or null input yields null. BitmapFactory returns null when the bytes
        // are not a decodable image.
        if (profileImage != null && profileImage.length >= 23) {
            // Skips the fixed-length header in front of the Base64 data
            val bytes = Base64.decode(profileImage.substring(22), Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        return null
    }

    /**
     * Requires the host activity to be a HomePage, or the cast throws. The page is put in its
     * loading state while the showcase is up. Dismiss and skip share one handler, which clears
     * that state and attaches the menu scroll listener.
     */
    private fun showFinancialStatusShowcase() {
        val homePage = activity as HomePage
        homePage.setLoading(true)
        val onDismiss: () -> Unit = {
            setupMenuScrollListener()
            homePage.setLoading(false)
        }
        val target = requireView().findViewById<TextView>(R.id.customerFinancialStatusButton)
        showShowcase(
            target,
            R.string.showcase_profile_financial_description,
            "showcase_profile_financial_button",
            onDismiss = onDismiss,
            onSkip = onDismiss
        )?.show()
    }

    /**
     * The host activity is captured first and nothing happens once the fragment is detached. The
     * dialog opens on the second tab (index 1) with the bank-account button shown, and it is
     * created only after the fetch succeeds, so it never appears empty.
     */
    private fun showFinancialStatus() {
        val activity = activity ?: return
        val view = inflateView(R.layout.dialog_customer_financial_status)
        view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.select()
        view.findViewById<AppCompatButton>(R.id.bankAccountButton).visible()
        FinancialStatusApi().fetch()
            .withLoading()
            .tag(RequestTag("profileFragment"))
            .withErrors()
            .lifecycle(lifecycleScope, requireActivity())
            .onSuccess {
                FinancialStatusBinder.bind(activity, view, it, true)
                view.findViewById<LinearLayout>(R.id.shortcutsLayout).visible()
                DialogHelper.createDialog(activity, view).show()
            }
    }

    /**
     * Checks run in order: a mismatched repeat is rejected first, then a passwordPower below 3,
     * and only then is the server called. For example, "abc" against "abd" gives the repeat error
     * even though the password is also weak. The captcha part of the shared layout is hidden here.
     */
    private fun showPasswordChangeDialog() {
        val change = DialogPasswordBinding.inflate(layoutInflater)
        val dialog = DialogHelper.createDialog(requireActivity(), change.root)
        dialog.showBottom(85)
        change.titleTextView.text = change.root.context.getString(R.string.change_password)
        change.descriptionTextView.text = getString(R.string.change_password_description)
        change.oldPasswordLayout.visible()
        // Each eye switch is bound to its own field so the three visibility toggles work on their
        // own.
        mapOf(
            change.oldPasswordSwitch to change.oldPasswordEditText,
            change.newPasswordSwitch to change.newPasswordEditText,
            change.repeatPasswordSwitch to change.repeatPasswordEditText
        ).forEach { (eye, editText) ->
            AuthHelper.bindPasswordToggle(eye, editText)
        }
        change.newPasswordEditText.addTextChangedListener(PasswordStrengthWatcher(change))
        change.captchaView.root.hide()
        change.buttonsView.cancelButton.setOnClickListener { dialog.dismiss() }
        change.buttonsView.confirmButton.setOnClickListener {
            val oldPassword = change.oldPasswordEditText.text.toString()
            val newPassword = change.newPasswordEditText.text.toString()
            when {
                newPassword != change.repeatPasswordEditText.text.toString() ->
                    showToastResource(R.string.repeat_password_error)
                BaseLoginFragment.passwordPower(newPassword) < 3 ->
                    showToast(getString(R.string.password_is_not_secure))
                else -> verifyAndChangePassword(oldPassword, newPassword, dialog)
            }
        }
    }

    /**
     * The server message is toasted in every case. On Success the stored credentials are updated
     * under the bourse code, which must be non-null here, using both the encoded password and its
     * hash, and then the dialog closes. On Failure the dialog closes, and only when a dialog was
     * passed in does the OTP step open with the same two passwords.
     */
    private fun verifyAndChangePassword(oldPassword: String, newPassword: String, dialog: Dialog?) {
        SessionManager().changePassword(ChangePasswordRequest(oldPassword, newPassword))
            .withLoading()
            .withErrors()
            .lifecycle(lifecycleScope, requireActivity())
            .tag(RequestTag("profileFragment"))
            .onSuccess {
                showToast(it.message)
                if (it is ChangePasswordResult.Success) {
                    val username = SessionManager.getBourseCode()!!
                    SessionManager.updatePassword(
                        username,
                        BaseLoginFragment.encodePassword(newPassword),
                        HashUtils.hash(newPassword)
                    )
                    dialog?.dismiss()
                }
                if (it is ChangePasswordResult.Failure) {
                    dialog?.dismiss()
                    if (dialog != null) {
                        showChangePasswordDialog(oldPassword, newPassword)
                    }
                }
            }
    }

    /**
     * Sends the old password, the new one and the typed code together; the result's message is
     * only toasted, and the OTP dialog is left open.
     */
    private fun verifyOtp(request: VerifyOtpRequest) {
        SessionManager().verifyOtp(request)
            .withLoading()
            .lifecycle(lifecycleScope, requireActivity())
            .tag(RequestTag("profileFragment"))
            .withErrors()
            .onSuccess { showToast(it.message) }
    }

    /**
     * After the user confirms, LoginPage is opened and the host activity is finished, so back
     * navigation does not return here.
     */
    private fun confirmLogout() {
        DialogHelper.showConfirmDialog(
            requireActivity(),
            R.string.logout,
            R.string.logout_confirm
        ) {
            activity?.let {
                LoginPage.open(it)
                it.finish()
            }
        }
    }

    /**
     * Both row indexes are computed once when the listener is attached. Once a drag ends, the
     * header buttons are hidden while the list can still scroll up and shown again at the top. On
     * each idle state the requests row gets a showcase when it is fully visible, and the check
     * stops there; otherwise the user-management row is tried. For example, with visible rows 3..9
     * and requests at 6, only the requests showcase appears.
     */
    private fun setupMenuScrollListener() {
        val menuItems = getMenuItems()
        val requestsIndex = menuItems.indexOfFirst { it.title == R.string.requests }
        val userManagementIndex = menuItems.indexOfFirst { it.title == R.string.user_management }
        val menuScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (recyclerView.canScrollVertically(-1)) {
                        requireView().findViewById<LinearLayout>(R.id.headerButtonLayout).hide()
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.headerButtonLayout).show()
                    }
                }
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
                val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()

                val targetIndex = requestsIndex
                if (targetIndex in firstVisible..lastVisible) {
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(targetIndex)
                    showShowcase(
                        viewHolder!!.itemView,
                        R.string.showcase_profile_requests_description,
                        "showcase_profile_requests_button"
                    )?.show()
                    return
                }

                val targetIndex2 = userManagementIndex
                if (targetIndex2 in firstVisible..lastVisible) {
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(targetIndex2)
                    showShowcase(
                        viewHolder!!.itemView,
                        R.string.showcase_profile_user_management_description,
                        "showcase_profile_user_management_button"
                    )?.show()
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.menuRecyclerView).addOnScrollListener(menuScrollListener)
    }

    /**
     * Updates the strength meter on every keystroke with the same passwordPower score that the
     * confirm button checks against 3.
     */
    private class PasswordStrengthWatcher(private val change: DialogPasswordBinding) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            val power = BaseLoginFragment.passwordPower(charSequence.toString())
            change.passwordPowerView.setPowerValue(power)
        }

        override fun afterTextChanged(editable: Editable?) = Unit
    }

    /**
     * Second-stage image load, used only when no cached image exists; its completion is what stops
     * the swipe spinner in that case.
     */
    private fun fetchProfile() {
        profileRepository.fetch()
            .tag(RequestTag("profileFragment"))
            .lifecycle(lifecycleScope, requireActivity())
            .onSuccess { setProfileImage(it) }
            .onComplete {
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.isRefreshing = false
            }
    }

    /**
     * Initial-bid rows come before the static rows, and this order is what sortMenuItems relies on
     * when it positions the agreements row.
     */
    private fun getMenuItems(): List<Item> {
        return sortMenuItems(buildInitialBidItems() + buildStaticItems())
    }

    private fun buildInitialBidItems(): List<Item> {
        // One row per initial bid stored in SurveySettings. The label is chosen with underwriting
        // first, then combined, then the plain title. Title 0 with titleText means these rows
        // match no title check in MenuItemFilter or the scroll listener.
        return SurveySettings.initialBids().map { bid ->
            val title = getString(R.string.initial_bid_of_instrument,
                getString(
                    when {
                        bid.isUnderwriting -> R.string.under_writing
                        bid.isCombined -> R.string.ipo_combined_title
                        else -> R.string.ipo_title
                    }
                ),
                bid.instrumentName
            )
            return@map Item(
                title = 0,
                icon = R.drawable.icon_notifications,
                action = {
                    InitialBidRegistrar.fetch(bid.instrumentId, requireContext()) { result ->
                        result
                            .onSuccess { initialBid ->
                                initialBid.isObserved = true
                                SurveySettings.updateInitialBid(initialBid)
                                if (initialBid.isRegistered) {
                                    showToastResource(R.string.initial_bid_already_registered_error)
                                } else {
                                    startActivity(
                                        requireContext().buildIntent(InitialBidPage::class.java, initialBid.toBundle())
                                    )
                                }
                            }
                            .onFailure { it.message?.let(::showToast) }
                    }
                },
                backgroundColor = R.color.initialBidMenuColor,
                tintColor = R.color.darkText,
                titleText = title
            )
        }
    }

    /**
     * Rating stays available only when distributionChannel() equals 20. After filtering, the
     * agreements row is moved when unsigned agreements exist. It goes right after the bid rows,
     * plus one when the warning row survived the filter, since that row is first among the static
     * rows. For example, two bids and pending warnings give index 3. The bid list is built again
     * here only to get its size.
     */
    private fun sortMenuItems(items: List<Item>): List<Item> {
        val canRate = SurveySettings.distributionChannel() == 20
        return items
            .toMutableList()
            .apply { removeAll(MenuItemFilter(canRate)) }
            .let { menuItems ->
                if (AgreementManager.hasUnsignedAgreements()) {
                    val agreementsItem = menuItems.firstOrNull { it.title == R.string.agreements }
                    val insertionIndex = buildInitialBidItems().size +
                        if (WarningMessageManager.hasMessages()) 1 else 0
                    menuItems.apply {
                        remove(agreementsItem)
                        add(insertionIndex, agreementsItem!!)
                    }
                } else {
                    menuItems
                }
            }
    }

    // Returns true for the menu items that must be removed
    private class MenuItemFilter(private val canRate: Boolean) : Function1<Item, Boolean> {
        override fun invoke(item: Item): Boolean {
            return when (item.title) {
                R.string.agah_trust -> DigitalSignStatus.current()?.trustEnabled == false
                R.string.digital_signs -> DigitalSignStatus.current()?.digitalSignEnabled == false
                R.string.send_feedback_and_rate_app -> !canRate
                R.string.send_log_file -> true
                R.string.show_requests_log -> BuildConfig.BUILD_TYPE == "release"
                R.string.submit_beta_feedback -> !BuildConfig.BUILD_TYPE.equals("beta", ignoreCase = true)
                R.string.warning_messages -> !WarningMessageManager.hasMessages()
                else -> false
            }
        }
    }

    /**
     * Order here is the default menu order; warning_messages must stay first for the index
     * arithmetic in sortMenuItems. The badge and the agreements marker are computed when the list
     * is built, so they change only when the menu is rebuilt.
     */
    private fun buildStaticItems() = listOf(
        Item(
            title = R.string.warning_messages,
            icon = R.drawable.icon_campaign,
            action = { startActivity(requireContext().buildIntent(TypicalMessagesPage::class.java, Bundle())) },
            backgroundColor = R.color.secondaryNegativeColor,
        ),
        Item(
            title = R.string.agah_trust,
            icon = R.drawable.icon_trust_black,
            action = { startActivity(requireContext().buildIntent(TrustPage::class.java, Bundle())) }),
        Item(
            title = R.string.digital_signs,
            icon = R.drawable.icon_note_dynamic,
            action = { startActivity(requireContext().buildIntent(DigitalSignPage::class.java, Bundle())) }),
        Item(
            title = R.string.buy_sell_invest_funds,
            icon = R.drawable.icon_funds,
            action = {
                Analytics.logEvent("fund_row_clicked")
                startActivity(requireContext().buildIntent(FundsPage::class.java, Bundle()))
            }),
        Item(
            title = R.string.transactions,
            icon = R.drawable.icon_transactions_black,
            action = { startActivity(requireContext().buildIntent(TransactionsPage::class.java, Bundle())) }),
        Item(
            title = R.string.support_ticket,
            icon = R.drawable.icon_ticket_black,
            action = { startActivity(requireContext().buildIntent(TicketsPage::class.java, Bundle())) }),
        Item(
            title = R.string.requests,
            icon = R.drawable.icon_work_black,
            action = {},
            subItems = listOf(
                Item(title = R.string.online_payment, icon = 0, action = { openPaymentPage() }),
                Item(title = R.string.pay_request, icon = 0, action = {
                    startActivity(
                        requireContext().buildIntent(PaymentsPage::class.java, bundleOf("pageIndex" to 1))
                    )
                }),
                Item(title = R.string.cash_pay_recipe, icon = 0, action = {
                    startActivity(
                        requireContext().buildIntent(PaymentsPage::class.java, bundleOf("pageIndex" to 2))
                    )
                }),
                Item(title = R.string.change_broker, icon = 0, action = {
                    startActivity(requireContext().buildIntent(ChangeBrokerRequestsPage::class.java, Bundle()))
                }),
                Item(title = R.string.offline_order, icon = 0, action = {
                    startActivity(requireContext().buildIntent(OfflineOrderRequestsPage::class.java, Bundle()))
                })
            )
        ),
        Item(
            title = R.string.messages,
            icon = R.drawable.icon_message_black,
            notificationCount = getNotificationBadge(),
            action = {
                Analytics.logEvent("messages_page_opened", "source", "more_tab")
                startActivityForResult(requireContext().buildIntent(MessagesPage::class.java, Bundle()), 111)
            }
        ),
        Item(
            title = R.string.agreements,
            icon = R.drawable.icon_document_outline,
            action = { startActivity(requireContext().buildIntent(AgreementsPage::class.java, Bundle())) },
            notificationCount = if (AgreementManager.hasUnsignedAgreements()) "!" else null
        ),
        Item(
            title = R.string.customer_club,
            icon = R.drawable.icon_club,
            action = { startActivity(requireContext().buildIntent(CustomerClubPage::class.java, Bundle())) }),
        Item(
            title = R.string.version_and_guide,
            icon = R.drawable.icon_help,
            action = { startActivity(requireContext().buildIntent(VersionGuidePage::class.java, Bundle())) }),
        Item(
            title = R.string.user_management,
            icon = R.drawable.icon_person_black,
            action = {
                Analytics.logEvent("users_management_clicked", "source", "row")
                startActivity(requireContext().buildIntent(UsersPage::class.java, bundleOf("action" to true)))
            }),
        Item(
            title = R.string.send_feedback_and_rate_app,
            icon = R.drawable.icon_rate_review,
            action = { showAppRatingDialog() }),
        Item(
            title = R.string.authentication_history,
            icon = R.drawable.icon_history_white,
            action = {
                startActivity(requireContext().buildIntent(AuthenticationHistoryPage::class.java, Bundle()))
            }),
        Item(
            title = R.string.settings,
            icon = R.drawable.icon_settings_black,
            action = {
                Analytics.logEvent("settings_button_clicked", "source", "more")
                startActivityForResult(requireContext().buildIntent(SettingsPage::class.java, Bundle()), 1)
            }),
        Item(
            title = R.string.submit_beta_feedback,
            icon = R.drawable.icon_feedback,
            action = { startActivity(requireContext().buildIntent(CategoriesPage::class.java, Bundle())) }),
        Item(
            title = R.string.show_requests_log,
            icon = R.drawable.icon_log,
            action = { startActivity(requireContext().buildIntent(RequestsLogPage::class.java, Bundle())) }),
        Item(title = R.string.logout, icon = R.drawable.icon_exit_black, action = { confirmLogout() }),
        Item(title = R.string.send_log_file, icon = R.drawable.icon_log, action = { sendLogFile() })
    )

    /**
     * Returns null when the unread count is zero or less, so the row shows no badge; otherwise it
     * gives the count formatted by formatCount.
     */
    private fun getNotificationBadge(): String? {
        return MessageCounter.unreadCount().takeIf { it.toInt() > 0 }?.formatCount()
    }

    private fun openBazaarRating() {
        // The intent is limited to one store package, so it opens no other app. If starting it
        // throws, for example when that store is missing, an error toast is shown instead.
        val intent = Intent(Intent.ACTION_EDIT)
        intent.data = Uri.parse("bazaar://details?id=" + requireContext().applicationContext.packageName)
        intent.setPackage("com.farsitel.bazaar")
        try {
            startActivity(intent)
        } catch (e: Exception) {
            showToastResource(R.string.error_occurred)
        }
    }

    /**
     * The user whose code equals the test_user string gets a toast instead of the payment page.
     * Everyone else gets PaymentsPage at pageIndex 3, next to the 1 and 2 used by the request
     * sub-rows.
     */
    private fun openPaymentPage() {
        val user = SessionManager.getUser()
        if (user?.code == getString(R.string.test_user)) {
            showToast(getString(R.string.no_online_pay_for_test_user))
        } else {
            startActivity(requireContext().buildIntent(PaymentsPage::class.java, bundleOf("pageIndex" to 3)))
        }
    }

    companion object
}
