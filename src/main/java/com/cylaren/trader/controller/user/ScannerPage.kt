/*
 * Opens a QR-only scanner on the portrait capture screen at creation and handles the scan when it
 * returns. A scanned value is returned as this page's result when the caller sent a from extra of
 * password, otherwise forwarded to the OTP users page; this page always closes.
 */
package com.cylaren.trader.controller.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.google.zxing.integration.android.IntentIntegrator

class ScannerPage : BaseActivity() {
    // Set when the page was opened from the password screen; the scanned data is then returned as the result
    var passwordMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_empty)

        // Runs before the scan starts so passwordMode is set before onActivityResult reads it.
        readFromExtra()

        val integrator: IntentIntegrator = IntentIntegrator(this).setCaptureActivity(PortraitCapturePage::class.java).setDesiredBarcodeFormats("QR_CODE").setOrientationLocked(false)
        integrator.initiateScan()

    }

    /**
     * Missing extras or a missing from key throw at the !!, so this returns false and passwordMode
     * stays false.
     */
    fun readFromExtra(): Boolean {
        try {
            val bun = this.intent.extras
            passwordMode = bun!!.getString("from")!! == "password"
            return true
        } catch (ex: java.lang.Exception) {
            return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        val res = IntentIntegrator.parseActivityResult(requestCode, resultCode, result)
        // Null contents means no scan result, so the page finishes without setting one.
        if (res.contents != null) {
            val intent = Intent()
            intent.putExtra("data", res.contents)
            if (passwordMode) {
                this.setResult(Activity.RESULT_OK, intent)
            } else {
                startActivity(this@ScannerPage.createIntent(OtpUsersPage::class.java, intent.extras!!))
            }
        }
        this@ScannerPage.finish()
    }
}
