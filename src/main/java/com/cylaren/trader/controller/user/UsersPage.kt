/*
 * Lists the saved trading accounts and lets the user switch the active session, or, in manage
 * mode, add, rename, re-password, delete and reorder them. onCreate reads the mode flag from the
 * intent, then builds a plain ListView (UserListAdapter) and a DragListView (UserOrderAdapter)
 * over the same sorted usernames, and setActionBarMode swaps which one is visible. Each dialog
 * keeps its captcha id in a local var captured by its listeners, so fetchCaptcha, loadCaptcha and
 * showCaptcha replace both the shown image and the id sent with the next request. Logins go
 * through BaseLoginFragment.login, and account records are read and written through
 * UserRepository.
 */
package com.cylaren.trader.controller.user

import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import app.ui.HashUtil
import ui.AuthorizationHelper
import util.TextInputFilter

import app.media.BiometricHelper
import app.media.DialogHelper

import app.context.ViewIds

import activity.BaseActivity

import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.setGravity as setWindowGravity
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.toEnglishDigits
import com.cylaren.asatrader.R
import com.daimajia.swipe.SwipeLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView

import com.cylaren.trader.controller.user.fragments.BaseLoginFragment
import app.order3.InputCaptcha
import app.dto.Captcha
import app.dto.ChangeUsernameQuery
import app.captcha.NewCaptchaRepository
import app.captcha.CaptchaResult
import app.settings.TradingSettings
import app.network.ApiServiceFactory
import user.UserRepository
import user.VerifyResult
import util.ViewUtils

import app.ui.binding.AddUserDialogBinding
import app.ui.binding.CaptchaBinding
import app.ui.binding.EditPasswordBinding
import app.ui.binding.EditUserBinding
import app.ui.binding.LoginCaptchaDialogBinding

import javax.crypto.Cipher

class UsersPage : BaseActivity() {
    /**
     * False means switch-only mode, with no add button and with plain rows. readIntentExtras sets
     * it before setupViews runs, because the add button, the row layouts, the action bar title and
     * the info text all read it once while being built.
     */
    var manageMode = false

    /**
     * Wires the normal bar and the order-mode bar once. Their visibility is then driven only by
     * setActionBarMode.
     */
    fun setupActionBar() {
        setActionBarTitleRes(if (manageMode) R.string.user_management else R.string.change_user)
        // Rebinds only the drag list to the stored order, dropping moves that were not saved,
        // while drag mode stays on.
        findViewById<ImageView>(ViewIds.actionBarResetButton).setOnClickListener {
            reloadUserOrder()
        }
        // This button sits in the order-mode bar, where drag is on, so the toggle turns it off and
        // restores the normal bar. The order is then saved from the drag adapter before both lists
        // are rebuilt from the repository, so the plain list shows the new order.
        findViewById<ImageView>(ViewIds.actionBarDoneButton).setOnClickListener {
            val dragListView = findViewById<DragListView>(ViewIds.dragListView)
            dragListView.setDragEnabled(!dragListView.isDragEnabled)
            setActionBarMode(dragListView.isDragEnabled)
            saveUserOrder()
            refreshUserList()
        }
        // Shuffle icon enters order mode by enabling drag and showing the draggable list with its
        // own bar.
        addLeftIcon(R.drawable.icon_shuffle_white) {
            val dragListView = findViewById<DragListView>(ViewIds.dragListView)
            dragListView.setDragEnabled(!dragListView.isDragEnabled)
            setActionBarMode(dragListView.isDragEnabled)
        }
        addLeftIcon(R.drawable.icon_info_white) {
            val description = getString(
                if (manageMode) R.string.users_page_info_description
                else R.string.users_change_page_info_description
            )
            DialogHelper.showMessageDialog(this, "", description, getString(R.string.close))
        }
    }

