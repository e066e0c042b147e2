/*
 * Runs the fund issue screen, where the user buys units of one fund either by online payment or by
 * a cash deposit with an uploaded receipt. showTypePicker starts the screen with the typeId and
 * cashMode extras. onCreate reads them and checks registration, falling back to requesting an OTP,
 * and the layout is set and the views wired only after the fund details load. Text changes, the
 * date and bank pickers and the receipt cropper all end in updateConfirmButton, which enables the
 * form button through isFormValid. Confirming opens a bottom dialog whose agreement checkbox
 * enables submission, and the chosen request closes the screen on success.
 */
package com.cylaren.trader.controller.fund

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatJalali
import com.cylaren.trader.controller.helper.extension.formatJalaliCalendar
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.setClickableSpan
import com.cylaren.trader.controller.helper.extension.setGravity
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.showDatePickerWithMaxDate
import com.cylaren.trader.controller.helper.extension.stripCommas
import com.cylaren.trader.controller.helper.extension.toDateString
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImageContract
import app.dto.CashFundPayment
import app.dto.FundDetails
import app.dto.OnlinePaymentQuery
import kotlinx.android.synthetic.main.activity_fund_issue.*
import kotlinx.android.synthetic.main.dialog_fund_issue_confirm_online.view.bankTextView
import kotlinx.android.synthetic.main.dialog_fund_issue_confirm_receipt.view.*
import app.network.UploadFileQuery
import app.trade.otp.OtpDialogFragment
import payment.config.PaymentConfig
import app.data.fund.FundBankAccountRepository
import app.data.fund.FundRegistrationRepository
import app.data.fund.FundRepository
import app.data.fund.FundResult
import app.data.fund.MakeCashFundRepository
import app.data.fund.MakeOnlineFundRepository
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import app.media.DialogHelper
import app.media.Browser
import app.media.CropImageHelper

import app.media.ImageUtils
import app.media.NumberFormatter
import app.media.FileUriUtils as UriPaths
import util.ViewUtils
import java.io.File
import java.util.Calendar

// Fund issue form with online or cash (receipt) payment
class FundIssuePage : BaseActivity() {

    /**
     * Loaded in startOnlineIssue before setContentView. Every view method reads it, so none of
     * them may run before the fund arrives.
     */
    private lateinit var fund: FundDetails
    /**
     * Read from the cashMode extra; false means online payment. It picks the dialog layout, the
     * validation rules and which submit path runs.
     */
    private var cashMode = false
    /**
     * Set only by showReceiptImage after a successful crop. Cash validation and submitReceipt both
     * require it.
     */
    private var receiptUri: Uri? = null
    private var cropHelper: CropImageHelper? = null
    /**
     * Becomes true once the online payment URL has been opened; onResume uses it to close the
     * screen with RESULT_OK.
     */
    private var submitted = false

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * Activity Result API requires. The helper is notified first. A successful crop that has a
     * content URI is then shown, and a failed crop shows a generic error.
     */
    private val cropLauncher = registerForActivityResult(CropImageContract()) { result ->
        cropHelper?.onCropImageComplete(result)
        if (result.isSuccessful) {
            result.uriContent?.let(::showReceiptImage)
        } else {
            showMessage(getString(R.string.error_occurred))
        }
    }

