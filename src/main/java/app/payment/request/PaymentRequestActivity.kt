/*
 * A base activity for payment-request forms. A subclass calls setConstraint before
 * initAccountField, because the picker reads the account list once, at that call. fetchLimits
 * wires the submit button, which reads the chosen account and the limits at click time. Submit
 * then goes through the caller's request, with loading and error toasts. On a non-error result the
 * page returns RESULT_OK and closes.
 */
package app.payment.request

import activity.BaseActivity
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.data.repository.RequestState
import app.dto.ConstraintDto
import app.fastpay.AddPaymentRequestResult
import app.media.DialogHelper
import app.network.FailureResult
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.parseAmount

/**
 * Base of the payment-request forms: title, limits and description, the bank account picker, and the
 * submit button that checks the amount against the limits before sending.
 */
open class PaymentRequestActivity : BaseActivity() {
    /**
     * Stays null until setConstraint is called. While it is null, the amount is sent without a
     * range check.
     */
    private var limits: ConstraintDto? = null
    /**
     * Set only by a pick in the account dialog. While it is null, submit only asks the user to
     * choose an account.
     */
    private var accountNumber: String? = null

    fun initToolbar(titleRes: Int) {
        setupBackButton()
        setActionBarTitleRes(titleRes)
    }

    fun setConstraint(constraint: ConstraintDto) {
        limits = constraint
    }

    fun setDescription(text: String) {
        findViewById<TextView>(R.id.descriptionTextView).text = text
    }

    fun initAccountField() {
        // The list is captured here, so calling this before setConstraint leaves the picker empty
        // for good.
        val accounts = limits?.customerBankAccounts ?: arrayListOf()
        val field = findViewById<EditText>(R.id.accountEditText)
        // Not focusable, so a tap runs the click listener and opens the dialog instead of the
        // keyboard.
        field.isFocusable = false
        field.setOnClickListener {
            DialogHelper.showListDialog(this, ArrayList(accounts.map { it.accountTitle }), object : DialogHelper.OptionSelectListener {
                override fun onItemSelected(position: Int) {
                    // The position indexes the same list the titles were mapped from, so the
                    // stored number matches the shown title.
                    accountNumber = accounts[position].accountNumber
                    field.setText(accounts[position].accountTitle)
                }
            })
        }
    }

    /** Sends the form through [submit] once the amount lies within the limits and an account is chosen. */
    fun fetchLimits(submit: (Long, String) -> RequestState<AddPaymentRequestResult, FailureResult>) {
        findViewById<TextView>(R.id.submitButton).setOnClickListener {
            val amount = findViewById<EditText>(R.id.amountEditText).text.parseAmount()
            val account = accountNumber
            val limit = limits
            when {
                account == null -> showMessageRes(R.string.select_bank_account)
                // The bounds are inclusive. With a minimum of 1000 and a maximum of 5000, an
                // amount of 5000 is sent but 5001 shows the out-of-range message.
                limit != null && (amount < limit.minWithdrawalAmount || amount > limit.maxWithdrawalAmount) ->
                    showMessageRes(R.string.amount_out_of_range)
                else -> submit(amount, account).enableLoading().enableErrorToast().runOn(lifecycleScope, this)
                    .onSuccess {
                        // An Error result keeps the form open with its message, so the user can
                        // correct it and submit again.
                        if (it is AddPaymentRequestResult.Error) showMessage(it.message)
                        else { setResult(RESULT_OK); finish() }
                    }
            }
        }
    }
}
