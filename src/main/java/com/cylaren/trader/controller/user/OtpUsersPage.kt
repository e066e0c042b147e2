/*
 * Shows six-digit time-based one-time codes for stored users, adds a user once a scanned QR
 * payload passes server verification, and deletes users after confirmation. A launch intent or
 * scan result passes through handleScannedIntent, verifyQrCode, addUser and appendUser. From API
 * 23 on, the repository in TradingSettings gets an encrypted copy of the secret, while the
 * in-memory users list keeps the unencrypted user. refreshUserList rebuilds the list from users,
 * computing each code through getCode and decodeBase32. While the activity is resumed, a
 * one-second timer drives the countdown and the refreshes, and onPause stops it.
 */
package com.cylaren.trader.controller.user

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.BankAccountItem
import app.data.repository.ErrorLogger
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.decryptSecretKey
import com.cylaren.trader.controller.helper.extension.encryptWithAuthorization
import com.cylaren.trader.controller.helper.extension.encryptWithKey
import com.cylaren.trader.controller.helper.extension.fromJson
import com.cylaren.trader.controller.helper.extension.fromJsonList
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import dev.turingcomplete.kotlinonetimepassword.HmacAlgorithm
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordConfig
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator
import user.SecretCodeRepository
import app.settings.TradingSettings
import app.media.ActivityProvider
import app.media.BiometricHelper
import app.media.DialogHelper
import java.security.SecureRandom
import java.util.Calendar
import java.util.Timer
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKey
import kotlin.concurrent.fixedRateTimer
import kotlinx.android.synthetic.main.activity_otp_users.*
import kotlinx.android.synthetic.main.layout_otp_user_item.view.*
import activity.BaseActivity
import com.cylaren.trader.controller.user.fragments.BaseLoginFragment
import app.settings2.SessionState
import app.dto.VerifySecretCodeQuery
import app.order3.OtpUser
import app.order3.QrCodeContent

class OtpUsersPage : BaseActivity() {

    companion object {
    }

