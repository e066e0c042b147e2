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
import util.InputHelper
import util.KeyStoreHelper
import util.TextInputFilter

import app.media.BiometricHelper
import ui.DialogHelper

import res.ViewIds

import base.BaseActivity

import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setShownElseGone
import com.cylaren.trader.controller.helper.extension.setWindowGravity
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.toEnglishDigits
import com.cylaren.asatrader.R
import com.daimajia.swipe.SwipeLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView

import app.login2.BaseLoginFragment
import app.order3.InputCaptcha
import app.dto.Captcha
import app.dto.ChangeUsernameQuery
import app.captcha.CaptchaRepository
import app.captcha.CaptchaResult
import app.settings.TradingSettings
import app.network.ApiServiceFactory
import user.UserRepository
import user.VerifyResult
import helper.ViewUtils

import app.ui.binding.AddUserDialogBinding
import app.ui.binding.CaptchaBinding
import app.ui.binding.EditPasswordBinding
import app.ui.binding.EditUserBinding
import app.ui.binding.LoginCaptchaDialogBinding

import javax.crypto.Cipher

class UsersPage : BaseActivity() {
    var manageMode = false

    override fun setupActionBar() {
        setActionBarTitle(if (manageMode) R.string.user_management else R.string.change_user)
        // Reset discards unsaved dragging by rebuilding the drag list from the stored order.
        findViewById<ImageView>(ViewIds.actionBarResetButton).setOnClickListener {
            reloadUserOrder()
        }
        // Done turns drag mode off, saves the order and rebuilds both lists from the stored order.
        findViewById<ImageView>(ViewIds.actionBarDoneButton).setOnClickListener {
            val dragListView = findViewById<DragListView>(ViewIds.dragListView)
            dragListView.setDragEnabled(!dragListView.isDragEnabled)
            setActionBarMode(dragListView.isDragEnabled)
            saveUserOrder()
            refreshUserList()
        }
        addActionBarButton(R.drawable.icon_shuffle_white) {
            val dragListView = findViewById<DragListView>(ViewIds.dragListView)
            dragListView.setDragEnabled(!dragListView.isDragEnabled)
            setActionBarMode(dragListView.isDragEnabled)
        }
        addActionBarButton(R.drawable.icon_info_white) {
            val description = getString(
                if (manageMode) R.string.users_page_info_description
                else R.string.users_change_page_info_description
            )
            DialogHelper.showInfoDialog(this, "", description, getString(R.string.close))
        }
    }

    /**
     * Order mode and normal mode each show only their own action bar and list. Exactly one pair is
     * visible at a time.
     */
    fun setActionBarMode(changeOrderMode: Boolean) {
        findViewById<View>(ViewIds.actionBarLayout).setShownElseGone(!changeOrderMode)
        findViewById<View>(ViewIds.changeOrderActionBarLayout).setShownElseGone(changeOrderMode)
        findViewById<ListView>(ViewIds.listView).setShownElseGone(!changeOrderMode)
        findViewById<DragListView>(ViewIds.dragListView).setShownElseGone(changeOrderMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_users)
        readIntentExtras()
        setupViews()
    }

    fun readIntentExtras() {
        try {
            // A missing extras bundle throws here and is ignored, so manageMode keeps its default
            // of false.
            manageMode = intent.extras!!.getBoolean("action")
        } catch (ignored: Exception) {
        }
    }

    fun setupViews() {
        refreshUserList()
        setupAddButton()
        setupActionBar()
    }

    fun setupAddButton() {
        // Only manage mode can add users, so the button is hidden otherwise. Its listener is still
        // attached.
        if (!manageMode) findViewById<FloatingActionButton>(ViewIds.addButton).visibility = View.GONE
        findViewById<FloatingActionButton>(ViewIds.addButton).setOnClickListener {
            // The add dialog first opens without a captcha. One is fetched only after a failed
            // attempt.
            fetchCaptcha(false) { showAddUserDialog(it) }
        }
    }

