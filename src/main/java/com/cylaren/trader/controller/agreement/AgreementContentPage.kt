/*
 * Shows one agreement as HTML and lets the user accept or reject it. The launching intent carries
 * either the whole agreement (id, content, name) or only a code. With a code, the agreement is
 * fetched first and the same fields are filled from the first result. The accept button stays
 * disabled until the switch is turned on, and a submission that reports success returns RESULT_OK
 * and closes the page.
 */
package com.cylaren.trader.controller.agreement

import agreement.AgreementRepository
import agreement.AgreementStateRepository
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import androidx.core.text.parseAsHtml
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.setBackgroundTint
import kotlinx.android.synthetic.main.activity_agreement_content.*
import app.dto.AgreementSignFormQuery

class AgreementContentPage : BaseActivity() {
    private var agreementCode: String? = null
    private lateinit var agreementId: String
    private lateinit var agreementContent: String
    private lateinit var agreementTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content)

        // setupScreen needs readIntentExtras to have set either agreementCode or all three
        // lateinit fields, so any failure to read the extras closes the page before anything is
        // shown.
        if (!readIntentExtras()) {
            finish()
            return
        }

        setupScreen()
    }

    // The agreement comes either as a code to fetch it by, or as id, content and name.
    private fun readIntentExtras(): Boolean {
        return if (intent.hasExtra("code")) {
            // The two-argument getString returns "" when the value is missing or null, so a null
            // code and an empty code both take the false branch and close the page.
            agreementCode = intent.extras?.getString("code", "")
            if (agreementCode.isNullOrEmpty()) {
                false
            } else {
                true
            }
        } else {
            try {
                // A null extras bundle or any missing value makes !! throw a NullPointerException.
                // The catch turns that into false, so onCreate finishes the page instead of
                // crashing.
                agreementId = intent.extras!!.getString("id")!!
                agreementContent = intent.extras!!.getString("content")!!
                agreementTitle = intent.extras!!.getString("name")!!
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    private fun setupScreen() {
        setActionBarTitleRes(R.string.agreement)
        // agreementCode is non-null here only when the code branch succeeded. Otherwise the
        // lateinit fields were already filled from the intent and can be shown at once.
        if (agreementCode != null) {
            loadAgreementByCode()
        } else {
            showAgreementContent()
        }
    }

    private fun loadAgreementByCode() {
        AgreementRepository()
                .get(agreementCode!!)
                .runOn(lifecycleScope, this).onSuccess {
                    // Only the first returned agreement is used. An empty list closes the page
                    // here, not in onError.
                    val agreement = it.data.firstOrNull() ?: run {
                        finish()
                        return@onSuccess
                    }
                    // These fields are filled before showAgreementContent, which reads
                    // agreementContent and, through the button listeners, agreementId and
                    // agreementTitle.
                    agreementId = agreement.id.toString()
                    agreementContent = agreement.body
                    agreementTitle = agreement.title
                    showAgreementContent()
                }
                .onResult {
                    finish()
                }
    }

    private fun showAgreementContent() {
        // The body is parsed as HTML, so any markup in it is rendered rather than shown as literal
        // text.
        contentTextView.text = agreementContent.parseAsHtml()
        setupButtons()
    }

    private fun setupButtons() {
        // This ARGB string is black with alpha 0x44, which gives a translucent grey tint for the
        // disabled state.
        val disabledButtonColor = Color.parseColor("#44000000")

        // Accept starts disabled, and only the switch listener enables it. Unchecking the switch
        // restores both the disabled state and the grey tint. Reject is never disabled.
        acceptButton.isEnabled = false
        acceptButton.setBackgroundTint(disabledButtonColor)
        agreementSwitch.setOnCheckedChangeListener { _, isChecked ->
            acceptButton.isEnabled = isChecked
            val acceptButtonColor = if (isChecked) {
                this@AgreementContentPage.getColorCompat(R.color.positiveColor)
            } else {
                disabledButtonColor
            }
            acceptButton.setBackgroundTint(acceptButtonColor)
        }
        // Both buttons send the same agreementId. Only the boolean decision differs: true for
        // accept and false for reject.
        acceptButton.setOnClickListener { submitDecision(AgreementSignFormQuery(agreementId, true)) }
        rejectButton.setOnClickListener { submitDecision(AgreementSignFormQuery(agreementId, false)) }

    }

    private fun submitDecision(query: AgreementSignFormQuery) {
        AgreementStateRepository()
                .sign(query, agreementTitle)
                .enableLoading()
                .runOn(lifecycleScope, this)
                .onSuccess {
                    // A false result keeps the page open with an error message so the user can
                    // decide again; only true closes it.
                    if (it) {
                        finishWithSuccess()
                    } else {
                        showMessageRes(R.string.error)
                    }
                }
    }

    /**
     * Both accept and reject end here, so RESULT_OK tells the caller that a decision was recorded
     * but not which one.
     */
    private fun finishWithSuccess() {
        showMessageRes(R.string.thank_you)
        setResult(Activity.RESULT_OK)
        finish()
    }
}
