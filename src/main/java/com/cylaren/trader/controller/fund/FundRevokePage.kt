/*
 * Lets the user revoke units of a fund. The fund id from the launching intent is loaded first, and
 * only a fund with a positive unit count gets its views set up; any other outcome shows a message
 * and closes the page. The unit count is read back from the EditText, with commas stripped, each
 * time it is needed, and the page's confirm button is enabled only while that count lies between 1
 * and the fund's units. Confirming opens a bottom dialog whose own confirm button is switched on
 * and off by an agreement checkbox and submits the revoke request. A successful submission returns
 * RESULT_OK to the caller and closes the page.
 */
package com.cylaren.trader.controller.fund

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setGravity
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.setClickableSpan
import com.cylaren.trader.controller.helper.extension.stripCommas
import app.context.ViewIds
import app.data.fund.FundRepository
import app.data.fund.FundResult
import app.data.fund.RevokeFundRepository
import util.ViewUtils
import app.media.Browser
import app.media.DialogHelper
import app.media.NumberFormatter
import app.dto.FundDetails
import app.dto.RevokeFundQuery

class FundRevokePage : BaseActivity() {
    /**
     * Assigned only from a successful load, and every view method reads it, so none of them may
     * run before initViews.
     */
    lateinit var fund: FundDetails
    /**
     * Upper bound for a valid entry, copied from fund.fundUnit; only a positive value gets this
     * far.
     */
    var licenceCount = 0L

    private fun loadFund(id: String) {
        FundRepository().getFund(id)
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { result ->
                when (result) {
                    is FundResult.Success -> {
                        // A success carrying no data returns from the callback without setting up
                        // views or closing the page.
                        fund = result.data ?: return@onSuccess
                        // A fund with zero or negative units has nothing to revoke, so the page
                        // closes instead of showing the form.
                        if (fund.fundUnit > 0) {
                            licenceCount = fund.fundUnit
                            initViews()
                        } else {
                            showMessage(getString(R.string.no_valid_licence_found))
                            finish()
                        }
                    }
                    else -> {
                        showMessage((result as FundResult.Error).message)
                        finish()
                    }
                }
            }.onResult {
                finish()
            }
    }

    private fun bindClickListeners() {
        findViewById<Button>(ViewIds.confirmButton).setOnClickListener {
            onConfirmClick()
        }
        findViewById<Button>(ViewIds.cancelButton).setOnClickListener {
            onCancelClick()
        }
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            onBackClick()
        }
    }

    private fun readIntentExtras(): Boolean {
        return try {
            // Missing extras or a missing "typeId" throws on the !!, as does anything loadFund
            // throws before returning; either way onCreate gets false and finishes.
            val id = intent.extras!!.getString("typeId")!!
            loadFund(id)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun setupUnitInput() {
        NumberFormatter.bindNumberFormatting(findViewById<EditText>(ViewIds.unitCountEditText))
        ViewUtils.onTextChanged(findViewById<EditText>(ViewIds.unitCountEditText)) {
            refreshState()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateSummary() {
        findViewById<TextView>(ViewIds.calculatedPriceTextView).text =
            "${fund.revokeNav.formatLong()} ${getString(R.string.rial)}"
        findViewById<TextView>(ViewIds.licenceCountTextView).text =
            "${licenceCount.formatLong()} ${getString(R.string.unit)}"
    }

    private fun refreshState() {
        updateSummary()
        updateConfirmButton()
    }

    /**
     * Runs once, after fund and licenceCount are set; updateConfirmButton comes last so the
     * button's state matches the initial text.
     */
    private fun initViews() {
        setTitleText()
        bindClickListeners()
        updateSummary()
        setupUnitInput()
        updateConfirmButton()
    }

    /**
     * Example: with licenceCount 50, "1,200" becomes 1200 and fails, a blank field becomes 0 and
     * fails, and "50" passes.
     */
    private fun isValidUnitCount(): Boolean {
        val count = getUnitCount()
        return count in 1..licenceCount
    }

    private fun onConfirmClick() {
        showConfirmDialog(getUnitCount())
    }

    private fun onCancelClick() {
        onBackPressed()
    }

    private fun onBackClick() {
        onBackPressed()
    }

    /**
     * The count is read from the EditText again here, not taken from the amount shown in the
     * dialog.
     */
    private fun submitRevoke() {
        RevokeFundRepository()
            .add(fund.id, RevokeFundQuery(getUnitCount()))
            .enableErrorToast()
            .enableLoading()
            .runOn(lifecycleScope, this)
            .onSuccess { result ->
                if (result is FundResult.Error) {
                    showMessage(result.message)
                } else {
                    showMessageRes(R.string.revoke_request_successful)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
    }

    private fun onAgreementChecked(view: View, button: CompoundButton, checked: Boolean) {
        // Looks the button up in the dialog's view, not the activity's, since both layouts use
        // ViewIds.confirmButton; ticking enables it and unticking disables it again.
        view.findViewById<Button>(ViewIds.confirmButton).isEnabled = checked
    }

    private fun onCancelDialogClick(dialog: Dialog) {
        dialog.dismiss()
    }

    private fun onConfirmDialogClick(dialog: Dialog) {
        dialog.dismiss()
        submitRevoke()
    }

    private fun showConfirmDialog(amount: Long) {
        val view = ViewUtils.inflate(this, R.layout.dialog_fund_revoke_confirm)

        val dialog = DialogHelper.showViewDialog(this, view)

        dialog.setGravity(Gravity.BOTTOM)

        view.findViewById<TextView>(ViewIds.unitQuantityTextView).text = amount.formatLong()

        view.findViewById<CheckBox>(ViewIds.agreementCheckbox)
            .setOnCheckedChangeListener { b, c ->
                onAgreementChecked(view, b, c)
            }
        view.findViewById<Button>(ViewIds.cancelButton).setOnClickListener {
            onCancelDialogClick(dialog)
        }
        view.findViewById<Button>(ViewIds.confirmButton).setOnClickListener {
            onConfirmDialogClick(dialog)
        }

        val spannable = SpannableString.valueOf(getString(R.string.confirmation_agreement_description))
        // The span offsets are fixed character positions in confirmation_agreement_description, so
        // editing or translating that string means moving them to cover the linked words.
        spannable.setClickableSpan(10, 18) {
            Browser.open(this, fund.letterOfConfessionUrl)
        }
        spannable.setClickableSpan(21, 29) {
            Browser.open(this, fund.letterOfStatuteUrl)
        }
        // LinkMovementMethod is what lets the clickable spans receive taps.
        view.findViewById<TextView>(ViewIds.agreementTextView).movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<TextView>(ViewIds.agreementTextView).text = spannable
    }

    private fun getUnitCount(): Long {
        val count = findViewById<EditText>(ViewIds.unitCountEditText).text.stripCommas()
        // A blank field counts as 0, which isValidUnitCount rejects.
        return (if (count.isBlank()) "0" else count).toLong()
    }

    private fun setTitleText() {
        // Appends to the title already in the layout, so a second call would add the fund name
        // twice.
        findViewById<TextView>(ViewIds.titleTextView).append(" ${fund.name}")
    }

    private fun updateConfirmButton() {
        findViewById<Button>(ViewIds.confirmButton).isEnabled = isValidUnitCount()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_revoke)
        // readIntentExtras starts the fund load as a side effect; false means no id was read.
        if (!readIntentExtras()) {
            finish()
        }
    }
}