    /**
     * Each pair gets opposite visibility, so exactly one bar and one list are shown; true shows
     * the order bar and the DragListView.
     */
    fun setActionBarMode(changeOrderMode: Boolean) {
        findViewById<View>(ViewIds.actionBarLayout).setVisibilityState(!changeOrderMode)
        findViewById<View>(ViewIds.changeOrderActionBarLayout).setVisibilityState(changeOrderMode)
        findViewById<ListView>(ViewIds.listView).setVisibilityState(!changeOrderMode)
        findViewById<DragListView>(ViewIds.dragListView).setVisibilityState(changeOrderMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before readIntentExtras and setupViews, because setupViews looks
        // views up by id.
        setContentView(R.layout.activity_users)
        readIntentExtras()
        setupViews()
    }

    fun readIntentExtras() {
        try {
            // The !! throws when the intent has no extras; the empty catch then leaves manageMode
            // false, the same result as a missing "action" key.
            manageMode = intent.extras!!.getBoolean("action")
        } catch (ignored: Exception) {
        }
    }

    fun setupViews() {
        // The lists are built first, so that setupActionBar's listeners find a DragListView that
        // already has a UserOrderAdapter.
        refreshUserList()
        setupAddButton()
        setupActionBar()
    }

    fun setupAddButton() {
        // The button is only hidden here, and the listener is attached in both modes.
        if (!manageMode) findViewById<FloatingActionButton>(ViewIds.addButton).visibility = View.GONE
        findViewById<FloatingActionButton>(ViewIds.addButton).setOnClickListener {
            // With false, fetchCaptcha calls back at once with null, so the add dialog opens with
            // no captcha; one is fetched only after a failed attempt.
            fetchCaptcha(false) { showAddUserDialog(it) }
        }
    }

    fun refreshUserList() {
        // Both new adapters get the same list, and drag is turned off, so any unsaved drag order
        // is discarded each time this runs.
        val usernames = ArrayList(UserRepository.getSortedUsernames())
        val dragListView = findViewById<DragListView>(ViewIds.dragListView)
        dragListView.setDragEnabled(false)
        dragListView.setScrollingEnabled(true)
        dragListView.setCanDragHorizontally(false)
        dragListView.setLayoutManager(LinearLayoutManager(this))
        dragListView.setAdapter(UserOrderAdapter(usernames), false)
        findViewById<ListView>(ViewIds.listView).adapter = UserListAdapter(this, usernames)
    }

    fun getSettingsStore(): TradingSettings = TradingSettings

    /**
     * The repository message is shown for every result the success handler receives. onSuccess
     * runs only for VerifyResult.Success, and any other result calls onResult. onResult is also
     * registered as the chain's onResult handler, which is how callers reload their captcha.
     */
    fun executeRequest(query: ChangeUsernameQuery, onSuccess: () -> Unit, onResult: () -> Unit) {
        UserRepository().changeUsername(query)
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                showMessage(it.message)
                if (it is VerifyResult.Success) onSuccess() else onResult()
            }.onResult { onResult() }
    }

    /**
     * Uses one row layout for switching and a swipe layout with edit and delete controls for
     * management, both bound to the activity's state.
     */
    inner class UserListAdapter(
        val activity: UsersPage,
        val items: ArrayList<String>
    ) : ArrayAdapter<String>(activity, R.layout.layout_user_item, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // convertView is ignored, so every call inflates a new row.
            return buildView(position)
        }

