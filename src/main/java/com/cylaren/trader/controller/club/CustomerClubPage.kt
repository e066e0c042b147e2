/*
 * Shows a customer club screen: on creation it wires the button handlers and requests club info,
 * whose result fills in the level, the totals and a signed current rial balance. The deposit,
 * credit, learning and contest buttons open fixed web pages, and tapping the wallet text requests
 * a login whose returned url is opened. The transfer button opens a dialog with a formatted amount
 * field. A non-blank amount is confirmed, sent as a cash request, and on success club info is
 * requested again and the dialog is dismissed. Each request chain enables loading and error-toast
 * handling and runs on lifecycleScope.
 */
package com.cylaren.trader.controller.club

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import activity.BaseActivity

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.stripCommas
import com.cylaren.trader.controller.helper.extension.wrapIf

import app.media.Browser
import app.media.DialogHelper
import app.media.NumberFormatter

import app.club.ClubInfoRepository
import app.club.ClubLoginRepository
import app.club.ClubRequestRepository

import util.ViewUtils

import app.context.ViewIds

import app.dto.CustomerClubInfo

class CustomerClubPage : BaseActivity() {

    /**
     * The three repositories are created once with the page and reused for every request it makes.
     */
    private val clubInfoUseCase = ClubInfoRepository()
    private val walletInfoUseCase = ClubLoginRepository()
    private val moneyTransferUseCase = ClubRequestRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_club)
        setupPage()
    }


    private fun setupPage() {
        setupClickListeners()
        setupClubInfo()
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener(this::onCloseClick)
        findViewById<Button>(ViewIds.loansButton).setOnClickListener(this::openDepositPage)
        findViewById<Button>(ViewIds.creditsButton).setOnClickListener(this::openCreditsPage)
        findViewById<Button>(ViewIds.learningButton).setOnClickListener(this::openLearningPage)
        findViewById<Button>(ViewIds.contestButton).setOnClickListener(this::openContestPage)
        findViewById<Button>(ViewIds.transferMoneyButton).setOnClickListener(this::onTransferMoneyClick)
    }

    private fun onCloseClick(view: View) = onBackPressed()

    private fun openDepositPage(view: View) =
        Browser.openUrl(this, "https://rewards.example/#!/DepositMoney")

    private fun openCreditsPage(view: View) =
        Browser.openUrl(this, "https://rewards.example/#!/Creditpackage/List")

    private fun openLearningPage(view: View) =
        Browser.openUrl(this, "https://rewards.example/edu")

    private fun openContestPage(view: View) =
        Browser.openUrl(this, "https://rewards.example/#!/competition")

    private fun onTransferMoneyClick(view: View) {
        showMoneyTransferDialog()
    }

    /**
     * This runs on creation and again after each successful transfer, so the figures shown are
     * refreshed.
     */
    private fun setupClubInfo() {
        clubInfoUseCase.getInfo()
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess(this::bindClubInfo)
            .onResult { finish() }
    }

    @SuppressLint("SetTextI18n")
    private fun bindClubInfo(info: CustomerClubInfo) {
        val levelTextView = findViewById<TextView>(ViewIds.levelTextView)
        // For example, a title of Gold and a levelCode of 3 give "Gold - " followed by the level
        // string and " 3".
        levelTextView.text = "${info.levelTitle} - ${getString(R.string.level)} ${info.levelCode}"

        // Each value is turned into a Double and then truncated toward zero by toLong, so 1234.9
        // shows as 1234 before formatLong groups it.
        findViewById<TextView>(ViewIds.totalRialTextView)
            .text = info.totalRial.toDouble().toLong().formatLong()

        findViewById<TextView>(ViewIds.totalScoreTextView)
            .text = info.totalScore.toDouble().toLong().formatLong()

        val currentTotalScoreTextView = findViewById<TextView>(ViewIds.currentTotalScoreTextView)
        currentTotalScoreTextView.text = info.currentTotalScore.toDouble().toLong().formatLong()

        val currentTotalRialTextView = findViewById<TextView>(ViewIds.currentTotalRialTextView)
        // Truncation happens before the sign test, so a balance of -0.5 becomes 0 and shows
        // without brackets in the normal color.
        val currentRial = info.currentTotalRial.toDouble().toLong()
        // A negative balance is wrapped in parentheses and colored with negativeColor, and any
        // other balance uses pageText.
        currentTotalRialTextView.text = currentRial.formatLong().wrapIf(
            currentRial < 0,
            "(",
            ")"
        )
        currentTotalRialTextView.setTextColor(
            if (currentRial < 0) getColorCompat(R.color.negativeColor)
            else getColorCompat(R.color.pageText)
        )

        // The wallet listener is attached only once info has been bound, so tapping this text does
        // nothing before the data arrives.
        findViewById<TextView>(ViewIds.textView57).setOnClickListener(this::showWalletInfo)
    }

    private fun showWalletInfo(view: View) {
        // On success the url of the returned object is passed to Browser.openUrl.
        walletInfoUseCase.login(25000).enableLoading().enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { Browser.openUrl(this, it.url) }
    }

    private fun showMoneyTransferDialog() {
        // The layout is inflated separately and handed to the dialog, so its fields are looked up
        // through this view and not through the activity.
        val view = ViewUtils.inflate(this, R.layout.dialog_club_money_transfer)
        val dialog = DialogHelper.showViewDialog(this, view)

        val moneyEditText = view.findViewById<EditText>(ViewIds.requestedMoneyEditText)
        // The bound formatting can put commas into the text, which is why confirmTransferRequest
        // strips them before parsing.
        NumberFormatter.bindNumberFormatting(moneyEditText)

        view.findViewById<Button>(ViewIds.registerRequestButton)
            .setOnClickListener { confirmTransferRequest(view, dialog, it) }

        view.findViewById<Button>(ViewIds.cancelButton)
            .setOnClickListener { dialog.dismiss() }
    }

    private fun confirmTransferRequest(dialogView: View, dialog: Dialog, view: View) {
        val priceStr = dialogView
            .findViewById<EditText>(ViewIds.requestedMoneyEditText)
            .text.toString()

        // A blank amount shows a message and returns early, leaving the dialog open.
        if (priceStr.isBlank()) {
            showMessageRes(R.string.please_enter_price)
            return
        }
        DialogHelper.showConfirmDialogRes(this, description = R.string.are_you_sure) {
            // Commas are removed before toLong, so "1,500,000" is sent as 1500000, and the dialog
            // is closed only through the onDone callback after success.
            transferMoney(priceStr.stripCommas().toLong()) { dialog.dismiss() }
        }
    }

    /**
     * on done is a side effect callback
     */
    private fun transferMoney(amount: Long, onDone: () -> Unit) {
        // onDone runs only inside onSuccess, so a failed request leaves the transfer dialog open
        // for another try.
        moneyTransferUseCase.requestCash(amount).enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                showMessageRes(R.string.your_request_accomplished)
                // Club info is requested again so the balances reflect the transfer.
                setupClubInfo()
                onDone()
            }
    }

}
