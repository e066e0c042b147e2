/*
 * Reads the form into one AddManualTransactionQuery and sends it to the repository's check call.
 * The checked total is shown in a confirmation dialog; on yes, the same query goes to the add
 * call. A successful add returns RESULT_OK to the caller. Both calls show loading, toast their
 * errors and are tied to lifecycleScope, so results stop arriving once the activity is destroyed.
 */
package com.cylaren.trader.controller.asset

import activity.BaseActivity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.lifecycle.lifecycleScope
import app.data.manual_transaction.ManualTransactionRepository
import app.dto.AddManualTransactionQuery
import app.media.DialogHelper
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.parseAmount

/**
 * Adds a trade done outside the app to the portfolio: the server checks it first (price and
 * commission), the user confirms the total, and it is added.
 */
class AddManualTransactionPage : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_manual_transaction)
        setActionBarTitleRes(R.string.new_manual_transaction)
        findViewById<View>(R.id.submitButton).setOnClickListener { check() }
    }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun readQuery(): AddManualTransactionQuery? {
        // The sell radio gives SELL (2). Anything else, including no radio checked, gives BUY (1).
        // The server is asked both to check the price and to compute commission.
        val query = AddManualTransactionQuery(
            instrumentIsin = text(R.id.instrumentEditText), checkPrice = true, calculateCommission = true,
            price = text(R.id.priceEditText).parseAmount(), quantity = text(R.id.quantityEditText).parseAmount(),
            tradeDate = text(R.id.dateEditText), tradeTime = text(R.id.timeEditText),
            tradeTransactionType = if (findViewById<RadioButton>(R.id.sellButton).isChecked) SELL else BUY
        )
        // The time is not checked, so an empty time passes. An empty ISIN or date, or a price or
        // quantity not above 0, gives null.
        return query.takeIf { it.instrumentIsin.isNotEmpty() && it.price > 0 && it.quantity > 0 && it.tradeDate.isNotEmpty() }
    }

    private fun check() {
        // An incomplete form shows the fill-all-fields message and sends nothing.
        val query = readQuery() ?: return showMessageRes(R.string.fill_all_fields)
        ManualTransactionRepository().checkForAddManualTradeAsset(query).enableLoading().enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { check ->
                DialogHelper.showConfirmDialog(this, description = getString(R.string.manual_transaction_confirm, check.totalAmount.formatLong()),
                    onYes = { add(query) })
            }
    }

    private fun add(query: AddManualTransactionQuery) {
        // A false result keeps the page open with a generic error, and the user can try again.
        ManualTransactionRepository().addManualTradeAsset(query).enableLoading().enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { added ->
                if (added) { setResult(RESULT_OK); finish() } else showMessageRes(R.string.error_occurred)
            }
    }

    companion object {
        /**
         * Codes sent in tradeTransactionType.
         */
        const val BUY = 1
        const val SELL = 2
    }
}