    /**
     * The list the recycler is built from. It is filled by loadUsers and by addUser, and
     * removeUser takes entries out; ids here match those of the persisted entries.
     */
    private var users: MutableList<OtpUser> = ArrayList()
    /**
     * Set only between onResume and onPause, so no timer ticks while the page is in the
     * background.
     */
    private var refreshTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_users)
        // Only on first creation, so recreating the activity does not verify the same scanned
        // payload a second time.
        if (savedInstanceState == null) handleScannedIntent(intent)
        loadUsers()
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        startRefreshTimer()
        refreshUserList()
    }

    override fun onPause() {
        refreshTimer?.cancel()
        refreshTimer?.purge()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Each user is stored as its own JSON string under "users", to be rebuilt in
        // onRestoreInstanceState.
        outState.putStringArrayList("users", users.map { Gson().toJsonTree(it).toString() } as ArrayList<String>)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        if (savedInstanceState != null) {
            // A missing "users" entry leaves an empty list.
            users = savedInstanceState.getStringArrayList("users")?.fromJsonList(OtpUser::class.java)?.toMutableList() ?: arrayListOf()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 is the request code that setupScanButton uses to launch the scanner.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            handleScannedIntent(data)
        }
    }

    private fun handleScannedIntent(intent: Intent): Boolean {
        return try {
            // A missing extra or bad JSON throws here; the catch turns it into false, and no user
            // is added.
            val qrCodeContent = intent.extras!!.getString("data")!!.fromJson(QrCodeContent::class.java, FieldNamingPolicy.UPPER_CAMEL_CASE)
            verifyQrCode(qrCodeContent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Every read and write of OTP users and of the encrypted key goes through this one object.
     */
    private fun getRepository(): TradingSettings {
        return TradingSettings
    }

    private fun randomDigit(): String {
        // nextInt(5) gives 0 to 4, so the result is a single digit from 2 to 6.
        return (2 + SecureRandom().nextInt(5)).toString()
    }

    private fun refreshAll() {
        refreshUserList()
        setupScanButton()
    }

    private fun loadUsers() {
        val cipherInfo = SessionState.cipher
        // With no session cipher while a fingerprint is available, loading is skipped and users
        // keeps its current contents.
        if (cipherInfo == null && BiometricHelper.isFingerprintAvailable(this))
            return

        // A null result from decryption also leaves users unchanged.
        val secretKey = decryptSecretKey(cipherInfo, getRepository().getOtpEncryptedKey()) ?: return
        val users = getRepository().getOtpUsers().map {
            OtpUser().apply {
                id = it.id
                customerTitle = it.customerTitle
                // Below API 23 the stored secret is kept as it is; from API 23 on it is run
                // through encryptWithKey with the decrypted key.
                this.secretKey = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) it.secretKey else it.secretKey.encryptWithKey(secretKey)
            }
        }
        this.users = users.toMutableList()
    }

    private fun getCode(user: OtpUser): String {
        return if (user.secretKey.isNotEmpty()) {
            // Each decoded value is cut to its low 8 bits by toByte, which drops the extra high
            // bits that decodeBase32 leaves in its values.
            val secret = decodeBase32(user.secretKey).map { it.toByte() }.toByteArray()
            // The 60-second step, 6 digits and HMAC-SHA1 must match the other side for the codes
            // to agree. An empty secret yields an empty string in place of a code.
            TimeBasedOneTimePasswordGenerator(secret, TimeBasedOneTimePasswordConfig(60, TimeUnit.SECONDS, 6, HmacAlgorithm.SHA1)).generate()
        } else ""
    }

    private fun verifyQrCode(qrCodeContent: QrCodeContent) {
        // 32 hex characters are taken from a UUID. Each of 0, 1, 8 and 9 is replaced (all copies
        // of it by one digit from 2 to 6), and the result is cut to 15 characters. This leaves
        // only 2 to 7 and a to f, all of which decodeBase32Char accepts, so the code can be
        // appended to a base32 secret.
        val randomCode = UUID.randomUUID().toString()
                .replace("-", "")
                .replace("0", randomDigit())
                .replace("1", randomDigit())
                .replace("8", randomDigit())
                .replace("9", randomDigit())
                .substring(0, 15)
        val numericCode = randomCode

        // The same generated code is sent to the server and appended to the QR secret. Only a
        // successful verification adds the user; failures go to ErrorLogger.
        SecretCodeRepository().verifySecretCode(VerifySecretCodeQuery(qrCodeContent.requestCode, numericCode))
                .runOn(lifecycleScope, this).addHandler(ErrorLogger("otpUsersPage")).onSuccess {
            addUser(OtpUser().apply {
                secretKey = qrCodeContent.secretKey + numericCode
                this.customerTitle = qrCodeContent.customerTitle
            })
        }
    }

    private fun addUser(user: OtpUser) {
        // The callback gets the key that is used to encrypt the secret before it is persisted.
        withSecretKey { secretKey ->
            val otpUser = OtpUser()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                user.secretKey.encryptWithAuthorization(
                    secretKey,
                    { secretData, encryptedSecretKey ->
                        otpUser.secretKey = secretData
                        otpUser.customerTitle = user.customerTitle
                        // The id is the hash of the stored secret and is copied to the in-memory
                        // user, so removeUser matches both lists by the same id.
                        otpUser.id = secretData.hashCode()
                        user.id = otpUser.id;
                        appendUser(otpUser)

                        // Only the first added user saves the encrypted key; later reads in
                        // withSecretKey and loadUsers depend on it.
                        if (getRepository().getOtpEncryptedKey().isEmpty())
                            getRepository().setOtpEncryptedKey(encryptedSecretKey);
                    },
                    {
                        // The error message is posted to the main thread because this callback may
                        // run elsewhere.
                        runOnUiThread { showMessageRes(R.string.error_occurred) }
                    })
            } else {
                otpUser.secretKey = user.secretKey
                otpUser.customerTitle = user.customerTitle
                otpUser.id = otpUser.secretKey.hashCode()
                user.id = otpUser.id;
                appendUser(otpUser)
            }
            // The in-memory list gets the unencrypted user, the same instance whose id is set
            // above.
            users.add(user)
            // UI work is posted to the main thread because this block may run inside key or
            // encryption callbacks.
            runOnUiThread {
                refreshUserList()
                showMessageRes(R.string.add_user_success)
            }
        }
    }

    private fun appendUser(user: OtpUser) {
        // Reads the stored list, appends, and writes the whole list back.
        val users = getRepository().getOtpUsers() as MutableList<OtpUser>
        users.add(user)
        getRepository().saveOtpUsers(users)
    }

    /**
     * There are three sources for the key: the default key when none is stored yet, a
     * fingerprint-unlocked cipher when a fingerprint is available, and decryption with no cipher
     * otherwise.
     */
    private fun withSecretKey(onSuccess: (SecretKey) -> Unit) {
        if (getRepository().getOtpEncryptedKey().isEmpty())
            onSuccess(BankAccountItem.defaultKey())
        else if (BiometricHelper.isFingerprintAvailable(this)) {
            BaseLoginFragment.showFingerprintDialog(this, {
                onSuccess(decryptSecretKey(it, getRepository().getOtpEncryptedKey())!!)
            }, {
                showMessageRes(R.string.error_occurred)
            })
        } else
            onSuccess(decryptSecretKey(null, getRepository().getOtpEncryptedKey())!!)
    }

    private fun setupScanButton() {
        scanButton.setOnClickListener {
            // The result comes back through onActivityResult with request code 101.
            startActivityForResultWithBundleAndCode(ScannerPage::class.java, BundleBuilder()
                    .putString("from", "password"), 101)
        }
    }

    private fun refreshUserList() {
        // Codes are computed at the moment of each refresh, and each call replaces the layout
        // manager and adapter.
        timerGroup.setVisibilityState(!users.isEmpty())
        val items = users.map {
            UserItem(it.id, it.customerTitle, getCode(it))
        }
        usersRecycler.layoutManager = LinearLayoutManager(this)
        usersRecycler.adapter = UserListAdapter(items)
    }

    /**
     * Holds a fixed snapshot of the items; changes appear only when a new adapter is built.
     */
    inner class UserListAdapter(private val items: List<UserItem>) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            return UserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_otp_user_item, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(value: UserItem) = with(itemView) {
                nameTextView.text = value.name
                passwordTextView.text = value.password
                // Deletion is keyed by the item's id, not by its position.
                moreButton.setOnClickListener {
                    showDeleteDialog(value.userId)
                }
            }
        }
    }

    private fun showDeleteDialog(userId: Int) {
        DialogHelper.showConfirmDialogRes(
                ActivityProvider.activity!!,
                R.string.delete_user, R.string.delete_user_confirm,
                onYes = {
                    removeUser(userId)
                }
        )
    }

    private fun removeUser(userId: Int) {
        // Every entry with this id is removed from both memory and storage, so two secrets whose
        // hash codes collide would both go.
        users.removeAll { it.id == userId }

        getRepository().saveOtpUsers(getRepository().getOtpUsers().filter { it.id != userId })

        runOnUiThread {
            refreshUserList()
            showMessage(getString(R.string.user_removed))
        }
    }

    // Updates the countdown every second and regenerates the codes at the start of each minute.
    private fun startRefreshTimer() {
        // Cancelling first keeps repeated onResume calls from leaving two timers running.
        refreshTimer?.cancel()

        refreshTimer = fixedRateTimer(initialDelay = 0, period = 1.secondsToMillis()) {
            // fixedRateTimer runs on a background thread, so the view updates are posted to the
            // main thread.
            this@OtpUsersPage.runOnUiThread {
                val seconds = Calendar.getInstance().get(Calendar.SECOND)
                // Progress is 1.6 per second. For example, at second 10 it is set to 16, the text
                // reads 50, and the animator then moves it to 17.6 over the next 1000 ms.
                timerProgressView.setPercent(1.6f * seconds)
                remainingTimeTextView.text = getString(R.string.password_generate_remaining_time, 60 - seconds)

                val animator = ObjectAnimator.ofFloat(
                        timerProgressView,
                        "percent",
                        1.6f * (seconds + 1)
                )
                animator.duration = 1000
                animator.interpolator = LinearInterpolator()
                animator.start()

                // With a 60-second step counted from the Unix epoch, each step begins at second 0
                // of a clock minute, so the refresh at second 1 picks up the new code. If that
                // tick is missed, the refresh waits until the next minute.
                if (seconds == 1) refreshUserList()
            }
        }
    }

    // Decodes a base32 string into byte values; an invalid character yields an empty list.
    private fun decodeBase32(s: String): List<UInt> {
        // depth is the number of bits still free in the byte being built, and cursor holds that
        // byte's bits so far.
        var index = 0
        var depth: UInt = 8u
        var cursor: UInt = 0u
        var bytes: MutableList<UInt> = mutableListOf()

        // Five bits per character, so 8 characters give 5 bytes.
        val resultSize = s.length * 5 / 8
        s.forEach { c ->
            val value = decodeBase32Char(c) ?: return emptyList()

            // For example, with "ME", M is 12, so depth becomes 3 and cursor becomes 96. E is 4,
            // so the step below emits 96 or (4 shr 2) = 97 and sets depth to 6.
            if (depth > 5u) {
                depth -= 5u
                cursor = cursor or (value shl depth.toInt())
            } else {
                bytes.add(cursor or (value shr (5u - depth).toInt()))
                index++
                depth += 3u
                cursor = value shl depth.toInt()
            }
        }
        if (index != resultSize) {
            bytes[index] = cursor
        }
        return bytes
    }

    private fun decodeBase32Char(c: Char): UInt? {
        val codePoint = c.toCodePoint()
        return when {
            // Matches A to Z (0 to 25), 2 to 7 (26 to 31) and a to z (0 to 25). For example, '7'
            // is 55 and maps to 31.
            codePoint < '['.toInt().toUInt() && codePoint > '@'.toInt().toUInt() -> codePoint - 65u
            codePoint < '8'.toInt().toUInt() && codePoint > '1'.toInt().toUInt() -> codePoint - 24u
            codePoint < '{'.toInt().toUInt() && codePoint > '`'.toInt().toUInt() -> codePoint - 97u
            else -> null
        }
    }

    private fun Char.toCodePoint() = this.toString().codePointAt(0).toUInt()

    class UserItem(val userId: Int, val name: String, val password: String) {
        // Two items are equal only when the id, the name and the code all match.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserItem) return false

            if (userId != other.userId) return false
            if (name != other.name) return false
            if (password != other.password) return false

            return true
        }

        override fun hashCode(): Int {
            var result = userId
            result = 31 * result + name.hashCode()
            result = 31 * result + password.hashCode()
            return result
        }

        override fun toString(): String {
            return "UserItem(id=$userId, name=$name, password=$password)"
        }
    }
}