    fun refreshUserList() {
        // The same list instance backs both the drag list and the plain list.
        val usernames = ArrayList(UserRepository.getSortedUsernames())
        val dragListView = findViewById<DragListView>(ViewIds.dragListView)
        // Each refresh starts with dragging off, so the order only changes after the shuffle
        // button is pressed.
        dragListView.setDragEnabled(false)
        dragListView.setScrollingEnabled(true)
        dragListView.setCanDragHorizontally(false)
        dragListView.setLayoutManager(LinearLayoutManager(this))
        dragListView.setAdapter(UserOrderAdapter(usernames), false)
        findViewById<ListView>(ViewIds.listView).adapter = UserListAdapter(this, usernames)
    }

    fun getSettingsStore(): TradingSettings = TradingSettings

    fun executeRequest(query: ChangeUsernameQuery, onSuccess: () -> Unit, onResult: () -> Unit) {
        UserRepository().changeUsername(query)
            .showProgress()
            .handleErrors()
            .launchIn(lifecycleScope, this)
            .onResponse {
                showMessage(it.message)
                // Any result other than Success, and any failure, goes to onResult. In this screen
                // that reloads the captcha.
                if (it is VerifyResult.Success) onSuccess() else onResult()
            }.onFailure { onResult() }
    }

    inner class UserListAdapter(
        val activity: UsersPage,
        val items: ArrayList<String>
    ) : ArrayAdapter<String>(activity, R.layout.layout_user_item, items) {

        /**
         * A new row is inflated on every call and convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return buildView(position)
        }

        fun buildView(position: Int): View {
            // Manage mode uses the swipe layout, which holds the remove, edit and delete controls.
            val rowView = inflateView(if (!activity.manageMode) R.layout.layout_user_item else R.layout.layout_user_swipe_item)
            rowView.findViewById<TextView>(ViewIds.userNameTextView).text =
                UserRepository.getName(items[position])
            // The check mark marks the signed-in account. That row can't be switched to, and its
            // edit button opens the username and password tabs.
            if (items[position] == UserRepository.getSessionUsername()) {
                rowView.findViewById<ImageView>(ViewIds.checkImageView).visibility = View.VISIBLE
            }
            rowView.findViewById<LinearLayout>(ViewIds.mainLayout).setOnClickListener {
                if (items[position] == UserRepository.getSessionUsername()) {
                    showMessage(R.string.change_user_error)
                } else {
                    onUserChangeRequested(items[position])
                }
            }
            if (activity.manageMode) {
                rowView.findViewById<ImageView>(ViewIds.removeButton).visibility = View.VISIBLE
                rowView.findViewById<ImageView>(ViewIds.removeButton).setOnClickListener {
                    (rowView.findViewById<SwipeLayout>(ViewIds.swipeLayout)).G()
                }
                rowView.findViewById<ImageView>(ViewIds.editButton).visibility = View.VISIBLE
                rowView.findViewById<ImageView>(ViewIds.editButton).setOnClickListener {
                    // The signed-in user can edit both username and password. Other users can only
                    // change their password here.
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

    fun showAddUserDialog(captcha: Captcha?) {
        var captchaId = captcha?.captchaId
        val binding: AddUserDialogBinding = AddUserDialogBinding.inflate(layoutInflater)
        val dialog = DialogHelper.createDialog(this, binding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        dialog.setCanceledOnTouchOutside(false)
        // Without a captcha there is nothing to type, so confirm is enabled at once. With one,
        // confirm waits for captcha text.
        binding.confirmationLayout.confirmButton.isEnabled = captcha == null
        showCaptcha(binding.captchaView, captcha)
        ViewUtils.onTextChanged(binding.captchaView.captchaEditText) {
            binding.confirmationLayout.confirmButton.isEnabled =
                binding.captchaView.captchaEditText.text.toString().isNotEmpty()
        }
        binding.captchaView.refreshButton.setOnClickListener {
            fetchCaptcha(true) {
                captchaId = it?.captchaId
                binding.captchaView.captchaEditText.setText("")
                showCaptcha(binding.captchaView, it)
            }
        }
        TextInputFilter.attach(binding.usernameEditText)
        InputHelper.bindPasswordToggle(binding.passwordVisibility, binding.passwordEditText)
        binding.confirmationLayout.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationLayout.confirmButton.setOnClickListener {
            val usernameValue = binding.usernameEditText.text.toString()
            val passwordValue = binding.passwordEditText.text.toString()
            if (usernameValue.isBlank()) {
                showMessage(R.string.please_enter_username)
            } else if (passwordValue.isBlank()) {
                showMessage(R.string.please_enter_password)
            } else if (!UserRepository.containsUser(usernameValue)) {
                val encrypted = BaseLoginFragment.encryptWithPublicKey(passwordValue)
                val passwordHash = HashUtil.hash(passwordValue)
                DialogHelper.showLoading(this)
                // The id is taken from captchaId rather than captcha, because a refresh replaces
                // captchaId while captcha stays as the first one shown. If neither is set, the
                // login is sent with no captcha.
                val captchaPayload = if (captcha != null || captchaId != null)
                    InputCaptcha(captchaId!!, binding.captchaView.captchaEditText.text.toString()) else null
                BaseLoginFragment.performLogin(
                    this,
                    usernameValue,
                    encrypted,
                    passwordHash,
                    captchaPayload,
                    true,
                    { userDto ->
                        val name = userDto.account ?: getString(R.string.test_user)
                        userDto.account = name
                        val title = userDto.title ?: getString(R.string.user)
                        val info = "$title - $name"
                        UserRepository.saveUser(usernameValue, encrypted, passwordHash, info)
                        // The live session is updated only when the added account is the one
                        // already signed in. Otherwise only the stored credentials change.
                        if (UserRepository.getSessionUsername() == usernameValue) {
                            UserRepository.setSession(userDto, usernameValue)
                        }
                        dialog.dismiss()
                        showMessage(R.string.add_user_success)
                        scrollListToEnd()
                    },
                    {
                        // A new captcha is fetched when the failure callback asks for one, or when
                        // a captcha was already sent, since a used captcha is not reused.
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
                dialog.dismiss()
                showMessage(getString(R.string.add_user_duplicate))
            }
        }
    }

    // Reloads the list shortly after a user has been added
    fun scrollListToEnd() {
        val listView = findViewById<ListView>(ViewIds.listView)
        // The reload is delayed by 1000 ms after the add succeeds.
        listView.postDelayed({ refreshUserList() }, 1000L)
    }

    fun onDeleteRequested(userKey: String) {
        DialogHelper.showConfirmDialog(this, R.string.delete_user, R.string.delete_user_confirm) {
            // Stores the current tokens again without their "Bearer" prefix
            val primaryToken = ApiServiceFactory.getPrimaryBearerHeader()?.second
                ?.replace("Bearer", "") ?: ""
            ApiServiceFactory.setPrimaryToken(primaryToken)
            val secondaryToken = ApiServiceFactory.getSecondaryBearerHeader()?.second
                ?.replace("Bearer", "") ?: ""
            ApiServiceFactory.setSecondaryToken(secondaryToken)
            removeUserFromList(userKey)
            // When the last user is deleted, the remembered last username is cleared to an empty
            // string.
            if (UserRepository.getUserKeys().isEmpty()) {
                getSettingsStore().setLastUsername("")
            }
        }
    }

    fun onUserChangeRequested(userKey: String) {
        DialogHelper.showConfirmDialog(this, R.string.change_user, R.string.change_user_confirm) {
            // A user with no stored key can't be logged in silently, so a new password is asked
            // for first.
            if (!UserRepository.hasKey(userKey)) {
                showMessage(getString(R.string.login_security_alert))
                showChangePasswordDialog(userKey)
                return@showConfirmDialog
            }
            // The cipher unlocks the stored secret. An empty result means the password can't be
            // recovered, so the user is logged out instead of being switched.
            val onCipherReady: (Cipher?) -> Unit = { cipher ->
                val rememberedPassword = UserRepository.getSecret(cipher, userKey)
                val passwordHash = UserRepository.getPasswordHash(userKey)
                if (rememberedPassword.length > 0) {
                    DialogHelper.showLoading(this)
                    BaseLoginFragment.loginUser(
                        this, userKey, rememberedPassword, passwordHash, null, false
                    ) { result ->
                        if (!result) {
                            fetchCaptcha(true) { captcha ->
                                showConfirmationDialog(captcha) { input, refreshCaptcha ->
                                    BaseLoginFragment.loginUser(
                                        this, userKey, rememberedPassword, passwordHash, input, false
                                    ) { success -> if (success) refreshCaptcha() }
                                }
                            }
                        }
                    }
                } else {
                    showMessage(R.string.login_security_alert)
                    LoginPage.logout(this)
                }
            }
            // Any failure to get the cipher, from the biometric prompt or the key store, wipes
            // every stored user. The list is then redrawn empty.
            val onFailure: () -> Unit = {
                UserRepository.clearAll()
                refreshUserList()
                showMessage(R.string.login_security_alert)
            }
            // The biometric prompt supplies the cipher when it is available. Otherwise the cipher
            // is read straight from the key store, and any exception counts as a failure.
            if (BiometricHelper.isAvailable(this)) {
                BaseLoginFragment.showFingerprintLogin(
                    this,
                    { cipher -> onCipherReady(cipher) },
                    { onFailure() }
                )
            } else {
                try {
                    onCipherReady(KeyStoreHelper.getInstance().getCipher("trader-key"))
                } catch (e: Exception) {
                    onFailure()
                }
            }
        }
    }

    fun showConfirmationDialog(captcha: Captcha?, onConfirm: (InputCaptcha?, () -> Unit) -> Unit) {
        var activeCaptcha = captcha
        val binding: LoginCaptchaDialogBinding = LoginCaptchaDialogBinding.inflate(layoutInflater)
        binding.confirmationLayout.root.show()
        binding.confirmationLayout.confirmButton.isEnabled = false
        val dialog = DialogHelper.createDialog(this, binding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        binding.closeButton.setOnClickListener { dialog.dismiss() }
        showCaptcha(binding.captchaView, captcha)
        ViewUtils.onTextChanged(binding.captchaView.captchaEditText) {
            binding.confirmationLayout.confirmButton.isEnabled =
                binding.captchaView.captchaEditText.text.toString().isNotEmpty()
        }
        // The same refresh is passed to onConfirm, so a caller can replace the captcha after a
        // try.
        val refreshCaptcha: () -> Unit = {
            fetchCaptcha(true) {
                activeCaptcha = it
                binding.captchaView.captchaEditText.setText("")
                showCaptcha(binding.captchaView, it)
            }
        }
        binding.captchaView.refreshButton.setOnClickListener {
            refreshCaptcha()
        }
        binding.confirmationLayout.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationLayout.confirmButton.setOnClickListener {
            // No active captcha means the login is retried without captcha input.
            val inputCaptcha = activeCaptcha?.let {
                InputCaptcha(it.captchaId, binding.captchaView.captchaEditText.text.toString())
            }
            onConfirm(inputCaptcha, refreshCaptcha)
        }
    }

    fun removeUserFromList(username: String) {
        UserRepository.removeUser(username)
        refreshUserList()
        // The order is saved after the refresh, so it comes from the rebuilt adapter that no
        // longer holds the removed user.
        saveUserOrder()
    }

    fun reloadUserOrder() {
        val list = ArrayList(UserRepository.getSortedUsernames())
        findViewById<DragListView>(ViewIds.dragListView).setAdapter(UserOrderAdapter(list), false)
    }

    /**
     * Orders are written 1-based from the drag adapter's current positions. With three users shown
     * as [b, a, c], b gets 1, a gets 2 and c gets 3.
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
        val dialog = DialogHelper.createDialog(this, binding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        ViewUtils.onTabSelected(binding.tabLayout) {
            // The selected index drives which form is shown: 0 is the username form and 1 is the
            // password form.
            val childrenCount = binding.tabLayout.selectedTabPosition
            binding.usernameLayout.root.setShownElseGone(childrenCount == 0)
            binding.passwordLayout.root.setShownElseGone(childrenCount == 1)
            if (binding.tabLayout.selectedTabPosition == 0) {
                // The form is set up again every time its tab is selected, so listeners are
                // reattached and a new captcha is loaded each time.
                setupUsernameForm(binding.usernameLayout, dialog, userKey)
                binding.usernameLayout.titleTextView.hide()
                binding.usernameLayout.root.setBackgroundResource(0)
            } else {
                setupPasswordForm(binding.passwordLayout, dialog, userKey)
                binding.passwordLayout.titleTextView.hide()
                binding.passwordLayout.root.setBackgroundResource(0)
            }
        }
        // Selecting tab 1 triggers the listener and opens on the password form. The username form
        // and its captcha request are built only once tab 0 is chosen.
        val tab = binding.tabLayout.getTabAt(1)
        binding.tabLayout.selectTab(tab)
    }

    fun setupUsernameForm(binding: AddUserDialogBinding, dialog: Dialog, oldUsername: String) {
        InputHelper.bindPasswordToggle(binding.passwordVisibility, binding.passwordEditText)
        binding.descriptionTextView.show()
        var captchaId = ""
        val captchaBinding: CaptchaBinding = binding.captchaView
        loadCaptcha(captchaBinding) { captchaId = it }
        ViewUtils.onTextChanged(captchaBinding.captchaEditText) {
            binding.confirmationLayout.confirmButton.isEnabled =
                captchaBinding.captchaEditText.text.toString().isNotEmpty()
        }
        captchaBinding.refreshButton.setOnClickListener {
            loadCaptcha(captchaBinding) { captchaId = it }
        }
        binding.confirmationLayout.confirmButton.isEnabled = false
        binding.confirmationLayout.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationLayout.confirmButton.setOnClickListener {
            val newUsername = binding.usernameEditText.text.toEnglishDigits()
            val passwordValue = binding.passwordEditText.text.toString()
            // The rename is rejected before the request when the new name matches the old one, or
            // when either field is blank.
            if (newUsername == oldUsername) {
                showMessage(R.string.entered_username_is_identical)
            } else if (newUsername.isBlank()) {
                showMessage(R.string.please_enter_username)
            } else if (passwordValue.isBlank()) {
                showMessage(R.string.please_enter_password)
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
                        showMessage(R.string.change_username_success)
                        // The local entry is renamed only after the server reports success. On any
                        // other result only the captcha is reloaded.
                        UserRepository.renameUser(oldUsername, newUsername)
                        dialog.dismiss()
                        refreshUserList()
                    },
                    {
                        loadCaptcha(captchaBinding) { captchaId = it }
                    }
                )
            }
        }
    }

    fun showChangePasswordDialog(userKey: String) {
        val binding: EditPasswordBinding = EditPasswordBinding.inflate(layoutInflater)
        val dialog = DialogHelper.createDialog(this, binding.root)
        dialog.setWindowGravity(Gravity.BOTTOM or Gravity.RIGHT)
        setupPasswordForm(binding, dialog, userKey)
    }

    fun setupPasswordForm(binding: EditPasswordBinding, dialog: Dialog, userKey: String) {
        var captchaId = ""
        InputHelper.bindPasswordToggle(binding.passwordVisibility, binding.newPasswordEditText)
        val captchaBinding: CaptchaBinding = binding.captchaView
        captchaBinding.root.hide()
        ViewUtils.onTextChanged(captchaBinding.captchaEditText) {
            binding.confirmationLayout.confirmButton.isEnabled =
                captchaBinding.captchaEditText.text.toString().isNotEmpty()
        }
        captchaBinding.refreshButton.setOnClickListener {
            loadCaptcha(captchaBinding) { captchaId = it }
        }
        // The captcha view was hidden just above, so confirm starts enabled. It only waits for
        // captcha text after a refresh shows a captcha.
        binding.confirmationLayout.confirmButton.isEnabled = !binding.captchaView.root.isVisible
        binding.confirmationLayout.cancelButton.setOnClickListener { dialog.dismiss() }
        binding.confirmationLayout.confirmButton.setOnClickListener {
            val passwordValue = binding.newPasswordEditText.text.toEnglishDigits()
            // An empty captchaId means no captcha has been loaded yet, so the request goes without
            // one.
            val inputCaptcha = if (captchaId.isNotEmpty())
                InputCaptcha(captchaId, binding.captchaView.captchaEditText.text.toString()) else null
            changePassword(userKey, passwordValue, inputCaptcha, {
                // A captcha is reloaded when asked for, or after a captcha was used, so the next
                // try always has a fresh one.
                if (it || inputCaptcha != null) loadCaptcha(binding.captchaView) { id -> captchaId = id }
            }, {
                showMessage(R.string.change_password_success)
                dialog.dismiss()
            })
        }
    }

    fun showCaptcha(captchaBinding: CaptchaBinding, captcha: Captcha?) {
        if (captcha != null) {
            captchaBinding.root.show()
            // The captcha text is a Base64-encoded image, decoded to bytes and then to a bitmap.
            val bytes = Base64.decode(captcha.captcha, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            captchaBinding.captchaImageView.setImageBitmap(bitmap)
        } else captchaBinding.root.hide()
    }

    fun fetchCaptcha(shouldFetch: Boolean, onResult: (Captcha?) -> Unit) {
        if (shouldFetch) {
            CaptchaRepository()
                .getCaptcha()
                .handleErrors()
                .showProgress()
                .launchIn(lifecycleScope, this)
                .onResponse {
                    // On success the callback may get a null captcha. Any other result is treated
                    // as an Error and shown, and the callback is not called.
                    if (it is CaptchaResult.Success) onResult(it.captcha)
                    else showMessage((it as CaptchaResult.Error).message)
                }

        } else onResult(null)
    }

    fun loadCaptcha(captchaBinding: CaptchaBinding, onCaptchaId: (String) -> Unit) {
        fetchCaptcha(true) { captcha: Captcha? ->
            captchaBinding.root.show()
            // The id is passed on only when a captcha with an id arrives, so callers keep their
            // previous id otherwise.
            captcha?.captchaId?.let { onCaptchaId(it) }
            captchaBinding.captchaEditText.setText("")
            showCaptcha(captchaBinding, captcha)
        }
    }

    fun changePassword(key: String, password: String, captcha: InputCaptcha?, getCaptcha: (Boolean) -> Unit, onResult: () -> Unit) {
        // A blank password never reaches the server, and neither callback is called.
        if (password.isBlank()) {
            showMessage(R.string.please_enter_password)
        } else {
            val encrypted = BaseLoginFragment.encryptWithPublicKey(password)
            val passwordHash = HashUtil.hash(password)
            DialogHelper.showLoading(this)
            // A password change is checked through a login with the new credentials. The session
            // is refreshed only for the signed-in user.
            BaseLoginFragment.performLogin(this, key, encrypted, passwordHash, captcha, false, {
                if (UserRepository.getSessionUsername() == key) {
                    UserRepository.setSession(it, key)
                }
                onResult()
            }, {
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
         * Both views use the username's hash code as the stable item id, so two names with equal
         * hash codes would share an id in the drag list.
         */
        override fun getUniqueItemId(itemPosition: Int): Long = mItemList[itemPosition].hashCode().toLong()

        fun getItemAt(position: Int): String = itemList[position]

        inner class OrderItemHolder(itemView: View) :
            DragItemAdapter.ViewHolder(itemView, R.id.layout, true)
    }
}
