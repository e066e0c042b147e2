/*
 * Holds the OTP login flow and picks its fragment from the OTP users stored in TradingSettings.
 * The scan fragment is used when none are stored, otherwise the OTP fragment.
 */
package com.cylaren.trader.controller.user

import android.os.Bundle
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.user.fragments.BaseLoginFragment
import app.login2.OtpFragment
import app.login2.ScanCodeFragment
import app.settings.TradingSettings

class OtpScanPage : BaseActivity() {

    private val otpState get() = TradingSettings

    private fun showScanFragment() {
        val fragment: BaseLoginFragment =
            if (otpState.getOtpUsers().isEmpty())
                ScanCodeFragment()
            else
                OtpFragment()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment)
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_otp_scan)

        showScanFragment()
    }

    override fun onResume() {
        super.onResume()

        // Re-running the choice on every resume lets a change in the stored OTP users switch
        // fragments when the user returns.
        showScanFragment()
    }
}