    /**
     * A missing extras bundle or typeId throws inside the try and becomes false, so onCreate
     * finishes the screen. A missing cashMode reads as false. Returning true only means the
     * registration check was launched, not that it passed.
     */
    private fun parseIntentExtras(): Boolean {
        try {
            val fundId = intent.extras!!.getString("typeId")
            cashMode = intent.extras!!.getBoolean("cashMode")
            check2FactorAuthEnable(fundId!!)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No layout is set here; the content view appears later, once the asynchronous checks have
        // loaded the fund.
        if (!parseIntentExtras()) finish()
    }

    override fun onResume() {
        super.onResume()
        // Once the online payment has been started, report success and close
        if (submitted && !cashMode) {
            setResult(RESULT_OK)
            finish()
        }
    }

    // Load the fund details and show the issue form
    private fun startOnlineIssue(typeId: String) {
        // A Success with null data returns early, so no layout is set in that case.
        FundRepository().getFund(typeId)
            .runOn(lifecycleScope, this)
            .onSuccess { result ->
                when (result) {
                    is FundResult.Error -> {
                        showMessage(result.message)
                        finish()
                    }

                    is FundResult.Success -> {
                        fund = result.data ?: return@onSuccess
                        // The layout must be inflated before initViews, because the synthetic view
                        // references used there resolve against it.
                        setContentView(R.layout.activity_fund_issue)
                        initViews()
                    }
                }
            }
            .onResult { finish() }
    }

    /**
     * The receipt section is shown only in cash mode, and updateConfirmButton runs last so the
     * button reflects the initial empty form.
     */
    private fun initViews() {
        updateTitle()
        bindButtons()
        refreshAmountDisplay()
        setupReceiptImage()
        setupInputListeners()
        receiptLayout.setVisibilityState(cashMode)
        updateConfirmButton()
    }

    private fun updateTitle() {
        // Appends the fund name to the layout's existing title text rather than replacing it.
        titleTextView.append(" ${fund.name}")
    }

    /**
     * Called again on every change to the amount field, so the spans, the unit estimate and the
     * click listeners are rebuilt on each keystroke.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshAmountDisplay() {
        val symbol = " ${getString(R.string.rial)}"

        val text = SpannableString.valueOf(fund.minimumAmountRequired.formatLong())
        // Tapping the minimum amount copies the raw number into the amount field; that text change
        // then triggers this method and updateConfirmButton again.
        text.setClickableSpan(0, text.length) {
            it.rootView.findViewById<EditText>(R.id.investAmountEditText)
                .setText(fund.minimumAmountRequired.toString())
        }

        // Minimum fund amount
        minAmountTextView.movementMethod = LinkMovementMethod.getInstance()
        minAmountTextView.text = text
        minAmountTextView.append(symbol)

        calculatedPriceTextView.text = "${fund.issuingNav.formatLong()}$symbol"

        // Estimated units for the entered amount
        estimatedQuantityTextView.text = if (fund.issuingNav == 0L) {
            // A zero NAV shows a placeholder instead of dividing by zero.
            getString(R.string.empty_item_value)
        } else {
            // Commas are stripped and a blank field becomes 0. Integer division drops any
            // remainder: 1,000,000 rials at a NAV of 150,000 shows 6 units.
            val amount = investAmountEditText.text.stripCommas().ifBlank { "0" }.toLong()
            "${(amount / fund.issuingNav).formatLong()} ${getString(R.string.unit)}"
        }

        dateTextView.setOnClickListener { showDatePicker() }
        bankAccountTextView.setOnClickListener { pickBankAccount() }
    }

    private fun bindButtons() {
        // Passes the current field values to the dialog. The date is the Calendar that
        // showDatePicker stored in the tag, and it is null if no date was picked.
        confirmButton.setOnClickListener {
            showConfirmDialog(
                getInvestAmount(),
                receiptNumberEditText.text.toString(),
                bankAccountTextView.text.toString(),
                dateTextView.tag as Calendar?
            )
        }
        cancelButton.setOnClickListener { onBackPressed() }
        backButton.setOnClickListener { onBackPressed() }
    }

    private fun setupInputListeners() {
        // The formatting inserts separators, which is why every read of this field goes through
        // stripCommas.
        NumberFormatter.bindNumberFormatting(investAmountEditText)
        ViewUtils.onTextChanged(investAmountEditText) { refreshAmountDisplay(); updateConfirmButton() }
        ViewUtils.onTextChanged(receiptNumberEditText) { updateConfirmButton() }
    }

    private fun setupReceiptImage() {
        cropHelper = CropImageHelper(this, cropLauncher, false)
        // The picker shown by DialogHelper drives cropHelper, and the crop result comes back
        // through cropLauncher.
        receiptImageLayout.setOnClickListener {
            cropHelper?.let { DialogHelper.showContentTypePicker(this, it) }
        }
    }

    private fun showReceiptImage(uri: Uri) {
        Glide.with(this)
            .load(uri)
            .transform(CenterCrop(), RoundedCorners(16))
            .into(receiptImageView)
        // Storing the URI and refreshing the button lets cash validation pass once the other
        // fields are filled.
        receiptUri = uri
        ticketHintImageView.hide()
        updateConfirmButton()
    }

    // Enabled only when all required fields are valid
    private fun updateConfirmButton() {
        confirmButton.isEnabled = isFormValid()
    }

    private fun getInvestAmount(): Long {
        return investAmountEditText.text.stripCommas().ifBlank { "0" }.toLong()
    }

    /**
     * With a minimum of 500,000, an entry of 400,000 fails, and a blank field reads as 0 and fails
     * the first check. Cash mode also needs a receipt number, date, bank account and receipt
     * image, while the description stays optional.
     */
    private fun isFormValid(): Boolean {
        val amount = getInvestAmount()

        if (amount < 1 || amount < fund.minimumAmountRequired) return false

        if (cashMode) {
            if (receiptNumberEditText.text.isBlank()) return false
            if (dateTextView.text.isBlank()) return false
            if (bankAccountTextView.text.isBlank()) return false
            if (receiptUri == null) return false
        }

        return true
    }

    private fun pickBankAccount() {
        FundBankAccountRepository().getBankAccountByFundTypeId(fund.id)
            .runOn(lifecycleScope, this)
            .onSuccess { result ->
                if (result !is FundResult.Success) return@onSuccess
                // Null data becomes an empty list, so the dialog can open with no options.
                val accounts = result.data.orEmpty()
                val names = accounts.map {
                    "${getString(R.string.bank_account_number)} \u200e${it.bankAccountNumber}\n${it.description}"
                }

                DialogHelper.showListDialog(this, ArrayList(names), object : DialogHelper.OptionSelectListener {
                    override fun onItemSelected(selectedIndex: Int) {
                        // The text shows the account number, while the tag holds the account id
                        // that submitReceipt sends as bankAccountCode.
                        bankAccountTextView.text = accounts[selectedIndex].bankAccountNumber
                        bankAccountTextView.tag = accounts[selectedIndex].bankAccountId
                        updateConfirmButton()
                    }
                })
            }
    }

    private fun showDatePicker() {
        // The chosen Calendar is kept in the tag so the confirm dialog and the submitted receipt
        // date can read it.
        showDatePickerWithMaxDate { calendar ->
            dateTextView.text = calendar.formatJalali()
            dateTextView.tag = calendar
            updateConfirmButton()
        }
    }

    // Open the form directly if the check passes, otherwise go through OTP
    private fun check2FactorAuthEnable(typeId: String) {
        // A true result skips the OTP step; any other success value, including false or null, goes
        // to check2FactorAuthDisable.
        FundRegistrationRepository().isUserRegistered(typeId)
            .runOn(lifecycleScope, this)
            .onSuccess { result ->
                when (result) {
                    is FundResult.Error -> {
                        showMessage(result.message)
                        finish()
                    }

                    is FundResult.Success -> {
                        if (result.data == true) {
                            startOnlineIssue(typeId)
                        } else {
                            check2FactorAuthDisable(typeId)
                        }
                    }
                }
            }
            .onResult { finish() }
    }

    // Cash payment confirmation submission flow
    private fun submitReceipt() {
        val paymentData = CashFundPayment().apply {
            amount = getInvestAmount()
            // Reads the id stored by pickBankAccount, not the displayed account number.
            bankAccountCode = bankAccountTextView.tag as Long
            fundTypeId = fund.id
            // Becomes an empty string when no date was picked.
            receiptDate = (dateTextView.tag as Calendar?)?.toDateString() ?: ""
            receiptDesc = descriptionEditText.text.toString()
            receiptNumber = receiptNumberEditText.text.toString()
        }

        // The image at the resolved path is compressed before upload. With no receipt, the method
        // returns without sending anything.
        val file = receiptUri?.let {
            val path = UriPaths.resolvePath(it)!!
            File(ImageUtils.compressImage(path, 600))
        } ?: return

        val query = UploadFileQuery(file, paymentData)

        // On error the screen stays open so the user can retry. On success the server message is
        // shown and the caller receives RESULT_OK.
        MakeCashFundRepository().add(query)
            .runOn(lifecycleScope, this)
            .onSuccess { result ->
                when (result) {
                    is FundResult.Error -> showMessage(result.message)
                    is FundResult.Success -> {
                        showMessage(result.data)
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
    }

    // Collect form values and initiate the online purchase flow
    private fun submitIssue() {
        // The return URL is sent with the amount as part of the online payment request.
        val query = OnlinePaymentQuery(PaymentConfig.RETURN_URL, getInvestAmount())
        MakeOnlineFundRepository().add(fund.id, query)
            .runOn(lifecycleScope, this)
            .onSuccess { result ->
                when (result) {
                    is FundResult.Error -> showMessage(result.message)
                    is FundResult.Success -> {
                        // The fund id is stored in the repository's shared lastPaymentId field
                        // before the browser opens.
                        MakeOnlineFundRepository.lastPaymentId = fund.id
                        // The success data is opened with Browser.open as the payment page
                        // address.
                        Browser.open(this, result.data)
                        submitted = true
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
    }

    // Request an OTP; on success load the fund and show the OTP dialog
    private fun check2FactorAuthDisable(typeId: String) {
        FundRegistrationRepository().sendOtp(typeId)
            .runOn(lifecycleScope, this)
            .onSuccess { result ->
                when (result) {
                    is FundResult.Error -> {
                        showMessage(result.message)
                        finish()
                    }

                    is FundResult.Success<Boolean> -> {
                        // The fund load and the OTP dialog start together. A false result closes
                        // the screen without loading the fund.
                        if (result.data) {
                            startOnlineIssue(typeId)
                            OtpDialogFragment.newInstance(typeId, this)
                                .show(supportFragmentManager, "otpDialog")
                        } else {
                            finish()
                        }
                    }
                }
            }
            .onResult { finish() }
    }

    // Confirmation dialogs and actions

    // Enable the confirm button only while the agreement is checked
    private fun onAgreementChecked(dialog: View, isChecked: Boolean) { dialog.confirmButton.isEnabled = isChecked }

    // Show payment details and confirm before submitting
    private fun showConfirmDialog(amount: Long, receiptNumber: String, bankAccount: String, date: Calendar?) {
        // Both layouts supply the amount, agreement and button views, but they differ in the
        // payment details filled in below.
        val layoutId = if (cashMode) {
            R.layout.dialog_fund_issue_confirm_receipt
        } else {
            R.layout.dialog_fund_issue_confirm_online
        }

        val dialogView = ViewUtils.inflate(this, layoutId)
        val dialog = DialogHelper.showViewDialog(this, dialogView)
        dialog.setGravity(Gravity.BOTTOM)

        dialogView.investAmountTextView.text = amount.formatLong()

        // Submission becomes possible only after the user ticks the agreement.
        dialogView.agreementCheckbox.setOnCheckedChangeListener { _, isChecked ->
            onAgreementChecked(dialogView, isChecked)
        }
        dialogView.cancelButton.setOnClickListener { onDialogDismiss(dialog) }
        dialogView.confirmButton.setOnClickListener { onConfirmDialogClick(dialog) }

        val clickable = getString(R.string.confirmation_agreement_description)
        val link = SpannableString.valueOf(clickable)
        // Fixed character ranges of the agreement string link to the two fund documents, so these
        // offsets must match that string's text in every translation.
        link.setClickableSpan(10, 18) {
            Browser.open(this, fund.letterOfConfessionUrl)
        }
        link.setClickableSpan(21, 29) {
            Browser.open(this, fund.letterOfStatuteUrl)
        }
        dialogView.agreementTextView.movementMethod = LinkMovementMethod.getInstance()
        dialogView.agreementTextView.text = link

        // Cash mode repeats the entered receipt details; online mode shows the bank and internet
        // payment labels from resources.
        if (cashMode) {
            dialogView.methodTextView.text = getString(R.string.cash_payment)
            dialogView.accountNumberTextView.text = bankAccount
            dialogView.dateTextView.text = date?.formatJalaliCalendar()
            dialogView.receiptNumberTextView.text = receiptNumber
        } else {
            dialogView.bankTextView.text = getString(R.string.saman)
            dialogView.methodTextView.text = getString(R.string.internet_payment)
        }
    }

    // Execute the appropriate submission based on payment mode
    private fun onConfirmDialogClick(dialog: Dialog) {
        dialog.dismiss()
        // The dialog closes before the request starts, and cashMode picks either the receipt
        // upload or the online payment.
        if (cashMode) submitReceipt() else submitIssue()
    }

    // Close the confirmation dialog
    private fun onDialogDismiss(dialog: Dialog) { dialog.dismiss() }

    companion object {
        // Initiate fund issue after showing payment type selection dialog
        fun showTypePicker(activity: Activity, id: String) {
            // The option order defines the mode: index 0 is internet payment, and any other index
            // is cash.
            val options = listOf(R.string.internet_payment, R.string.cash_payment)
            DialogHelper.showListDialog(activity, ArrayList(options.map(activity::getString)), object : DialogHelper.OptionSelectListener { override fun onItemSelected(index: Int) {
                val cashMode = index != 0
                // Started for a result with request code 0; the page sets RESULT_OK after a
                // successful submission.
                activity.startActivityForResult(
                    activity.createIntent(
                        FundIssuePage::class.java,
                        bundleOf(
                            "cashMode" to cashMode,
                            "typeId" to id
                        )
                    ), 0
                )
            } })
        }
    }
}
