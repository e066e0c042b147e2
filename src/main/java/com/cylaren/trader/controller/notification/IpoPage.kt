/*
 * Shows an IPO offering, identified by the "isin" extra, as a buy form whose price and quantity
 * fields give an order total. onCreate checks the extra and the session, then starts
 * IpoDetailsTask. The total is price times quantity plus the cached commission, and
 * updateOrderViews compares it with the session's tradable balance to set the buy button and the
 * visible groups. resetAndScheduleRefresh debounces fetchCommission, which updates the commission
 * and redraws the views. Each onResume refreshes the balance and redraws again.
 */
package com.cylaren.trader.controller.notification

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import api.AccountApi
import api.IpoApi
import api.OrderApi

import activity.BaseActivity

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.user.LoginPage

import dialog.LoadingDialog

import handler.ResponseHandler

import helper.IpoDetailsTask
import helper.PriceFormatter

import kotlinx.android.synthetic.main.activity_ipo.*

import model.IpoInfo
import model.IpoItem
import model.OrderRequest

import network.RequestManager
import network.Response
import network.ResponseListener

import session.Session

import task.TaskRunner

import util.ViewUtils

import util.NumberUtils

import kotlin.math.abs

class IpoPage : BaseActivity() {
    companion object {
        const val DEFAULT_INT = 0
    }

    var ipoInfo: IpoInfo? = null
    lateinit var ipoIsin: String
    var tradeType = 0
    /**
     * Added to every total; only a successful fetchCommission response changes it, so totals use
     * the last known value until then.
     */
    var commission = 0L
    var handler: Handler? = Handler()
    /**
     * While null, fetchCommission sends nothing; buildOrderRequest needs it non-null.
     */
    var ipoItem: IpoItem? = null

    fun disableBuyButton() {
        buyButton.isEnabled = false
        ViewCompat.setBackgroundTintList(buyButton, ColorStateList.valueOf(Color.GRAY))
    }

    /**
     * For example, price 1,000, quantity 50 and commission 2,500 give 52,500.
     */
    fun calculateTotalPrice(): Long {
        val priceValue = NumberUtils.parse(priceEditText.text.toString())
        val quantityValue = NumberUtils.parse(quantityEditText.text.toString())
        return priceValue * quantityValue + commission
    }

    fun getTradableAmount(): Long {
        return Session.account?.balance?.tradableAmount ?: 0L
    }

    @SuppressLint("SetTextI18n")
    fun updateOrderViews() {
        PriceFormatter.setPrice(totalPriceTextView, calculateTotalPrice(), false)
        for (group in listOf(groupBuy, groupEnoughAmount, groupChargeAccount, groupTradableAmount)) {
            ViewUtils.hide(group)
        }
        if (tradeType == 0) {
            ViewUtils.show(groupTradableAmount)
            PriceFormatter.setPrice(tradableAmountTextView, getTradableAmount(), false)
            val isQuantityEmpty = quantityEditText.text.isBlank()
            val isPriceEmpty = priceEditText.text.isBlank()
            // An exact match (difference 0) still counts as enough balance.
            if (getTradableAmount() - calculateTotalPrice() >= 0) {
                if (isQuantityEmpty || isPriceEmpty || calculateTotalPrice() == 0L) {
                    disableBuyButton()
                } else {
                    buyButton.isEnabled = true
                    ViewCompat.setBackgroundTintList(buyButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.positiveColor)))
                    ViewUtils.show(groupEnoughAmount)
                }
                ViewUtils.show(groupBuy)
            } else {
                if (isQuantityEmpty || isPriceEmpty || calculateTotalPrice() == 0L) {
                    disableBuyButton()
                    ViewUtils.show(groupBuy)
                } else {
                    ViewUtils.show(groupChargeAccount)
                    // abs turns the negative difference into the amount still missing.
                    chargeValueTextView.text = NumberUtils.format(abs(getTradableAmount() - calculateTotalPrice())) + " " + (getString(R.string.rial))
                }
            }
        } else {
            ViewUtils.show(groupBuy)
        }
    }

    /**
     * Removing pending callbacks before posting means repeated calls within 1300 ms collapse into
     * one commission request after the last call.
     */
    fun resetAndScheduleRefresh() {
        for (item in listOf(totalPriceTextView, chargeValueTextView)) {
            item.text = "--"
        }
        handler?.removeCallbacksAndMessages(null)
        handler?.postDelayed({
            fetchCommission()
        }, 1300)
    }

    /**
     * Price, quantity and side come from the current form through buildOrderRequest, so the
     * commission matches what the user has typed.
     */
    fun fetchCommission() {
        val orderData = ipoItem ?: return
        OrderApi.calculateCommission(
            null,
            orderData.id,
            buildOrderRequest().side!!,
            orderData.type,
            buildOrderRequest().price,
            buildOrderRequest().quantity,
            object : ResponseListener {
                override fun onResponse(response: Response) {
                    ResponseHandler.handle("ipo_page", response)
                    if(response.isSuccessful()){
                        // The new commission is stored before redrawing, so the total shown
                        // includes it.
                        commission = response.data().getLong("commission")
                        updateOrderViews()
                    }
                }

                override fun onStart() {}

                override fun onFinish() {}
            })
    }

    fun loadBalance() {
        // The spinner runs on the refresh button; the callback redraws the views, which read the
        // balance from Session.account.
        ViewUtils.startLoading(tradableRefreshButton)
        AccountApi.refreshBalance("ipo_page", true) {
            updateOrderViews()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_ipo)

        // A missing extras bundle or isin throws on the !!, and the page closes before any view or
        // request is set up.
        try {
            ipoIsin = intent.extras!!.getString("isin")!!
        } catch (e: Exception) {
            finish()
            return
        }
        if (Session.account == null) {
            // remember the requested offering so it can be opened after logging in
            Session.pendingIpoIsin = ipoIsin
            startActivity(Intent(this, LoginPage::class.java))
            // Finishing removes this page from the back stack while the login page is shown.
            finish()
            return
        }
        val loadingDialog = LoadingDialog(this)
        // The details task is registered under IpoApi.requests with the loading dialog passed in.
        RequestManager.add(IpoApi.requests, TaskRunner.run(IpoDetailsTask(this, loadingDialog, ipoIsin), false, null, 2))
    }

    override fun onResume() {
        super.onResume()

        loadBalance()
    }

    /**
     * validity and orderType are fixed at 1; the side follows tradeType.
     */
    fun buildOrderRequest(): OrderRequest {
        return OrderRequest().apply {
            side = tradeType
            validity = 1
            orderType = 1
            symbol = ipoItem!!.symbol
            instrumentCode = ipoItem!!.instrumentCode
            price = NumberUtils.parse(priceEditText.text.toString())
            quantity = NumberUtils.parse(quantityEditText.text.toString())
        }
    }
}