        fun buildView(position: Int): View {
            val rowView = inflateItem(if (!activity.manageMode) R.layout.layout_user_item else R.layout.layout_user_swipe_item)
            rowView.findViewById<TextView>(ViewIds.userNameTextView).text =
                UserRepository.getName(items[position])
            // A check mark marks the account whose username equals the current session username.
            if (items[position] == UserRepository.getSessionUsername()) {
                rowView.findViewById<ImageView>(ViewIds.checkImageView).visibility = View.VISIBLE
            }
            rowView.findViewById<LinearLayout>(ViewIds.mainLayout).setOnClickListener {
                // Tapping the active account only shows an error, and any other account goes to
                // the switch confirmation.
                if (items[position] == UserRepository.getSessionUsername()) {
                    showMessageRes(R.string.change_user_error)
                } else {
                    onUserChangeRequested(items[position])
                }
            }
            if (activity.manageMode) {
                rowView.findViewById<ImageView>(ViewIds.removeButton).visibility = View.VISIBLE
                // The remove icon opens the swipe layout to reveal the delete button, and only
                // that button actually deletes.
                rowView.findViewById<ImageView>(ViewIds.removeButton).setOnClickListener {
                    (rowView.findViewById<SwipeLayout>(ViewIds.swipeLayout)).open()
                }
                rowView.findViewById<ImageView>(ViewIds.editButton).visibility = View.VISIBLE
                rowView.findViewById<ImageView>(ViewIds.editButton).setOnClickListener {
                    // The active account gets the tabbed username and password editor, while other
                    // accounts get only the password dialog.
                    if (items[position] == UserRepository.getSessionUsername()) {
                        showUserTabsDialog(items[position])
                    } else {
                        showChangePasswordDialog(items[position])
                    }
                }
                rowView.findViewById<ImageView>(ViewIds.deleteButton).setOnClickListener {
                    onDeleteRequested(items[position])
                }
            }
            return rowView
        }

    }

    /**
     * Adds an account by logging in with the typed credentials first, and saves it locally only
     * when that login succeeds.
     */
    fun showAddUserDialog(captcha: Captcha?) {
        var captchaId = captcha?.captchaId
        val binding: AddUserDialogBinding = AddUserDialogBinding.inflate(layoutInflater)
        val dialog = DialogHelper.showViewDialog(this, binding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        dialog.setCanceledOnTouchOutside(false)
        // With no captcha the confirm button starts enabled; once a captcha is shown, the text
        // watcher enables it only while the captcha field is not empty.
        binding.confirmationLayout.confirmButton.isEnabled = captcha == null
        showCaptcha(binding.captchaView, captcha)
        ViewUtils.onTextChanged(binding.captchaView.captchaEditText) { _: String ->
            binding.confirmationLayout.confirmButton.isEnabled =
                binding.captchaView.captchaEditText.text.toString().isNotEmpty()
        }
        binding.captchaView.captchaRefreshView.setOnClickListener {
            fetchCaptcha(true) {
                // Later attempts send this refreshed id, not the one from the captcha first passed
                // in.
                captchaId = it?.captchaId
                binding.captchaView.captchaEditText.setText("")
                showCaptcha(binding.captchaView, it)
            }
        }
        TextInputFilter.attach(binding.usernameEditText)
        DialogHelper.bindPasswordToggle(binding.passwordVisibility, binding.passwordEditText)
        binding.confirmationLayout.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationLayout.confirmButton.setOnClickListener {
            val usernameValue = binding.usernameEditText.text.toString()
            val passwordValue = binding.passwordEditText.text.toString()
            if (usernameValue.isBlank()) {
                showMessageRes(R.string.please_enter_username)
            } else if (passwordValue.isBlank()) {
                showMessageRes(R.string.please_enter_password)
            } else if (!UserRepository.containsUser(usernameValue)) {
                // The encrypted password and a SHA-1 hash of the plain text are both passed to the
                // login and kept in the saved record.
                val encrypted = BaseLoginFragment.encryptPassword(passwordValue)
                val passwordHash = HashUtil.sha1(passwordValue)
                DialogHelper.showLoading(this)
                // A captcha is sent once either the original captcha or a later refresh exists;
                // the first attempt from the add button sends null.
                val captchaPayload = if (captcha != null || captchaId != null)
                    InputCaptcha(captchaId!!, binding.captchaView.captchaEditText.text.toString()) else null
                BaseLoginFragment.login(
                    this,
                    usernameValue,
                    encrypted,
                    passwordHash,
                    captchaPayload,
                    true,
                    { userDto ->
                        val name = userDto.bourseCode ?: getString(R.string.test_user)
                        // A missing bourseCode is replaced by the test-user string and written
                        // back into the dto before any session update. For example, title "Broker"
                        // with code "X12" gives the info "Broker - X12".
                        userDto.bourseCode = name
                        val title = userDto.title ?: getString(R.string.user)
                        val info = "$title - $name"
                        UserRepository.saveUser(usernameValue, encrypted, passwordHash, info)
                        // The session is replaced only when the added username is already the
                        // session username.
                        if (UserRepository.getSessionUsername() == usernameValue) {
                            UserRepository.setSession(userDto, usernameValue)
                        }
                        dialog.dismiss()
                        showMessageRes(R.string.add_user_success)
                        scrollListToEnd()
                    },
                    {
                        // The failure callback's flag, or the fact that a captcha was already
                        // sent, triggers a fresh captcha and clears its field. Otherwise the
                        // dialog stays open for a plain retry.
                        if (it || captchaPayload != null) {
                            fetchCaptcha(true) { captchaResponse ->
                                captchaId = captchaResponse?.captchaId
                                binding.captchaView.captchaEditText.setText("")
                                showCaptcha(binding.captchaView, captchaResponse)
                            }
                        }
                    }
                )
            } else {
                // The dialog closes without a login because the account is already saved.
                dialog.dismiss()
                showMessage(getString(R.string.add_user_duplicate))
            }
        }
    }

    // Reloads the list shortly after a user has been added
    fun scrollListToEnd() {
        val listView = findViewById<ListView>(ViewIds.listView)
        // The refresh is posted on the list view, so it runs on the main thread after 1000 ms.
        listView.postDelayed({ refreshUserList() }, 1000L)
    }

    fun onDeleteRequested(userKey: String) {
        DialogHelper.showConfirmDialogRes(this, R.string.delete_user, R.string.delete_user_confirm) {
            // Stores the current tokens again without their "Bearer" prefix
            val primaryToken = ApiServiceFactory.primaryBearerHeader?.second
                ?.replace("Bearer", "") ?: ""
            ApiServiceFactory.setPrimaryToken(primaryToken)
            val secondaryToken = ApiServiceFactory.secondaryBearerHeader?.second
                ?.replace("Bearer", "") ?: ""
            ApiServiceFactory.setSecondaryToken(secondaryToken)
            removeUserFromList(userKey)
            // Once the last account is gone, the stored instruments CSV is cleared too.
            if (UserRepository.getUserList().isEmpty()) {
                getSettingsStore().setInstrumentsCsv("")
            }
        }
    }

    /**
     * Switches the session to another saved account after confirmation, using the remembered
     * password that is decrypted with a cipher.
     */
    fun onUserChangeRequested(userKey: String) {
        DialogHelper.showConfirmDialogRes(this, R.string.change_user, R.string.change_user_confirm) {
            // Without a stored key the password cannot be recovered, so the user is asked to enter
            // it again.
            if (!UserRepository.hasKey(userKey)) {
                showMessage(getString(R.string.login_security_alert))
                showChangePasswordDialog(userKey)
                return@showConfirmDialogRes
            }
            // An empty decrypted password counts as a security failure and logs out. Otherwise a
            // login is tried first without a captcha, and after a failure it is retried with a
            // captcha the user types in the confirmation dialog.
            val onCipherReady: (Cipher?) -> Unit = { cipher ->
                val rememberedPassword = UserRepository.decryptPassword(cipher, userKey)
                val passwordHash = UserRepository.getPasswordHash(userKey)
                if (rememberedPassword.length > 0) {
                    DialogHelper.showLoading(this)
                    BaseLoginFragment.login(
                        this, userKey, rememberedPassword, passwordHash, null, false
                    ) { result ->
                        if (!result) {
                            fetchCaptcha(true) { captcha ->
                                showConfirmationDialog(captcha) { input, refreshCaptcha ->
                                    BaseLoginFragment.login(
                                        this, userKey, rememberedPassword, passwordHash, input, false
                                    ) { success -> if (success) refreshCaptcha() }
                                }
                            }
                        }
                    }
                } else {
                    showMessageRes(R.string.login_security_alert)
                    LoginPage.logout(this)
                }
            }
            // Any cipher failure wipes every saved account and rebuilds the now empty lists.
            val onFailure: () -> Unit = {
                UserRepository.clearAll()
                refreshUserList()
                showMessageRes(R.string.login_security_alert)
            }
            // With fingerprint hardware the cipher arrives from the fingerprint dialog; without it
            // the cipher is taken directly, and any exception takes the same failure path.
            if (BiometricHelper.isFingerprintAvailable(this)) {
                BaseLoginFragment.showFingerprintDialog(
                    this,
                    { cipher -> onCipherReady(cipher) },
                    { onFailure() }
                )
            } else {
                try {
                    onCipherReady(AuthorizationHelper.getInstance().getCipher("trader-key"))
                } catch (e: Exception) {
                    onFailure()
                }
            }
        }
    }

    /**
     * Shows a captcha-only confirmation. onConfirm gets the typed captcha, or null when no captcha
     * is active, together with a function that fetches and shows a new one.
     */
    fun showConfirmationDialog(captcha: Captcha?, onConfirm: (InputCaptcha?, () -> Unit) -> Unit) {
        var activeCaptcha = captcha
        val binding: LoginCaptchaDialogBinding = LoginCaptchaDialogBinding.inflate(layoutInflater)
        binding.confirmationBinding.root.show()
        // Confirm starts disabled and is enabled by the watcher only while the captcha field has
        // text.
        binding.confirmationBinding.confirmButton.isEnabled = false
        val dialog = DialogHelper.showViewDialog(this, binding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        binding.returnButton.setOnClickListener { dialog.dismiss() }
        showCaptcha(binding.captchaBinding, captcha)
        ViewUtils.onTextChanged(binding.captchaBinding.captchaEditText) { _: String ->
            binding.confirmationBinding.confirmButton.isEnabled =
                binding.captchaBinding.captchaEditText.text.toString().isNotEmpty()
        }
        val refreshCaptcha: () -> Unit = {
            fetchCaptcha(true) {
                // Replacing activeCaptcha makes the next confirm send the new id.
                activeCaptcha = it
                binding.captchaBinding.captchaEditText.setText("")
                showCaptcha(binding.captchaBinding, it)
            }
        }
        binding.captchaBinding.captchaRefreshView.setOnClickListener {
            refreshCaptcha()
        }
        binding.confirmationBinding.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationBinding.confirmButton.setOnClickListener {
            val inputCaptcha = activeCaptcha?.let {
                InputCaptcha(it.captchaId, binding.captchaBinding.captchaEditText.text.toString())
            }
            onConfirm(inputCaptcha, refreshCaptcha)
        }
    }

    /**
     * Removing first and then rebuilding the list before saving means the order is renumbered from
     * the shorter list. Removing the second of three accounts, for example, stores orders 1 and 2.
     */
    fun removeUserFromList(username: String) {
        UserRepository.removeUser(username)
        refreshUserList()
        saveUserOrder()
    }

    fun reloadUserOrder() {
        val list = ArrayList(UserRepository.getSortedUsernames())
        findViewById<DragListView>(ViewIds.dragListView).setAdapter(UserOrderAdapter(list), false)
    }

    /**
     * Writes 1-based positions in the drag adapter's current order. The cast relies on
     * refreshUserList and reloadUserOrder always installing a UserOrderAdapter.
     */
    fun saveUserOrder() {
        val dragListView = findViewById<DragListView>(ViewIds.dragListView)
        val adapter = dragListView.adapter as UserOrderAdapter
        val count = adapter.itemCount
        for (i in 0 until count) {
            UserRepository.setOrder(adapter.getItemAt(i), i + 1)
        }
    }

    fun showUserTabsDialog(userKey: String) {
        val binding: EditUserBinding = EditUserBinding.inflate(layoutInflater)
        val dialog = DialogHelper.showViewDialog(this, binding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        // Each tab selection shows one form and builds it again. Choosing the username tab
        // therefore also fetches a new captcha through loadCaptcha.
        ViewUtils.onTabSelected(binding.tabLayout) {
            val childrenCount = binding.tabLayout.selectedTabPosition
            binding.usernameLayout.root.setVisibilityState(childrenCount == 0)
            binding.passwordLayout.root.setVisibilityState(childrenCount == 1)
            if (binding.tabLayout.selectedTabPosition == 0) {
                setupUsernameForm(binding.usernameLayout, dialog, userKey)
                binding.usernameLayout.titleTextView.hide()
                binding.usernameLayout.root.setBackgroundResource(0)
            } else {
                setupPasswordForm(binding.passwordLayout, dialog, userKey)
                binding.passwordLayout.titleTextView.hide()
                binding.passwordLayout.root.setBackgroundResource(0)
            }
        }
        // Selecting tab 1 at the end fires the listener, so the dialog opens on the password form.
        val tab = binding.tabLayout.getTabAt(1)
        binding.tabLayout.selectTab(tab)
    }

    /**
     * Renames the account on the server. captchaId stays empty until the first loadCaptcha
     * callback delivers an id.
     */
    fun setupUsernameForm(binding: AddUserDialogBinding, dialog: Dialog, oldUsername: String) {
        DialogHelper.bindPasswordToggle(binding.passwordVisibility, binding.passwordEditText)
        binding.descriptionTextView.show()
        var captchaId = ""
        val captchaBinding: CaptchaBinding = binding.captchaView
        loadCaptcha(captchaBinding) { captchaId = it }
        ViewUtils.onTextChanged(captchaBinding.captchaEditText) { _: String ->
            binding.confirmationLayout.confirmButton.isEnabled =
                captchaBinding.captchaEditText.text.toString().isNotEmpty()
        }
        captchaBinding.captchaRefreshView.setOnClickListener {
            loadCaptcha(captchaBinding) { captchaId = it }
        }
        binding.confirmationLayout.confirmButton.isEnabled = false
        binding.confirmationLayout.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationLayout.confirmButton.setOnClickListener {
            // The text after toEnglishDigits is what gets compared with the old name and sent.
            val newUsername = binding.usernameEditText.text.toEnglishDigits()
            val passwordValue = binding.passwordEditText.text.toString()
            if (newUsername == oldUsername) {
                showMessageRes(R.string.entered_username_is_identical)
            } else if (newUsername.isBlank()) {
                showMessageRes(R.string.please_enter_username)
            } else if (passwordValue.isBlank()) {
                showMessageRes(R.string.please_enter_password)
            } else {
                executeRequest(
                    ChangeUsernameQuery(
                        oldUsername,
                        newUsername,
                        passwordValue,
                        captchaBinding.captchaEditText.text.toString(),
                        captchaId
                    ),
                    {
                        showMessageRes(R.string.change_username_success)
                        // The local record is renamed only after the server reports Success, and
                        // the list is then reloaded to show it.
                        UserRepository.renameUser(oldUsername, newUsername)
                        dialog.dismiss()
                        refreshUserList()
                    },
                    {
                        // A non-success reloads the captcha, so the next try uses a new id and an
                        // empty field.
                        loadCaptcha(captchaBinding) { captchaId = it }
                    }
                )
            }
        }
    }

    fun showChangePasswordDialog(userKey: String) {
        val binding: EditPasswordBinding = EditPasswordBinding.inflate(layoutInflater)
        val dialog = DialogHelper.showViewDialog(this, binding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        setupPasswordForm(binding, dialog, userKey)
    }

    /**
     * Starts without a captcha: the captcha view is hidden and captchaId is empty, so the first
     * confirm sends null.
     */
    fun setupPasswordForm(binding: EditPasswordBinding, dialog: Dialog, userKey: String) {
        var captchaId = ""
        DialogHelper.bindPasswordToggle(binding.passwordVisibility, binding.newPasswordEditText)
        val captchaBinding: CaptchaBinding = binding.captchaBinding
        captchaBinding.root.hide()
        ViewUtils.onTextChanged(captchaBinding.captchaEditText) { _: String ->
            binding.confirmationBinding.confirmButton.isEnabled =
                captchaBinding.captchaEditText.text.toString().isNotEmpty()
        }
        captchaBinding.captchaRefreshView.setOnClickListener {
            loadCaptcha(captchaBinding) { captchaId = it }
        }
        // This depends on the hide above, so confirm starts enabled. Once loadCaptcha shows a
        // captcha, it clears the field, and the watcher then disables confirm until text is typed.
        binding.confirmationBinding.confirmButton.isEnabled = !binding.captchaBinding.root.isVisible
        binding.confirmationBinding.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationBinding.confirmButton.setOnClickListener {
            val passwordValue = binding.newPasswordEditText.text.toEnglishDigits()
            val inputCaptcha = if (captchaId.isNotEmpty())
                InputCaptcha(captchaId, binding.captchaBinding.captchaEditText.text.toString()) else null
            changePassword(userKey, passwordValue, inputCaptcha, {
                // After a failure, a captcha is loaded when the flag is true or a captcha was
                // already sent. Its id is stored for the next attempt.
                if (it || inputCaptcha != null) loadCaptcha(binding.captchaBinding) { id -> captchaId = id }
            }, {
                showMessageRes(R.string.change_password_success)
                dialog.dismiss()
            })
        }
    }

    /**
     * Decodes the Base64 image field into a bitmap and shows it, while null hides the whole
     * captcha view.
     */
    fun showCaptcha(captchaBinding: CaptchaBinding, captcha: Captcha?) {
        if (captcha != null) {
            captchaBinding.root.show()
            val bytes = Base64.decode(captcha.image, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            captchaBinding.captchaImageView.setImageBitmap(bitmap)
        } else captchaBinding.root.hide()
    }

    /**
     * With false the callback runs at once with null. With true, the callback runs only for
     * CaptchaResult.Success; any other result is cast to Failure and only its message is shown.
     */
    fun fetchCaptcha(shouldFetch: Boolean, onResult: (Captcha?) -> Unit) {
        if (shouldFetch) {
            NewCaptchaRepository()
                .getCaptcha()
                .enableErrorToast()
                .enableLoading()
                .runOn(lifecycleScope, this)
                .onSuccess {
                    if (it is CaptchaResult.Success) onResult(it.data)
                    else showMessage((it as CaptchaResult.Failure).message)
                }

        } else onResult(null)
    }

    /**
     * Calls back with the id only when one is present. It clears the field, which disables any
     * watched confirm button, and then shows the image.
     */
    fun loadCaptcha(captchaBinding: CaptchaBinding, onCaptchaId: (String) -> Unit) {
        fetchCaptcha(true) { captcha: Captcha? ->
            captchaBinding.root.show()
            captcha?.captchaId?.let { onCaptchaId(it) }
            captchaBinding.captchaEditText.setText("")
            showCaptcha(captchaBinding, captcha)
        }
    }

    /**
     * Verifies the new password by logging in with it, and stops with a message when it is blank.
     */
    fun changePassword(key: String, password: String, captcha: InputCaptcha?, getCaptcha: (Boolean) -> Unit, onResult: () -> Unit) {
        if (password.isBlank()) {
            showMessageRes(R.string.please_enter_password)
        } else {
            val encrypted = BaseLoginFragment.encryptPassword(password)
            val passwordHash = HashUtil.sha1(password)
            DialogHelper.showLoading(this)
            BaseLoginFragment.login(this, key, encrypted, passwordHash, captcha, false, {
                // The session is refreshed only when the changed account is the active one, and
                // onResult then lets the caller close its dialog.
                if (UserRepository.getSessionUsername() == key) {
                    UserRepository.setSession(it, key)
                }
                onResult()
            }, {
                // The failure flag goes to the caller, which decides whether to load a captcha.
                getCaptcha(it)
            })
        }
    }

    inner class UserOrderAdapter constructor(usernames: ArrayList<String>) :
        DragItemAdapter<String, UserOrderAdapter.OrderItemHolder>() {

        init {
            setItemList(usernames)
        }

        override fun onBindViewHolder(holder: OrderItemHolder, position: Int) {
            // The super call runs first so the library's own binding happens before the title is
            // set.
            super.onBindViewHolder(holder, position)
            val username = itemList[position]
            holder.itemView.findViewById<TextView>(ViewIds.titleTextView).text =
                UserRepository.getName(username)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemHolder {
            val view = ViewUtils.inflate(this@UsersPage, R.layout.layout_column_settings_item)
            return OrderItemHolder(view)
        }

        /**
         * The id comes from the username's hash, so it follows the item as it is dragged.
         */
        override fun getUniqueItemId(itemPosition: Int): Long = mItemList[itemPosition].hashCode().toLong()

        fun getItemAt(position: Int): String = itemList[position]

        /**
         * R.id.layout is the grab view, and true makes dragging start on a long press.
         */
        inner class OrderItemHolder(itemView: View) :
            DragItemAdapter.ViewHolder(itemView, R.id.layout, true)
    }
}
