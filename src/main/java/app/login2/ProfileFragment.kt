/*
 * Drives a profile screen that shows the signed-in customer's name, four account balances, a
 * profile picture and a menu of navigation entries, and hosts dialogs for financial status,
 * version info, password change with an optional one-time-code step, app rating and Sejam inquiry.
 * Data flows from loadProfile, which fetches customer details and then calls onRefresh to rebind
 * the views, rebuild the menu and start the feature showcases. The picture comes from a cached
 * Base64 string or from a second fetch. The password flow runs through showChangePasswordDialog,
 * submitChangePassword and verifyAndChangePassword, and, when the server asks for a code, through
 * showPasswordDialog and submitPassword, which share the otpDialog and otpNewPassword fields. The
 * small private classes at the end are callbacks for text watching, device-model lookup, status
 * binding and menu filtering.
 */
package app.login2

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.agreement.AgreementsPage
import com.cylaren.trader.controller.broker.ChangeBrokerRequestsPage
import com.cylaren.trader.controller.club.CustomerClubPage
import com.cylaren.trader.controller.feedback.CategoriesPage
import com.cylaren.trader.controller.fund.FundsPage
import com.cylaren.trader.controller.general.RequestsLogPage
import com.cylaren.trader.controller.general.SettingsPage
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.fadeIn
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.localizeNumber
import com.cylaren.trader.controller.helper.extension.minutesPart
import com.cylaren.trader.controller.helper.extension.secondsPart
import com.cylaren.trader.controller.helper.extension.setDialogSizePercent
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.showShowcaseInFragment
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.message.MessagesPage
import com.cylaren.trader.controller.message.TypicalMessagesPage
import com.cylaren.trader.controller.notification.InitialBidPage
import com.cylaren.trader.controller.order.offline.OfflineOrderRequestsPage
import com.cylaren.trader.controller.payment.PaymentsPage
import com.cylaren.trader.controller.sejam.SejamPage
import com.cylaren.trader.controller.ticket.TicketsPage
import com.cylaren.trader.controller.transactions.TransactionsPage
import com.cylaren.trader.controller.user.AuthenticationHistoryPage
import com.cylaren.trader.controller.user.LoginPage
import com.cylaren.trader.controller.user.fragments.BaseLoginFragment
import com.cylaren.trader.controller.user.TrustPage
import com.cylaren.trader.controller.user.UsersPage
import com.cylaren.trader.controller.version.VersionGuidePage
import com.cylaren.trader.view.digital_sign.DigitalSignPage
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import app.account.repository.CustomerDetailsRepository
import app.account.repository.CustomerStatusRepository
import agreement.AgreementStateRepository
import co.belnetro.helper.ui.fragment.BaseFragment
import co.belnetro.helper.ui.fragment.BaseFragment.ArgsBuilder as BundleBuilder
import app.club.ClubProfileRepository
import app.trade.otp.CustomerStatusView
import app.data.repository.CustomerRepository
import app.data.repository.ErrorLogger
import app.data.repository.MessageRepository
import deviceinfo.DeviceInfoProvider.DeviceInfo
import deviceinfo.DeviceInfoProvider as DeviceInfoLoader
import app.dto.BrokerVerificationStatus
import app.dto.ChangePasswordOtpQuery
import app.dto.ChangePasswordQuery
import app.dto.CustomerStatusDTO as CustomerStatusDto
import app.dto.Poll
import util.ViewUtils
import com.bumptech.glide.request.RequestOptions
import app.login.MenuAdapter
import app.login.MenuAdapter.Menu as MenuItem
import app.media.ActivityProvider
import app.media.BiometricHelper
import app.media.Browser
import app.media.DialogHelper
import app.media.LogExporter
import app.media.PermissionHelper
import velbevex.VelbeVexRepository as TypicalMessageManager
import app.settings.TradingSettings
import app.settings.showPinPrompt
import app.settings3.AppSettings
import app.order3.PollEvent
import app.ui.AnalyticsLogger
import app.ui.FontSpanHelper
import app.ui.HashUtil
import app.ui.AnalyticsTracker
import app.ui.binding.ChangePasswordDialogBinding
import app.ui.binding.TwoFactorOtpDialogBinding
import user.AuthResult
import user.UserRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProfileFragment : BaseFragment() {
    /**
     * When true, the next onResume clears the flag and skips one reload; otherwise each resume
     * calls loadProfile.
     */
    private var skipRefresh: Boolean = false
    /**
     * The code-entry dialog currently open, kept so submitPassword can dismiss it once the code is
     * accepted; it is assigned in showPasswordDialog.
     */
    private var otpDialog: Dialog? = null
    /**
     * The new password typed in the first dialog, held until the code is verified so
     * submitPassword can save credentials for it; while it is null, submitPassword saves nothing.
     */
    private var otpNewPassword: String? = null
    /**
     * Repository instance used only by fetchProfile, to load the profile picture when no cached
     * one exists.
     */
    private val pageTracker = ClubProfileRepository()
    override fun resetActionBar() {

    }

    /**
     * Reloads from the server each time the screen comes back, so balances and menu badges are
     * refetched after returning from any page opened here.
     */
    override fun onResume() {
        super.onResume()
        if (skipRefresh) {
            skipRefresh = false
        } else {
            loadProfile()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a fresh creation loads here; after a restore with saved state, loading is left to
        // onResume.
        if (savedInstanceState == null) {
            loadProfile()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 111 is the one the messages menu entry uses to open its page; on RESULT_OK
        // the Sejam section and the whole menu are rebuilt, so the messages badge is recomputed
        // from MessageRepository.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            setupSejamSection()
        }
    }

    /**
     * Runs the financial-button showcase first and chains the menu showcase after it, setting
     * tabLocked on the host HomePage for the duration.
     */
    private fun setupRefreshTrigger() {
        val activity = activity as HomePage?
        activity!!.tabLocked = true
        // Shared by the skip and dismiss paths, so either way of leaving the first showcase starts
        // the menu showcase and unlocks the tabs.
        val runnable = {
            showMenuShowcase()
            activity.tabLocked = false
        }
        val receiver =
            showShowcaseInFragment(
                requireView().findViewById<TextView>(R.id.customerFinancialStatusButton),
                R.string.showcase_profile_financial_description,
                "showcase_profile_financial_button",
                onSkipped = runnable,
                onDismiss = runnable
            )
        // A null receiver, or a showcase seen before, shows nothing. In that case the tabs are
        // unlocked and the menu showcase is not started.
        receiver?.show()
        if (receiver == null || receiver.isDismissed) activity.tabLocked = false
    }


    /**
     * Order matters: setupSejamSection installs the menu adapter before setupRefreshTrigger starts
     * the showcase chain, whose second step looks up menu rows by position in the RecyclerView.
     * This runs after each successful details load, so the listeners and the adapter are replaced
     * on every refresh.
     */
    override fun onRefresh() {
        bindProfileInfo()
        setupClickListeners()
        resetActionBar()
        setupRefresh()
        setupSejamSection()
        setupRefreshTrigger()
    }

    override fun getLayoutId(): Int = R.layout.fragment_profile

    /**
     * Asks for confirmation, and only on yes logs out and closes the host activity.
     */
    private fun confirmLogout() {
        val activity = requireActivity()
        DialogHelper.showConfirmDialogRes(
            activity,
            R.string.logout,
            R.string.logout_confirm
        ) { navigateToLogin() }
    }

    /**
     * Does nothing when the fragment is already detached, since there is then no activity to log
     * out from or finish.
     */
    private fun navigateToLogin() {
        val activity1 = activity
        if (activity1 != null) {
            LoginPage.logout(activity1)
            activity1.finish()
        }
    }

    /**
     * Attaches a scroll listener that toggles the header buttons and, when scrolling stops, points
     * a showcase at the Requests row or, if that row is not on screen, at the User management row.
     * The indices come from a freshly built list, which matches the adapter because
     * setupSejamSection builds it with the same buildMenuItems; an entry that was filtered out
     * gets -1 from indexOfFirst.
     */
    private fun showMenuShowcase() {
        val menuItems = buildMenuItems()
        val menuRecyclerView: RecyclerView =
            requireView().findViewById(R.id.menuRecyclerView)
        val requestsIndex = menuItems.indexOfFirst { menuItem -> menuItem.titleRes == R.string.requests }
        val userIndex = menuItems.indexOfFirst { menuItem -> menuItem.titleRes == R.string.user_management }
        menuRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Runs on settling and idle but not while dragging: the header stays visible only
                // while the list is at its top, where canScrollVertically(-1) is false, and hides
                // as soon as content has scrolled.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    val linearLayout = requireView().findViewById<LinearLayout>(R.id.headerButtonLayout)

                    if (recyclerView.canScrollVertically(-1)) {
                        linearLayout.hide()
                    } else {
                        linearLayout.fadeIn()
                    }
                }

                // For example, with Requests at index 8 and rows 0 to 6 visible, the first check
                // fails; if User management at index 11 is also off screen, nothing is shown until
                // a later idle state brings one of them into view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                    val firstVisible = layoutManager.findFirstVisibleItemPosition()
                    val lastVisible = layoutManager.findLastVisibleItemPosition()

                    if (firstVisible <= requestsIndex && requestsIndex <= lastVisible) {
                        val requestsViewHolder = recyclerView.findViewHolderForAdapterPosition(requestsIndex)
                        this@ProfileFragment.showShowcaseInFragment(
                            requestsViewHolder!!.itemView,
                            R.string.showcase_profile_requests_description,
                            "showcase_profile_requests_button"
                        )?.show()
                    } else if (firstVisible <= userIndex && userIndex <= lastVisible) {
                        val userViewHolder = recyclerView.findViewHolderForAdapterPosition(userIndex)
                        this@ProfileFragment.showShowcaseInFragment(
                            userViewHolder!!.itemView,
                            R.string.showcase_profile_user_management_description,
                            "showcase_profile_user_management_button"
                        )?.show()
                    }
                }
            }
        })
    }

    /**
     * Opens the info dialog reached by double-tapping the profile picture. It shows the OS
     * release, this build's version code formatted by formatVersion, the last stable code stored
     * in TradingSettings, and the device model, which DeviceModelBinder fills in once
     * DeviceInfoLoader answers. The two download links open the browser only if the fragment still
     * has a context.
     */
    @SuppressLint("SetTextI18n")
    private fun showVersionDialog() {
        val content = inflateView(R.layout.dialog_version_info)
        val dialog = DialogHelper.showViewDialog(requireActivity(), content)
        dialog.setDialogSizePercent(90, -2)
        // Applies the sans-serif font helper to the four value fields before their texts are set.
        listOf(
            content.findViewById<TextView>(R.id.osVersionTextView),
            content.findViewById<TextView>(R.id.currentVersionTextView),
            content.findViewById<TextView>(R.id.lastVersionTextView),
            content.findViewById<TextView>(R.id.deviceModelTextView)
        ).forEach(FontSpanHelper::applySansSerif)
        content.findViewById<TextView>(R.id.osVersionTextView).text = "Android " + Build.VERSION.RELEASE
        content.findViewById<TextView>(R.id.currentVersionTextView).text = formatVersion(3670073)
        content.findViewById<TextView>(R.id.lastVersionTextView).text = formatVersion(TradingSettings.getLastStableVersionCode())
        DeviceInfoLoader.request(content.context, DeviceModelBinder(content))
        content.findViewById<TextView>(R.id.downloadAppTextView).setOnClickListener {
            context?.let { Browser.openUrl(it, "https://m.brokerage.example") }
        }
        content.findViewById<TextView>(R.id.downloadAnyDeskTextView).setOnClickListener {
            context?.let { Browser.openUrl(it, "https://anydesk.com/en/downloads/android") }
        }
        content.findViewById<Button>(R.id.closeButton).setOnClickListener { dialog.dismiss() }
    }

    /**
     * Bid reminder entries always come first, then the fixed main list; arrangeMenuItems then
     * filters and reorders the combined list.
     */
    private fun buildMenuItems(): MutableList<MenuItem> {
        val items = buildInitialBidMenuItems() + buildMainMenuItems()
        return arrangeMenuItems(items)
    }

    private fun arrangeMenuItems(items: List<MenuItem>): MutableList<MenuItem> {
        // Sort mode 20 is the only value that keeps the rate-app entry; any other value makes
        // MenuItemFilter drop it.
        val showRateApp = TradingSettings.getSortMode() == 20
        val result = items.toMutableList()
        result.removeAll(MenuItemFilter(showRateApp))
        // Pending agreements move right after the initial bid (and warning) entries
        if (AgreementStateRepository.hasTitles()) {
            // Example: with two stored reminders and the warning entry active, agreements moves to
            // index 3, after the two bid rows and the warning row; with the warning hidden it
            // moves to index 2. The reminders are rebuilt here only to count them.
            val moveToIndex = buildInitialBidMenuItems().size + if (TypicalMessageManager.hasActivated()) 1 else 0
            // first cannot fail here, because MenuItemFilter never removes the agreements entry.
            val item = result.first { it.titleRes == R.string.agreements }
            result.remove(item)
            result.add(moveToIndex, item)
        }
        return result
    }

    private fun openFinancialStatus() {
        // Returns early when detached. The dialog starts on its second tab with the bank-account
        // button visible, but only ShortcutsBinder shows it, once the status request succeeds; on
        // failure the error is logged and toasted, and no dialog appears.
        val activity = activity ?: return
        val contentView = inflateView(R.layout.dialog_customer_financial_status)
        val tab = contentView.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)
        tab?.select()
        contentView.findViewById<View>(R.id.bankAccountButton)
            .show()
        CustomerStatusRepository()
            .getStatus()
            .enableLoading()
            .addHandler(ErrorLogger("profileFragment"))
            .enableErrorToast()
            .runOn(lifecycleScope, requireActivity())
            .onSuccess(ShortcutsBinder(activity, contentView))
    }

    /**
     * Fills the header only when a user is in session; with no current user, the previous texts
     * stay as they were.
     */
    private fun bindProfileInfo() {
        val currentUser = UserRepository.currentUser
        if (currentUser != null) {
            // The name line reads as the title followed by the bourse code in parentheses, while
            // the second line shows the session username.
            val name = "${currentUser.title} (${currentUser.bourseCode})"
            view?.findViewById<TextView>(R.id.nameTextView)?.text = name
            view?.findViewById<TextView>(R.id.bourseCodeTextView)?.text = UserRepository.getSessionUsername()
            setProfileImage(ClubProfileRepository.cachedName)
            // One setting decides whether negative amounts get the sign flag passed to formatLong;
            // zero or positive amounts never get it.
            val showNumberSign = AppSettings().isOrderConfirmationShown()
            val normalColor = ContextCompat.getColor(
                requireContext(),
                R.color.pageText
            )
            val negativeColor = ContextCompat.getColor(
                requireContext(),
                R.color.negativeColor
            )
            // Each of the four amounts follows the same rule: below zero it is drawn in
            // negativeColor, otherwise in pageText. Example: a creditAmount of -500 with the
            // setting on is drawn red and formatted with the flag true; 0 gets the normal color
            // and the flag false.
            val creditAmount = currentUser.account.creditAmount
            val creditAmountTextView: TextView = requireView().findViewById(R.id.creditAmountTextView)
            creditAmountTextView.setTextColor(if (creditAmount < 0) negativeColor else normalColor)
            creditAmountTextView.text = creditAmount.formatLong(showNumberSign && creditAmount < 0
            )
            val tradableBalance = currentUser.account.tradableAmount
            var tradableAmountTextView: TextView =
                requireView().findViewById(R.id.tradableAmountTextView)
            tradableAmountTextView.setTextColor(if (tradableBalance < 0) negativeColor else normalColor)
            tradableAmountTextView.text = tradableBalance.formatLong(showNumberSign && tradableBalance < 0
            )
            val availableBalance = currentUser.account.availableAmount
            var availableAmountTextView: TextView =
                requireView().findViewById(R.id.availableAmountTextView)
            availableAmountTextView.setTextColor(if (availableBalance < 0) negativeColor else normalColor)
            availableAmountTextView.text = availableBalance.formatLong(showNumberSign && availableBalance < 0
            )
            val blockedBalance = currentUser.account.bankBlockedAmount
            var bankBlockedAmountTextView: TextView =
                requireView().findViewById(R.id.bankBlockedAmountTextView)
            bankBlockedAmountTextView.setTextColor(if (blockedBalance < 0) negativeColor else normalColor)
            bankBlockedAmountTextView.text = blockedBalance.formatLong(showNumberSign && blockedBalance < 0
            )
        }
    }

    /**
     * Second step of the password change, opened when the server answers NeedOtp. It stores the
     * dialog and the new password in fields for submitPassword and starts the 120-second resend
     * countdown. Resend repeats the change request with a null dialog, so verifyAndChangePassword
     * does not open a second code dialog.
     */
    private fun showPasswordDialog(oldPassword: String, newPassword: String) {
        val binding = TwoFactorOtpDialogBinding.inflate(layoutInflater)
        binding.dialogTitleTextView.text = binding.root.context.getString(R.string.change_password)
        val dialog = DialogHelper.showViewDialog(requireActivity(), binding.root)
        // Outside touches do not close this dialog, so a stray tap cannot throw away the typed
        // code.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setDialogSizePercent(85)
        otpDialog = dialog
        otpNewPassword = newPassword
        binding.startTimer()
        binding.resendCodeTextView.setOnClickListener { verifyAndChangePassword(oldPassword, newPassword, null) }
        // The submit button is enabled only while the code field is non-empty.
        ViewUtils.onTextChanged(binding.otpCodeEditText) { _: String ->
            binding.loginTwoFactorButton.isEnabled = binding.otpCodeEditText.text.toString().isNotEmpty()
        }
        binding.loginTwoFactorButton.setOnClickListener {
            submitPassword(
                ChangePasswordOtpQuery(oldPassword, newPassword, binding.otpCodeEditText.text.toString())
            )
        }
    }

    /**
     * Sends the old password, the new password and the code together. Every result shows its
     * server message as a toast. Only AuthResult.Success with a stored new password saves the
     * encrypted password and its SHA-1 hash under the session username and then closes the code
     * dialog. With no session username it returns before saving, and the dialog stays open.
     */
    private fun submitPassword(query: ChangePasswordOtpQuery) {
        UserRepository()
            .verifyPasswordOtp(query)
            .enableLoading()
            .runOn(lifecycleScope, requireActivity())
            .addHandler(ErrorLogger("profileFragment"))
            .enableErrorToast()
            .onSuccess {
                showToast(it.message)
                val newPassword = otpNewPassword
                if (it is AuthResult.Success && newPassword != null) {
                    val username = UserRepository.getSessionUsername() ?: return@onSuccess
                    UserRepository.saveCredentials(
                        username,
                        BaseLoginFragment.encryptPassword(newPassword),
                        HashUtil.sha1(newPassword),
                        UserRepository.getName(username)
                    )
                    otpDialog?.dismiss()
                }
            }
    }

    /**
     * Builds a one-question survey tagged with a fixed id, shows it and uploads the answer. After
     * any submission the view mode is set to -1. A rating of 3 or more then offers to open the
     * market rating page, while 1 or 2 ends the flow there.
     */
    private fun openAppRating() {
        val submission = PollEvent()
        submission.version = "RATE"
        submission.id = "RATE_3670073"
        val poll = Poll()
        val questionText = getString(R.string.app_rating_description)
        submission.questions = listOf(poll.createQuestion("RATE_q1", questionText))
        // Inside this block, it is the submitted survey, so questions[0] is the answer to the single
        // RATE_q1 question built above.
        AnalyticsTracker.showSurveyDialog(submission, false) {
            AnalyticsTracker.uploadResult(it)
            TradingSettings.setViewMode(-1)
            if (it.questions[0].rate >= 3) {
                val activity = requireActivity()
                val message = getString(R.string.open_app_rating_in_market_description)
                DialogHelper.showConfirmDialog(activity, description = message, onYes = Runnable { openBazaarRating() })
            }
        }
    }

    private fun appSettings(): AppSettings = AppSettings()

    /**
     * Starts a details fetch with the pull-to-refresh spinner on, unless the override setting is
     * enabled, in which case nothing loads and the spinner is left alone. Success calls onRefresh
     * to rebuild the screen. When the request ends either way, a cached picture string stops the
     * spinner and is drawn; an empty one starts fetchProfile, which keeps the spinner running
     * until it finishes.
     */
    private fun loadProfile() {
        if (appSettings().isOverrideEnabled()) {
            return
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
        CustomerDetailsRepository()
            .getDetails()
            .addHandler(ErrorLogger("profileFragment"))
            .runOn(lifecycleScope, requireActivity())
            .onSuccess { onRefresh() }
            .onFinished {
                val swipeLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
                // The view may be gone if the fragment was destroyed while the request ran; then
                // nothing more is touched.
                if (swipeLayout == null) return@onFinished
                if (ClubProfileRepository.cachedName.isNotEmpty()) {
                    swipeLayout.isRefreshing = false
                    setProfileImage(ClubProfileRepository.cachedName)
                } else {
                    fetchProfile()
                }
            }
    }

    /**
     * The spinner is stopped in onFinished, so it clears whether the picture request succeeds or
     * fails.
     */
    private fun fetchProfile() {
        pageTracker.getProfile()
            .addHandler(ErrorLogger("profileFragment"))
            .runOn(lifecycleScope, requireActivity())
            .onSuccess(::setProfileImage)
            .onFinished { view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.isRefreshing = false }
    }

    private fun setProfileImage(imageBase64: String) {
        // Blank strings are ignored, leaving whatever image is already shown; otherwise the
        // decoded bitmap goes through Glide with a circle crop.
        if (imageBase64.isBlank()) return
        val bitmap = decodeBase64Bitmap(imageBase64)
        Glide.with(this)
            .load(bitmap)
            .apply(RequestOptions().circleCrop())
            .into(requireView().findViewById<ImageView>(R.id.profileImageView))
    }

    private fun decodeBase64Bitmap(base64String: String?): Bitmap? {
        // Strings of 22 characters or fewer give null. Longer ones lose their first 22 characters
        // and the rest is Base64-decoded; for example, a 30-character string leaves 8 characters
        // to decode. Malformed Base64 makes Base64.decode throw, and BitmapFactory returns null
        // for bytes it cannot read as an image.
        if (base64String == null || base64String.length < 23) return null
        val base64Data = base64String.substring(22)
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Creates one entry per stored reminder. titleRes is 0, so these entries match no filter
     * branch and no title lookup in showMenuShowcase or arrangeMenuItems; the text shown is
     * titleText. The kind word comes from the first flag that holds: isRegularRelease gives
     * under_writing, otherwise isClosed gives ipo_combined_title, otherwise ipo_title. Tapping
     * opens InitialBidPage with that reminder's bundle.
     */
    private fun buildInitialBidMenuItems(): List<MenuItem> {
        val reminders = TradingSettings.getReminders()
        return reminders.map {
            val titleText = getString(
                R.string.initial_bid_of_instrument,
                getString(if (it.isRegularRelease) R.string.under_writing else if (it.isClosed) R.string.ipo_combined_title else R.string.ipo_title),
                it.instrumentName
            )
            MenuItem(
                titleRes = 0,
                iconRes = R.drawable.icon_notifications,
                action = { startActivity(requireContext().createIntent(InitialBidPage::class.java, it.toBundle())) },
                bgColorRes = R.color.initialBidMenuColor,
                textColorRes = R.color.darkText,
                titleText = titleText
            )
        }
    }

    /**
     * The order here is the display order before arrangeMenuItems moves agreements and drops
     * filtered entries. The Requests entry has a no-op action and five sub-entries. Messages is
     * opened for a result with code 111, which onActivityResult handles, while Settings uses code
     * 1. Badges are computed once per build, so they change only when the menu is rebuilt.
     */
    private fun buildMainMenuItems(): List<MenuItem> {
        return listOf(
            MenuItem(
                titleRes = R.string.warning_messages,
                iconRes = R.drawable.icon_campaign,
                action = { startPage(TypicalMessagesPage::class.java) },
                bgColorRes = R.color.secondaryNegativeColor
            ),
            MenuItem(
                titleRes = R.string.agah_trust,
                iconRes = R.drawable.icon_trust_black,
                action = { startPage(TrustPage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.digital_signs,
                iconRes = R.drawable.icon_note_dynamic,
                action = { startPage(DigitalSignPage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.buy_sell_invest_funds,
                iconRes = R.drawable.icon_funds,
                action = {
                    AnalyticsLogger.logSimple("fund_row_clicked")
                    startPage(FundsPage::class.java)
                }
            ),
            MenuItem(
                titleRes = R.string.transactions,
                iconRes = R.drawable.icon_transactions_black,
                action = { startPage(TransactionsPage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.support_ticket,
                iconRes = R.drawable.icon_ticket_black,
                action = { startPage(TicketsPage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.requests,
                iconRes = R.drawable.icon_work_black,
                action = NoOpAction,
                subMenu = listOf(
                    MenuItem(
                        titleRes = R.string.online_payment,
                        iconRes = 0,
                        action = { openPaymentPage() }
                    ),
                    MenuItem(
                        titleRes = R.string.pay_request,
                        iconRes = 0,
                        action = { startPaymentsPage(1) }
                    ),
                    MenuItem(
                        titleRes = R.string.cash_pay_recipe,
                        iconRes = 0,
                        action = { startPaymentsPage(2) }
                    ),
                    MenuItem(
                        titleRes = R.string.change_broker,
                        iconRes = 0,
                        action = { startPage(ChangeBrokerRequestsPage::class.java) }
                    ),
                    MenuItem(
                        titleRes = R.string.offline_order,
                        iconRes = 0,
                        action = { startPage(OfflineOrderRequestsPage::class.java) }
                    )
                )
            ),
            MenuItem(
                titleRes = R.string.messages,
                iconRes = R.drawable.icon_message_black,
                action = {
                    AnalyticsLogger.logWithParam("messages_page_opened", "source", "more_tab")
                    startActivityForResult(
                        requireContext().createIntent(
                            MessagesPage::class.java, Bundle()
                        ), 111
                    )
                },
                badge = getMessagesBadge()
            ),
            MenuItem(
                titleRes = R.string.agreements,
                iconRes = R.drawable.icon_document_outline,
                action = { startPage(AgreementsPage::class.java) },
                badge = if (AgreementStateRepository.hasTitles()) "!" else null
            ),
            MenuItem(
                titleRes = R.string.customer_club,
                iconRes = R.drawable.icon_club,
                action = { startPage(CustomerClubPage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.version_and_guide,
                iconRes = R.drawable.icon_help,
                action = { startPage(VersionGuidePage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.user_management,
                iconRes = R.drawable.icon_person_black,
                action = {
                    AnalyticsLogger.logWithParam("users_management_clicked", "source", "row")
                    startActivity(
                        requireContext().createIntent(
                            UsersPage::class.java, bundleOf("action" to true)
                        )
                    )
                }
            ),
            MenuItem(
                titleRes = R.string.send_feedback_and_rate_app,
                iconRes = R.drawable.icon_rate_review,
                action = { openAppRating() }
            ),
            MenuItem(
                titleRes = R.string.authentication_history,
                iconRes = R.drawable.icon_history_white,
                action = { startPage(AuthenticationHistoryPage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.settings,
                iconRes = R.drawable.icon_settings_black,
                action = {
                    AnalyticsLogger.logWithParam("settings_button_clicked", "source", "more")
                    startActivityForResult(
                        requireContext().createIntent(
                            SettingsPage::class.java, Bundle()
                        ), 1
                    )
                }
            ),
            MenuItem(
                titleRes = R.string.submit_beta_feedback,
                iconRes = R.drawable.icon_feedback,
                action = { startPage(CategoriesPage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.show_requests_log,
                iconRes = R.drawable.icon_log,
                action = { startPage(RequestsLogPage::class.java) }
            ),
            MenuItem(
                titleRes = R.string.logout,
                iconRes = R.drawable.icon_exit_black,
                action = { confirmLogout() }
            ),
            MenuItem(
                titleRes = R.string.send_log_file,
                iconRes = R.drawable.icon_log,
                action = { sendLogFile() }
            )
        )
    }

    /**
     * Opens a page with an empty bundle through the createIntent helper.
     */
    private fun startPage(page: Class<*>) {
        startActivity(requireContext().createIntent(page, Bundle()))
    }

    /**
     * The payment page index chosen by callers: 1 for a pay request, 2 for a cash receipt, 3 for
     * online payment.
     */
    private fun startPaymentsPage(pageIndex: Int) {
        val bundle = bundleOf("pageIndex" to pageIndex)
        startActivity(requireContext().createIntent(PaymentsPage::class.java, bundle))
    }

    private fun getMessagesBadge(): String? {
        val unreadCount = MessageRepository.unreadCount2
        // A count of zero or below gives null, so no badge is drawn; a positive count is passed
        // through localizeNumber.
        return if (unreadCount.toInt() > 0) unreadCount.localizeNumber() else null
    }

    // Splits the version code into two-digit groups, e.g. 3670073 -> 3.67.0.73
    private fun formatVersion(version: Int): String {
        val versionStr = version.toString()
        // Each group drops at most one leading zero, so "00" becomes "0" and "07" becomes "7".
        // Only the last eight digits are used, and a shorter code leaves empty leading groups; for
        // example, 12345 gives ".1.23.45".
        val lastPart = versionStr.takeLast(2).removePrefix("0")
        val firstPart = versionStr.dropLast(2).takeLast(2).removePrefix("0")
        val secondPart = versionStr.dropLast(4).takeLast(2).removePrefix("0")
        val thirdPart = versionStr.dropLast(6).takeLast(2).removePrefix("0")
        return "$thirdPart.$secondPart.$firstPart.$lastPart"
    }

    /**
     * Sends an ACTION_EDIT intent for this app's details page, restricted to one market app's
     * package. If that app is not installed, startActivity throws and a generic error toast is
     * shown instead.
     */
    private fun openBazaarRating() {
        val intent = Intent(Intent.ACTION_EDIT).apply {
            data = "bazaar://details?id=${requireContext().applicationContext.packageName}".toUri()
            setPackage("com.farsitel.bazaar")
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            showToastResource(R.string.error_occurred)
        }
    }

    private fun openPaymentPage() {
        val currentUser = UserRepository.currentUser
        // A test account gets a toast instead of the page; with no current user the comparison
        // fails, and the online payment page opens.
        if (currentUser?.bourseCode == getString(R.string.test_user)) {
            showToast(getString(R.string.no_online_pay_for_test_user))
        } else {
            startPaymentsPage(3)
        }
    }

    /**
     * Wires the header buttons. Change user opens UsersPage with action false, whereas the menu's
     * user management entry passes true. The profile picture gets a gesture detector, so a double
     * tap opens the version dialog.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupClickListeners() {
        requireView().findViewById<TextView>(R.id.customerFinancialStatusButton).setOnClickListener {
            AnalyticsLogger.logWithParam("financial_status_popup_opened", "source", "more_tab")
            openFinancialStatus()
        }
        requireView().findViewById<LinearLayout>(R.id.changeUserButton).setOnClickListener {
            AnalyticsLogger.logWithParam("users_management_clicked", "source", "change_username")
            startActivityWithBundle(
                UsersPage::class.java, BundleBuilder().putBoolean("action", false)
            )
        }
        requireView().findViewById<LinearLayout>(R.id.changePasswordButton).setOnClickListener {
            AnalyticsLogger.logWithParam("users_management_clicked", "source", "change_password")
            showChangePasswordDialog()
        }
        val changePinButton: LinearLayout = requireView().findViewById(R.id.changePinButton)
        changePinButton.setOnClickListener {
            DialogHelper.showPinPrompt(requireActivity(), callback = null)
        }
        val context = requireContext()
        // The PIN button is hidden whenever fingerprint support is reported as available.
        if (BiometricHelper.isFingerprintAvailable(requireContext())) {
            changePinButton.hide()
        }
        val gestureDetector = GestureDetector(this.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                showVersionDialog()
                return true
            }

            // Returning true on down lets the touch listener claim the gesture; without it the
            // view would not receive the later events that a double tap needs.
            override fun onDown(e: MotionEvent): Boolean = true
        })
        requireView().findViewById<ImageView>(R.id.profileImageView).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * Public, and also called from onActivityResult. Shows the Sejam row only when logged in,
     * resets its label and wires the inquiry click. It also rebuilds the menu adapter, so every
     * call refreshes the whole menu list.
     */
    fun setupSejamSection() {
        val sejamLayout: LinearLayout = requireView().findViewById(R.id.sejamLayout)
        sejamLayout.setVisibilityState(UserRepository.isLoggedIn)
        requireView().findViewById<AppCompatTextView>(R.id.sejamTextView)
            .setText(getString(R.string.get_sejam_info))
        requireView().findViewById<LinearLayout>(R.id.getSejamInfoLayout).setOnClickListener {
            // Each tap shows the loading image and the inquiring label before the request starts.
            requireView().findViewById<AppCompatImageView>(R.id.sejamLoadingImageView).show()
            requireView().findViewById<AppCompatTextView>(R.id.sejamTextView)
                .setText(getString(R.string.inquiring_sejam))
            checkSejam()
        }
        val menuRecyclerView: RecyclerView = requireView().findViewById(R.id.menuRecyclerView)
        menuRecyclerView.layoutManager = LinearLayoutManager(context)
        menuRecyclerView.adapter = MenuAdapter(buildMenuItems())
    }

    /**
     * Handles three outcomes. Verified with the broker not updated opens SejamPage with data
     * false. Verified and updated shows a toast and hides the section. Any other status opens
     * SejamPage with data true.
     */
    private fun checkSejam() {
        UserRepository().sejamStatus().runOn(lifecycleScope, activity).onSuccess { result ->
            when (result) {
                BrokerVerificationStatus.SejamVerifiedBrokerNotUpdated -> startActivity(
                    requireContext().createIntent(
                        SejamPage::class.java,
                        bundleOf("data" to false)
                    )
                )

                BrokerVerificationStatus.SejamVerifiedBrokerUpdated -> {
                    showToastResource(R.string.sejam_verified_broker_updated)
                    requireView().findViewById<LinearLayout>(R.id.sejamLayout).hide()
                }

                else -> startActivity(
                    requireContext().createIntent(
                        SejamPage::class.java,
                        bundleOf("data" to true)
                    )
                )
            }
        }
    }

    private fun sendLogFile() {
        // Below API 33, sharing needs every permission PermissionHelper lists, and a missing one
        // stops the export with a toast; from 33 on it goes straight to sharing. Any exception
        // from the export becomes an error toast.
        if (Build.VERSION.SDK_INT < 33) {
            if (!PermissionHelper.hasAllPermissions(PermissionHelper.getRequiredPermissions())) {
                showToastResource(R.string.send_log_file_permission_error)
                return
            }
        }
        try {
            context?.let { LogExporter.shareLogs(it) }
        } catch (e: Exception) {
            showToastResource(R.string.send_log_file_error)
        }
    }

    /**
     * First step of the password change. Each eye icon toggles its own field, the new-password
     * field drives PasswordStrengthWatcher, and the captcha area is hidden. Confirm validates and
     * submits, and cancel just closes.
     */
    private fun showChangePasswordDialog() {
        val binding = ChangePasswordDialogBinding.inflate(layoutInflater)
        val dialog = DialogHelper.showViewDialog(requireActivity(), binding.root)
        dialog.setDialogSizePercent(85)
        binding.titleTextView.text = binding.root.context.getString(R.string.change_password)
        binding.descriptionTextView.text = getString(R.string.change_password_description)
        binding.oldPasswordLayout.show()
        mapOf(
            binding.oldPasswordVisibility to binding.oldPasswordEditText,
            binding.newPasswordVisibility to binding.newPasswordEditText,
            binding.repeatNewPasswordVisibility to binding.repeatNewPasswordEditText
        ).forEach { (toggleIcon, editText) -> DialogHelper.bindPasswordToggle(toggleIcon, editText) }
        val goodColor = ContextCompat.getColor(binding.newPasswordEditText.context, R.color.positiveColor)
        val badColor = ContextCompat.getColor(binding.newPasswordEditText.context, R.color.negativeColor)
        val neutralColor = ContextCompat.getColor(binding.newPasswordEditText.context, R.color.pageText)
        // Matches one ASCII punctuation character from the listed set; a single match anywhere is
        // enough for the special-character rule.
        val specialCharChecker = Regex("[!@#\$%^&*()_+\\-=\\[\\]{};':\",./<>?\\\\|~`]")
        binding.newPasswordEditText.addTextChangedListener(
            PasswordStrengthWatcher(binding, neutralColor, goodColor, badColor, specialCharChecker)
        )
        binding.captchaView.root.hide()
        binding.confirmationLayout.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationLayout.confirmButton.setOnClickListener { submitChangePassword(binding, dialog) }
    }

    private fun submitChangePassword(binding: ChangePasswordDialogBinding, dialog: Dialog) {
        val oldPassword = binding.oldPasswordEditText.text.toString()
        val newPassword = binding.newPasswordEditText.text.toString()
        val repeatPassword = binding.repeatNewPasswordEditText.text.toString()
        // The checks run before any request: a mismatch with the repeat field stops with a toast,
        // then a passwordStrength below 3 stops with another. Example: strength 2 is rejected,
        // while 3 goes on to the server with this dialog passed along.
        if (newPassword != repeatPassword) {
            showToastResource(R.string.repeat_password_error)
            return
        }
        val strength = BaseLoginFragment.passwordStrength(newPassword)
        if (strength < 3) {
            showToast(getString(R.string.password_is_not_secure))
            return
        }
        verifyAndChangePassword(oldPassword, newPassword, dialog)
    }

    /**
     * Serves both entry points: from the first dialog, dialog is non-null; from the code dialog's
     * resend, it is null. Success saves the encrypted password and its SHA-1 hash under the
     * session username and closes the dialog. NeedOtp closes the first dialog and opens the code
     * dialog, but only for a first-dialog call, so a resend never stacks a second code dialog.
     * Other results only show their message.
     */
    private fun verifyAndChangePassword(oldPassword: String, newPassword: String, dialog: Dialog?) {
        UserRepository()
            .changePassword(ChangePasswordQuery(oldPassword, newPassword))
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, requireActivity())
            .addHandler(ErrorLogger("profileFragment"))
            .onSuccess { result ->
                showToast(result.message)
                if (result is AuthResult.Success) {
                    val username = UserRepository.getSessionUsername()!!
                    UserRepository.saveCredentials(
                        username,
                        BaseLoginFragment.encryptPassword(newPassword),
                        HashUtil.sha1(newPassword),
                        UserRepository.getName(username)
                    )
                    dialog?.dismiss()
                }
                if (result is AuthResult.NeedOtp) {
                    dialog?.dismiss()
                    if (dialog != null) {
                        showPasswordDialog(oldPassword, newPassword)
                    }
                }
            }
    }

    /**
     * Runs on lifecycleScope, so the countdown ends with the fragment's lifecycle. For 120 seconds
     * the resend link is disabled and shows the time left, refreshed once a second. After that it
     * is re-enabled with the resend text and a different color.
     */
    private fun TwoFactorOtpDialogBinding.startTimer() {
        lifecycleScope.launch {
            val endTime = System.currentTimeMillis() + 120_000L
            while (endTime > System.currentTimeMillis()) {
                // The remaining time is re-read on each pass, so the label follows the clock
                // rather than a count of loop passes; for example, 61,500 ms left is split by
                // minutesPart and secondsPart.
                val remainingMillis = endTime - System.currentTimeMillis()
                resendCodeTextView.isEnabled = false
                resendCodeTextView.text = root.context.getString(
                    R.string.remaining_time,
                    minutesPart(remainingMillis) + ":" + secondsPart(remainingMillis)
                )
                resendCodeTextView.setTextColor(ActivityProvider.getColor2(R.color.black))
                delay(1000L)
            }
            resendCodeTextView.isEnabled = true
            resendCodeTextView.text = root.context.getString(R.string.resend_code)
            resendCodeTextView.setTextColor(ActivityProvider.getColor2(R.color.naturalColor))
        }
    }

    /**
     * Pull-to-refresh simply reruns loadProfile.
     */
    private fun setupRefresh() {
        requireView()
            .findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
            .setOnRefreshListener { loadProfile() }
    }

    companion object
}

/**
 * Action for menu entries whose own tap does nothing; the Requests entry uses it, and its
 * sub-entries carry the real actions.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {

    }
}

/**
 * Text watcher for the new-password field that updates the strength bar and recolors the three
 * rule labels on each edit.
 */
private class PasswordStrengthWatcher(
    val binding: ChangePasswordDialogBinding,
    val neutralColor: Int,
    val goodColor: Int,
    val badColor: Int,
    val specialCharChecker: Regex
) : TextWatcher {
    /**
     * Example: "Abcdefg1" has 8 characters with an upper, a lower and a digit, so the first two
     * rules turn good and the special-character rule turns bad. Clearing the field resets all
     * three to neutral. The power bar shows passwordStrength for every text, including empty.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val password = s.toString()
        val strength = BaseLoginFragment.passwordStrength(password)
        binding.powerBarView.setPowerValue(strength)
        if (password.isNotEmpty()) {
            binding.tvCondLength.setTextColor(if (password.length >= 8) goodColor else badColor)
            val hasUpper = password.any { it.isUpperCase() }
            val hasLower = password.any { it.isLowerCase() }
            val hasDigit = password.any { it.isDigit() }
            binding.tvCondLetterNumber.setTextColor(if (hasUpper && hasLower && hasDigit) goodColor else badColor)
            binding.tvCondSpecialChar.setTextColor(if (specialCharChecker.containsMatchIn(password)) goodColor else badColor)
        } else {
            binding.tvCondLength.setTextColor(neutralColor)
            binding.tvCondLetterNumber.setTextColor(neutralColor)
            binding.tvCondSpecialChar.setTextColor(neutralColor)
        }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {

    }

    override fun afterTextChanged(s: Editable?) {

    }
}

/**
 * Callback that writes the name resolved from Build.MODEL into the version dialog; the lookup by
 * id is null-safe.
 */
private class DeviceModelBinder(val content: View) : (DeviceInfo) -> Unit {
    override fun invoke(
        instance: DeviceInfo
    ) {
        content
            .findViewById<TextView>(R.id.deviceModelTextView)
            ?.text = instance.resolveName(Build.MODEL)
    }

}

/**
 * Success callback for the financial status request. It binds the status into the prepared view,
 * reveals the shortcuts area and then shows the dialog, so the dialog appears only once it has
 * data.
 */
private class ShortcutsBinder(
    val activity: FragmentActivity,
    val contentView: View
) : (CustomerStatusDto) -> Unit {
    override fun invoke(customerStatus: CustomerStatusDto) {
        CustomerStatusView.bindCustomerStatus(
            activity,
            contentView,
            customerStatus,
            true
        )
        contentView.findViewById<View>(R.id.shortcutsLayout)
            .show()
        DialogHelper.showViewDialog(activity, contentView)
    }
}

// Returns true for menu entries that must be hidden
private class MenuItemFilter(
    val showRateApp: Boolean
) : (MenuItem) -> Boolean {
    /**
     * Entries whose titleRes matches none of the branches, including every bid reminder row with
     * titleRes 0, are kept. The trust and digital-sign entries are dropped only when base data
     * exists and lacks the feature; with no base data they stay. The rate-app entry is dropped
     * unless showRateApp is true, and the warning entry is dropped until TypicalMessageManager
     * reports it active.
     */
    override fun invoke(menuItem: MenuItem): Boolean {
        return when (menuItem.titleRes) {
            R.string.agah_trust -> {
                val baseData = CustomerRepository.getBaseData()
                baseData != null && !baseData.hasTr01Feature()
            }

            R.string.digital_signs -> {
                val baseData = CustomerRepository.getBaseData()
                baseData != null && !baseData.hasDs01Feature()
            }

            R.string.send_feedback_and_rate_app -> !showRateApp
            R.string.send_log_file -> true
            R.string.show_requests_log -> "release" == "release"
            R.string.submit_beta_feedback -> !"release".equals("beta", ignoreCase = true)
            R.string.warning_messages -> !TypicalMessageManager.hasActivated()
            else -> false
        }
    }
}
