/*
 * Shows a screen listing which device integrity checks failed and lets the user close or continue,
 * returning the choice to the launching activity as a result code. onCreate sets the layout, reads
 * an optional signature extra, then fills the reason text and sets up the buttons. The signature
 * field is shared by both steps, so readSignature must run before setupView.
 */
package co.belnetro.helper.ui.activity

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import activity.BaseActivity
import app.media.DeviceIntegrityChecker
import app.context.ViewIds
import com.cylaren.asatrader.R.layout as LayoutIds
import com.cylaren.asatrader.R.string as StringIds

open class AccessDeniedPage : BaseActivity() {
    /**
     * Stays null when the launching intent has no extras, in which case showReasons skips the file
     * integrity check.
     */
    var signature: String? = null

    private fun onCloseClicked(view: View?) {
        /*
         Setting the response code to RESPONSE_CODE_CLOSE so the client can react accordingly.
        */setResult(RESPONSE_CODE_CLOSE)
        finish()
    }

    private fun onContinueClicked(view: View?) {
        /*
        Setting the response code to RESPONSE_CODE_CONTINUE so the client can react accordingly.
        */setResult(RESPONSE_CODE_CONTINUE)
        finish()
    }

    open fun setupButtons() {
        if (!DeviceIntegrityChecker.isCompromised(this, signature)) {
            // show this button only if device is not "compromised"
            findViewById<AppCompatButton>(ViewIds.continueButton).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatButton>(ViewIds.closeButton).visibility = View.VISIBLE
        }
        // Both buttons get listeners whatever their visibility, and each one sets its result code
        // and finishes.
        findViewById<AppCompatButton>(ViewIds.closeButton).setOnClickListener { view: View? ->
            onCloseClicked(
                view
            )
        }
        findViewById<AppCompatButton>(ViewIds.continueButton).setOnClickListener { view: View? ->
            onContinueClicked(
                view
            )
        }
    }

    /**
     * Adds one localized line per failed check, each ending in a line break, after a leading line
     * break, all in bold. For example, a rooted emulator adds a blank line, the emulator reason
     * and the root reason. With no failed checks only the bold line break is added.
     */
    open fun showReasons() {
        val builder = StringBuilder()
        if (DeviceIntegrityChecker.hasHookingPackage(this)) {
            builder.append(getString(StringIds.reason_reverse_engineering_software))
            builder.appendLine()
        }
        if (DeviceIntegrityChecker.isEmulator()) {
            builder.append(getString(StringIds.reason_running_on_emulator))
            builder.appendLine()
        }

        signature?.let {
            if (DeviceIntegrityChecker.isSignatureMismatch(this, signature!!)) {
                builder.append(getString(StringIds.reason_file_integrity))
                builder.appendLine()
            }
        }

        if (DeviceIntegrityChecker.isSuperuserPresent()) {
            builder.append(getString(StringIds.reason_root))
            builder.appendLine()
        }
        val string = SpannableStringBuilder()
        val boldSpan = StyleSpan(Typeface.BOLD)
        // Zero here because the builder is new, so the bold span covers the leading break and
        // every reason.
        val beforeSpan = string.length
        string.appendLine()
        string.append(builder)
        string.setSpan(boldSpan, beforeSpan, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val text = SpannedString(string)
        // append keeps any text already in the view and puts the reasons after it.
        findViewById<TextView>(ViewIds.alertTextView).append(text)
    }

    fun setupView() {
        showReasons()
        setupButtons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_access_denied)
        readSignature()
        setupView()
    }

    fun readSignature() {
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            signature = extras.getString("signature")
        }
    }

    /**
     * Result codes passed to setResult so the caller can tell which button closed this screen.
     */
    companion object {
        const val RESPONSE_CODE_CLOSE = 89017
        const val RESPONSE_CODE_CONTINUE = 66341
    }
}
