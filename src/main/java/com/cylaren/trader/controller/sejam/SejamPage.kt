/*
 * Runs a screen that either sends the user to an external registration page or requests and
 * verifies a one-time code. The mode comes from the "data" boolean extra, which is read in
 * onCreate before any views are wired. A successful code request stores the returned request id,
 * reveals the code input and starts a three-minute resend countdown. Confirming sends that id with
 * the typed code and closes the screen on success. Both exit buttons set the login flag before
 * finishing.
 */
package com.cylaren.trader.controller.sejam

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.data.fund.FundResult
import app.data.repository.CustomerRepository
import app.dto.SejamOtpQuery
import app.media.ActivityProvider
import app.media.Browser
import app.ui.binding.ActivitySejamBinding
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.hideKeyboard
import com.cylaren.trader.controller.helper.extension.minutesPart
import com.cylaren.trader.controller.helper.extension.secondsPart
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import util.ViewUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import user.UserRepository

class SejamPage : BaseActivity() {
    private lateinit var binding: ActivitySejamBinding

    /**
     * Defaults to true, but readExtras always overwrites it, and a missing "data" key reads as
     * false.
     */
    private var isRegisterMode: Boolean = true
    /**
     * Filled only by a successful code request; until then, confirming sends an empty id.
     */
    private var requestId: String = ""

    /**
     * Also the click handler of the reminder text, so that route sets the login flag too.
     */
    fun onBackClick(view: View) {
        UserRepository.isLoggedIn = true
        finish()
    }

    fun onDoneClick(view: View) {
        UserRepository.isLoggedIn = true
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySejamBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run after setContentView because it ends in setupViews, which touches the binding.
        readExtras()
    }

    override fun onPause() {
        super.onPause()
        binding.root.hideKeyboard()
    }

    /**
     * Left empty so the system back action does nothing; the screen closes only through the back,
     * cancel, reminder or successful-confirm paths.
     */
    override fun onBackPressed() {
    }

    private fun readExtras() {
        try {
            // With no extras the !! throws, and the catch below closes the screen instead of
            // showing it unconfigured.
            val intent = intent.extras!!
            isRegisterMode = intent.getBoolean("data")
            setupViews()
        } catch (e: Exception) {
            finish()
        }
    }

    private fun setupViews() {
        val baseData = CustomerRepository.getBaseData()
        // Null base data counts as lacking the feature, so the reminder is shown in that case.
        val canSj02 = baseData?.hasSj02Feature() ?: false
        binding.remindTextView.setVisibilityState(!canSj02)
        binding.remindTextView.setOnClickListener(::onBackClick)

        binding.actionBarTitleTextView.text = getString(if (isRegisterMode) R.string.register_sejam else R.string.get_sejam_info)
        binding.sejamStatusInfoTextView.text = getString(if (isRegisterMode) R.string.sejam_register_info else R.string.receive_sejam_info)
        binding.actionTextView.text = getString(if (isRegisterMode) R.string.sejam_identity else R.string.get_otp_code)
        // In register mode this opens the browser; otherwise it requests a code, the same as the
        // resend button.
        binding.actionTextView.setOnClickListener(::onIdentityClick)

        binding.resendCodeTextView.setOnClickListener(::onRequestOtpClick)
        binding.confirmTextView.setOnClickListener(::onConfirmClick)
        binding.otpCodeEditText.setOnEditorActionListener(::onOtpEditorAction)
        ViewUtils.onTextChanged(binding.otpCodeEditText) { _: String -> updateConfirmEnabled() }
        binding.cancelTextView.setOnClickListener(::onDoneClick)
    }

    private fun onIdentityClick(view: View) {
        if (isRegisterMode) {
            Browser.openUrl(this, "https://broker.example")
        } else {
            requestOtp()
        }
    }

    private fun onRequestOtpClick(view: View) {
        requestOtp()
    }

    private fun requestOtp() {
        UserRepository().sendSejamOtp()
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                // Error and other results change nothing here; only Success moves the screen into
                // the code-entry state.
                when (it) {
                    is FundResult.Success -> {
                        // The countdown starts before the views switch, so resend is already
                        // disabled when the input appears.
                        startTimer()
                        requestId = it.data
                        binding.otpButtons.show()
                        binding.sejamOtpInputLayout.show()
                        binding.sejamStatusInfoTextView.hide()
                        binding.sejamStatusButtons.hide()
                    }
                    is FundResult.Error -> {}
                    else -> {}
                }
            }
    }

    /**
     * Maps the keyboard's Done action to a confirm click and reports it as handled; other actions
     * return false so default handling continues.
     */
    private fun onOtpEditorAction(sender: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            binding.confirmTextView.performClick()
            handled = true
        }
        return handled
    }

    private fun onConfirmClick(view: View) {
        // Sends whatever requestId currently holds with the typed code, and the code is not
        // checked here beyond the non-empty gate in updateConfirmEnabled.
        val query = SejamOtpQuery(requestId, binding.otpCodeEditText.text.toString())
        submitCode(query)
    }

    private fun submitCode(query: SejamOtpQuery) {
        UserRepository().verifySejamOtp(query)
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                when (it) {
                    is FundResult.Success -> {
                        // The success payload is shown as a message before the screen closes.
                        showMessage(it.data)
                        finish()
                    }
                    is FundResult.Error -> {
                        showMessage(it.message)
                    }
                    else -> {}
                }
            }
    }

    private fun updateConfirmEnabled() {
        // Runs on every text change, so confirm is enabled exactly while the field holds at least
        // one character.
        binding.confirmTextView.isEnabled = binding.otpCodeEditText.text.toString().isNotEmpty()
    }

    private fun startTimer() {
        lifecycleScope.launch {
            // The deadline is 180000 ms, three minutes, from now.
            val toDate = System.currentTimeMillis() + 180000
            while (toDate > System.currentTimeMillis()) {
                // The remaining time is recomputed from the clock on each tick, so slow ticks do
                // not drift the shown time; about 55 s in, 125000 ms remain.
                val milliseconds = toDate - System.currentTimeMillis()
                binding.resendCodeTextView.isEnabled = false
                binding.resendCodeTextView.setTextColor(ActivityProvider.getColor2(R.color.black))
                binding.resendCodeTextView.text = getString(
                    R.string.remaining_time,
                    "${minutesPart(milliseconds)}:${secondsPart(milliseconds)}"
                )
                // The loop ends once the deadline passes, at most about one second late.
                delay(1000)
            }

            // After the deadline, resend is re-enabled with its normal color and label.
            binding.resendCodeTextView.isEnabled = true
            binding.resendCodeTextView.setTextColor(ActivityProvider.getColor2(R.color.naturalColor))
            binding.resendCodeTextView.text = getString(R.string.resend_code)
        }
    }
}
