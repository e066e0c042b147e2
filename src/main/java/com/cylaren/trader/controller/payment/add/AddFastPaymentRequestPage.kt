/*
 * Screen for creating a fast payment request, built on PaymentRequestActivity. onCreate first
 * loads the fast-pay constraints, and only after they arrive does setupPageContent fill in the
 * toolbar, description, account field and balance line. It also hands the base class the call that
 * submits the request.
 */
package com.cylaren.trader.controller.payment.add

import android.annotation.SuppressLint
import android.graphics.PointF
import android.os.Bundle
import android.text.method.LinkMovementMethod
import androidx.lifecycle.lifecycleScope
import com.cylaren.asatrader.R
import app.dto.ConstraintDto
import app.dto.FastPayQuery
import app.fastpay.FastPayConstraintsRepository
import app.fastpay.FastPayRepository
import helper.UiHelper
import kotlinx.android.synthetic.main.activity_add_fast_payment_request.*
import app.payment.request.PaymentRequestActivity
import util.ViewUtils
import app.media.DateUtils
import app.media.NumberFormatter

class AddFastPaymentRequestPage : PaymentRequestActivity() {
    /**
     * Assigned only in the onSuccess callback and read by every method below, so those methods
     * must run after loading or the lateinit access throws.
     */
    private lateinit var constraint: ConstraintDto

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_fast_payment_request)
        loadPaymentLimits {
            setupPageContent()
        }
    }

    fun loadPaymentLimits(onLoaded: () -> Unit) {
        FastPayConstraintsRepository()
            .getConstraints()
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                constraint = it
                onLoaded()
            }
            .onResult {
                finish()
            }
    }

    private fun setupPageContent() {
        initToolbar(R.string.new_fast_payment_request)
        setConstraint(constraint)
        setDescription(buildDescriptionText())
        initAccountField()
        // The base class calls this lambda with the entered amount and sheba, and it sends a
        // FastPayQuery through FastPayRepository.
        fetchLimits({ amount, sheba -> FastPayRepository().addPaymentRequest(FastPayQuery(amount, sheba)) })
        showAvailableBalance()
        bindBalanceClickListener()
    }

    fun showAvailableBalance() {
        dateEditText.setText(DateUtils.toPersianDate(constraint.todayDate))
        // The absolute value is formatted with separators and a "-" is added after it when the
        // balance is negative, so -2500 shows the formatted 2500 followed by "-".
        payableBalanceTextView.text = getString(R.string.available_amount_today, "${NumberFormatter.formatWithSeparators(Math.abs(constraint.payableBalance).toString(), false)}${if (constraint.payableBalance < 0) "-" else ""}")
        payableBalanceTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    @SuppressLint("SetTextI18n")
    fun bindBalanceClickListener() {
        payableBalanceTextView.setOnClickListener {
            // Start and end offsets for the flying-text animation, which runs from the balance
            // line to the amount field.
            val startPoint = PointF(6f, -40f)
            val endPoint = PointF(-35f, -46f)
            // When the animation ends, the amount field gets the absolute balance, so a balance of
            // -2500 fills in 2500.
            UiHelper.animateFlyingText(
                this,
                llContainer,
                payableBalanceTextView,
                amountEditText,
                startPoint,
                endPoint,
                "${Math.abs(constraint.payableBalance)} ${getString(R.string.rial)}",
                true
            ) { amountEditText.setText("${Math.abs(constraint.payableBalance)}") }
        }
    }

    fun buildDescriptionText(): String {
        // Each time drops its last ":" part, so "08:30:00" becomes "08:30". Bank titles go from
        // the list's "[A, B]" form to "A، B": the brackets are removed and commas become the
        // Arabic comma.
        return getString(
            R.string.fast_pay_description,
            getString(R.string.limited_time, constraint.startTime.substringBeforeLast(":"), constraint.endTime.substringBeforeLast(":")),
            getString(R.string.forbidden_accounts),
            constraint.payableAssignedBanks
                .map { e -> e.bankTitle }
                .toString().replace("[\\[\\]]".toRegex(), "")
                .replace(",", "،")
        )
    }
}
