/*
 * Runs an unlock step that ends on the OTP users page. Each refresh picks one of two modes. On API
 * 23 or later, when FingerprintHelper reports the device can authenticate, the fingerprint button
 * opens a dialog; on success it prepares CipherHelper and navigates. Otherwise the fingerprint
 * button is hidden and a PIN path is built. That path either offers an enter button that opens a
 * PIN dialog, or a four-digit PinView whose text is checked against AssetSettings.pin(). The
 * pinWatcher field carries the current text watcher between refreshes.
 */
package com.cylaren.trader.controller.user.fragments

import a0.ViewIds
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.gone
import com.cylaren.trader.controller.helper.extension.invisible
import com.cylaren.trader.controller.helper.extension.visible
import com.cylaren.trader.controller.user.OtpUsersPage
import com.chaos.view.PinView
import dl.o_2
import e2.CipherHelper
import i.ColorResolver
import i.FingerprintHelper
import m0.Formatter
import t3.AssetSettings

class ScanFingerprintFragment : BaseLoginFragment() {

    override fun getLayoutId(): Int =
        R.layout.fragment_scan_fingerprint

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRefresh() {
        super.onRefresh()

        // The version check guards the @RequiresApi(23) method, and the force-unwrapped app
        // context throws here if it is null.
        if (Build.VERSION.SDK_INT >= 23 && FingerprintHelper.canAuthenticate(ColorResolver.appContext()!!)) {
            showFingerprintPrompt()
        } else {
            showPinPrompt()
        }
    }

    @RequiresApi(23)
    private fun showFingerprintPrompt() {
        requireView()
            .findViewById<TextView>(ViewIds.descriptionTextView)
            .setText(R.string.otp_fingerprint_description)

        // In fingerprint mode the PIN input and enter button are both hidden, so the fingerprint
        // button is the only control wired by this method.
        requireView().findViewById<PinView>(ViewIds.pinView).gone()
        requireView().findViewById<TextView>(ViewIds.pinEnterButton).gone()
        requireView()
            .findViewById<ImageView>(ViewIds.fingerPrintButton)
            .setOnClickListener(::onFingerprintClick)
    }

    private fun showPinPrompt() {
        requireView()
            .findViewById<TextView>(ViewIds.descriptionTextView)
            .setText(R.string.otp_pincode_description)

        requireView().findViewById<ImageView>(ViewIds.fingerPrintButton).invisible()

        // When o_2.s returns true for the pin, the PinView is hidden and the enter button is shown
        // instead, and no text watcher is added.
        if (o_2.s(assetSettings().pin())) {
            requireView().findViewById<PinView>(ViewIds.pinView).gone()
            requireView().findViewById<TextView>(ViewIds.pinEnterButton).visible()

            requireView()
                .findViewById<TextView>(ViewIds.pinEnterButton)
                .setOnClickListener(::onPinEnterClick)
        } else {
            requireView().findViewById<TextView>(ViewIds.pinEnterButton).gone()
            requireView().findViewById<PinView>(ViewIds.pinView).visible()

            // Each run replaces the earlier watcher, so repeated refreshes leave a single
            // watcher on the view.
            val pinView = requireView().findViewById<PinView>(ViewIds.pinView)
            // The same PinView is reused across refreshes, so without this removal each refresh
            // would stack another watcher and fire the check several times.
            pinWatcher?.let { pinView.removeTextChangedListener(it) }
            pinWatcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        val pinView = requireView().findViewById<PinView>(ViewIds.pinView)
                        // Compare once all four digits are entered
                        if (pinView.text?.length == 4) {
                            // A wrong entry only shows a toast and leaves the four digits in
                            // place, so no new comparison runs until the text changes again.
                            if (pinView.text.toString() == assetSettings().pin()) {
                                navigateToOtpUsers()
                            } else {
                                showToastResource(R.string.enter_pin_error)
                            }
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                }
            pinView.addTextChangedListener(pinWatcher)
        }
    }

    /**
     * This is the last watcher added to the PinView, and it stays set after the enter-button
     * branch is taken.
     */
    private var pinWatcher: TextWatcher? = null

    fun assetSettings(): AssetSettings {
        return AssetSettings
    }

    fun navigateToOtpUsers() {
        startActivity(OtpUsersPage::class.java)
    }

    fun onFingerprintClick(view: View) {
        // hostActivity() is force-unwrapped. The first callback passes its argument to
        // CipherHelper.prepare before navigating, and the second shows the generic error toast.
        showFingerprintDialog(hostActivity()!!, {
            CipherHelper.prepare(it)
            navigateToOtpUsers()
        }, {
            showToastResource(R.string.error_occurred)
        })
    }

    fun onPinEnterClick(view: View) {
        // When the dialog's callback runs, the PIN prompt is rebuilt, so the o_2.s check is
        // evaluated again against the current pin.
        Formatter.showPinDialog(requireActivity()) {
            retryPinPrompt()
        }
    }

    fun retryPinPrompt() {
        showPinPrompt()
    }

}
