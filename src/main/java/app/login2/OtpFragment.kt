/*
 * Gates entry to OtpUsersPage behind a fingerprint or a PIN check, chosen again on every refresh.
 * The fingerprint step is used when the device runs Android M or later and BiometricHelper reports
 * a fingerprint available; otherwise the four-digit PIN step is used. The PIN step compares input
 * against the value held in TradingSettings. When no value is stored, it shows an enter button
 * whose prompt loops back into the PIN step. A successful fingerprint and a matching PIN both end
 * in navigateToOtpUsers, and the fingerprint path also sets SessionState.cipher first.
 */
package app.login2

import com.cylaren.trader.controller.user.fragments.BaseLoginFragment
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.context.ViewIds
import app.media.ActivityProvider
import app.media.BiometricHelper
import app.settings.TradingSettings
import app.settings.showPinPrompt
import app.settings2.SessionState
import app.media.DialogHelper
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.makeInvisible
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.user.OtpUsersPage
import com.chaos.view.PinView

class OtpFragment : BaseLoginFragment() {
    override fun getLayoutId() = R.layout.fragment_scan_fingerprint

    /**
     * Kept so showPinStep can detach the watcher it added before attaching a new one; null until
     * the first PIN step that finds a stored value.
     */
    private var pinWatcher: TextWatcher? = null

    override fun onRefresh() {
        super.onRefresh()

        // Below M the fingerprint check is never made, so older devices always get the PIN step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (BiometricHelper.isFingerprintAvailable(
                    ActivityProvider.context!!
                )
            ) {
                showFingerprintStep()
            } else {
                showPinStep()
            }
        } else {
            showPinStep()
        }
    }

    fun showFingerprintStep() {
        requireView().findViewById<TextView>(ViewIds.descriptionTextView)
            .setText(R.string.otp_fingerprint_description)
        requireView().findViewById<View>(ViewIds.pinView).hide()
        requireView().findViewById<View>(ViewIds.pinEnterButton).hide()
        requireView().findViewById<ImageView>(ViewIds.fingerPrintButton).setOnClickListener {
            onFingerprintClick(it)
        }
    }

    fun showPinStep() {
        requireView().findViewById<TextView>(ViewIds.descriptionTextView)
            .setText(R.string.otp_pincode_description)
        requireView().findViewById<View>(ViewIds.fingerPrintButton).makeInvisible()
        // No stored PIN: show the enter button instead of the PIN field
        if (otpStore.getStoredValue().isBlank()) {
            requireView().findViewById<View>(ViewIds.pinView).hide()
            requireView().findViewById<View>(ViewIds.pinEnterButton).show()
            requireView().findViewById<TextView>(ViewIds.pinEnterButton).setOnClickListener {
                onPinEnterClick(it)
            }
        } else {
            requireView().findViewById<View>(ViewIds.pinEnterButton).hide()
            requireView().findViewById<View>(ViewIds.pinView).show()
            // Each call to showPinStep replaces the earlier watcher, so a retry leaves a single
            // watcher on the field.
            val pinView = requireView().findViewById<PinView>(ViewIds.pinView)
            pinWatcher?.let { pinView.removeTextChangedListener(it) }
            val watcher = object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Check the PIN once all four digits are entered
                        if (requireView().findViewById<PinView>(ViewIds.pinView).text?.length == 4) {
                            // Compared as plain strings, so the stored value must equal exactly
                            // the characters typed.
                            if (requireView().findViewById<PinView>(ViewIds.pinView).text.toString() == otpStore.getStoredValue()) {
                                navigateToOtpUsers()
                            } else {
                                showToastResource(R.string.enter_pin_error)
                            }
                        }
                    }
                }
            pinWatcher = watcher
            pinView.addTextChangedListener(watcher)
        }
    }

    private fun onFingerprintClick(it: View) {
        // The success callback sets SessionState.cipher before opening OtpUsersPage; the failure
        // callback only shows an error toast and leaves the fingerprint step on screen.
        BaseLoginFragment.showFingerprintDialog(activity!!, {
            SessionState.cipher = it
            navigateToOtpUsers()
        }, {
            showToastResource(R.string.error_occurred)
        })
    }

    private fun onPinEnterClick(view: View) {
        // After the prompt's callback runs, the PIN step is rebuilt. If a value has been stored by
        // then, the PIN field replaces the enter button.
        DialogHelper.showPinPrompt(requireActivity()) {
            onPinRetry(this)
        }
    }

    private fun onPinRetry(otpFragment: OtpFragment) {
        otpFragment.showPinStep()
    }

    /**
     * Returns the TradingSettings object itself, the one source of the stored PIN that both
     * showPinStep and the watcher read.
     */
    val otpStore: TradingSettings
        get() {
            return TradingSettings
        }

    fun navigateToOtpUsers() {
        startActivity2(OtpUsersPage::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
