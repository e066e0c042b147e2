/*
 * Collects an amount and a bank account picked on CustomerAccountsPage, then sends a payment
 * request through PaymentRepository. On success it finishes with RESULT_OK; a false result shows
 * the generic error.
 */
package com.cylaren.trader.controller.payment.add

import activity.BaseActivity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import trader.repository.request.PaymentRepository
import app.dto.CustomerAccountDto
import app.dto.PaymentQuery
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.formatDate
import com.cylaren.trader.controller.helper.extension.parseAmount
import com.cylaren.trader.controller.payment.picker.CustomerAccountsPage
import com.google.gson.Gson
import java.util.Date

/** A normal payment (withdrawal) request: amount and one of the customer's bank accounts, saved by PaymentRepository. */
class AddNormalPaymentRequestPage : BaseActivity() {
    /**
     * Null until a pick returns; submit refuses to send without it.
     */
    private var account: CustomerAccountDto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_normal_payment_request)
        setActionBarTitleRes(R.string.new_payment_request)
        findViewById<EditText>(R.id.accountEditText).setOnClickListener {
            // The pick comes back to onActivityResult under ACCOUNT_REQUEST.
            startActivityForResult(createIntent(CustomerAccountsPage::class.java), ACCOUNT_REQUEST)
        }
        findViewById<android.view.View>(R.id.submitButton).setOnClickListener { submit() }
    }

    private fun submit() {
        val amount = findViewById<EditText>(R.id.amountEditText).text.parseAmount()
        val selected = account
        // The checks run in order and show only the first failing message: a zero or negative
        // amount is reported before a missing account. The request is sent with the amount as a
        // string, the account number, "0" and the current date.
        when {
            amount <= 0 -> showMessageRes(R.string.enter_amount)
            selected == null -> showMessageRes(R.string.select_bank_account)
            else -> PaymentRepository().addReceipt(PaymentQuery(amount.toString(), selected.accountNumber, "0", Date().formatDate()))
                .enableLoading().enableErrorToast().runOn(lifecycleScope, this)
                .onSuccess { if (it) { setResult(RESULT_OK); finish() } else showMessageRes(R.string.error_occurred) }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and RESULT_OK must match; a cancelled pick keeps the earlier
        // account.
        if (requestCode == ACCOUNT_REQUEST && resultCode == RESULT_OK) {
            // A result without the "data" extra parses to null, which clears the account and
            // empties the field.
            account = Gson().fromJson(data?.getStringExtra("data"), CustomerAccountDto::class.java)
            findViewById<EditText>(R.id.accountEditText).setText(account?.accountTitle)
        }
    }

    companion object {
        const val ACCOUNT_REQUEST = 1
    }
}
