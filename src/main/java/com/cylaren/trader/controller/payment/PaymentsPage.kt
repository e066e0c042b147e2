/*
 * Hosts one payment list picked by pageIndex (1 payment requests, 2 cash receipts, 3 online
 * payments) and sets up the action bar, add button and date filter around it. readIntentExtras
 * sets pageIndex and the returned flag, then initPage builds the fragment and controls; any
 * exception there shows an error and closes the screen. The fragment is placed right away only
 * when the intent carries no data with a scheme; otherwise onNewIntent places it later. Add
 * screens started from here report back through onActivityResult, which rebuilds the fragment
 * after a delay so the list reloads.
 */
package com.cylaren.trader.controller.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.payment.add.AddFastPaymentRequestPage
import com.cylaren.trader.controller.payment.add.AddNormalPaymentRequestPage
import com.cylaren.trader.controller.payment.add.AddReceiptPage
import co.belnetro.helper.ui.fragment.BaseFragment
import core.ResultHandler
import app.ui.ScreenshotProvider
import helper.UiHelper
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_payments.*
import app.network.ApiServiceFactory
import app.payment.fragment.OnlinePaymentsFragment
import app.payment.fragment.PaymentRequestsFragment
import app.payment.fragment.ReceiptsFragment
import app.media.Browser
import app.media.DialogHelper

class PaymentsPage:BaseActivity(), ResultHandler {
    /**
     * Values 1, 2 and 3 select a page; any other value leaves no fragment and an empty title.
     */
    private var pageIndex     = 0
    var fromDate: Calendar?   = null
    var toDate: Calendar?   = null
    /**
     * Replaced on every commitFragment, and null until one runs or for an unknown index, so the
     * share icon and date refresh then do nothing.
     */
    private var currentFragment: BaseFragment? = null
    /**
     * Set from the "return" extra; only when it is true does finishIfReturned offer to close with
     * RESULT_OK.
     */
    private var returned = false

    companion object {
        /**
         * Opens url in Browser, adding the primary bearer header to the bundle when
         * ApiServiceFactory has one; otherwise the bundle is passed empty.
         */
        fun openWebPage(context: Context , url: String) {
            val headers = Bundle()
            val authHeader = ApiServiceFactory.primaryBearerHeader
            if(authHeader != null) {
                headers.putString(authHeader.first, authHeader.second)
            }
            Browser.openUrl(context, url, headers)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments)

        readIntentExtras()
    }

    fun setupActionBar() {
        setActionBarTitleRes(when(pageIndex) {
            1 -> R.string.pay_request
            2 -> R.string.cash_pay_recipe
            3 -> R.string.online_payment
            else -> R.string.empty_item_value
        })
        // Only the online payments page gets the info icon, and it is added before the share icon.
        if(pageIndex == 3) {
            addLeftIcon(R.drawable.icon_info_white) {
                DialogHelper.showMessageDialog(this, "", getString(R.string.online_payment_info), getString(R.string.close))
            }
        }
        addLeftIcon(R.drawable.icon_share) {
            val fragment = currentFragment

            // Check if the fragment implements the interface
            if(fragment is ScreenshotProvider) {
                fragment.takeScreenshot()
            }
        }
    }

    /**
     * Returns a new instance on each call, so committing again rebuilds the list from scratch.
     */
    fun createPageFragment(pageIndex: Int): BaseFragment? {
        when(pageIndex) {
            1 -> return PaymentRequestsFragment()
            2 -> return ReceiptsFragment()
            3 -> return OnlinePaymentsFragment()
        }
        return null
    }

    fun readIntentExtras() {
        try {
            // extras!! throws when the intent has no extras, and the catch below turns that into
            // an error message and finish; if extras exist but hold no pageIndex, the page
            // defaults to 3.
            pageIndex = intent.extras!!.getInt("pageIndex", 3)
            returned = intent.extras!!.getBoolean("return")
            // A returned launch always shows the online payments page, which asks, once loaded,
            // whether to go on to the order (finishIfReturned).
            if(returned) {
                pageIndex = 3
            }
            initPage()
        }
        catch (ex: Exception) {
            showMessageRes(R.string.error_occurred)
            finish()
        }
    }

    fun initPage(){
        // With scheme data no fragment is committed here, and currentFragment stays null until
        // onNewIntent commits one.
        if(isLaunchedDirectly())
            commitFragment()

        setupAddButton()
        setupActionBar()
        setupDateTags()
    }

    // True unless the intent carries data with a scheme (e.g. a link)
    fun isLaunchedDirectly(): Boolean {
        return intent?.data?.scheme == null
    }

    fun setupAddButton() {
        addButton.setOnClickListener {
            when(pageIndex) {
                1 -> showPaymentRequestTypeDialog()
                // Request code 1 here and code 2 for payment requests are the two codes that
                // onActivityResult reloads on.
                2 -> startActivityForResult(createIntent(AddReceiptPage::class.java, Bundle()), 1)
                else -> {
                    // Page 3 and any unknown index open the page picker instead of an add screen.
                    UiHelper.showPagePicker(this@PaymentsPage, "payments_page")
                }
            }
        }
    }

    fun commitFragment() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = createPageFragment(pageIndex)
        currentFragment = fragment
        if(fragment != null)
            fragmentTransaction.replace(R.id.frameLayout, fragment)
        // Committed even when fragment is null, which leaves the frame as it was.
        fragmentTransaction.commit()
    }

    fun setupDateTags() {
        // The date filter is shown on pages 1 and 2 only.
        dateTagView.setVisibilityState(pageIndex != 3)
        // Pages 1 and 3 start with tag 2 selected, copy its range into fromDate/toDate and cannot
        // clear the tag; page 2 starts with no preset range.
        if(pageIndex != 2){
            dateTagView.setSelectedTag(2)
            fromDate = dateTagView.fromDate
            toDate = dateTagView.toDate
            dateTagView.canDeselectTag = false
        }
        // On each range change the fields are updated before the current fragment's onRefresh
        // runs.
        dateTagView.setOnDateChangeListener { from, to ->
            fromDate = from
            toDate = to
            currentFragment?.onRefresh()
        }
    }

    fun showPaymentRequestTypeDialog() {
        val items = arrayListOf(getString(R.string.payment_request_normal), getString(R.string.payment_request_fast))
        DialogHelper.showListDialog(this@PaymentsPage, items, object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(pos: Int) {
                // Position 0 opens the normal request form; any other position opens the fast one.
                if(pos == 0) {
                    startActivityForResult(createIntent(AddNormalPaymentRequestPage::class.java, Bundle()), 2)
                } else {
                    startActivityForResult(createIntent(AddFastPaymentRequestPage::class.java, Bundle()), 2)
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if(isLaunchedDirectly())
            openPageFragment()
    }

    fun openPageFragment() {
        DialogHelper.showLoading(this)
        // Shows the loading dialog for 3000 ms, then commits a fresh fragment and dismisses the
        // dialog; the Handler posts to the looper of the thread that created it.
        Handler().postDelayed({
            commitFragment()
            DialogHelper.dismissLoading()
        }, 3000)
    }

    fun finishIfReturned() {
        if( !returned )
            return

        DialogHelper.showConfirmDialog(this, description = getString(R.string.do_you_want_continue_to_order), onYes = {
            setResult(Activity.RESULT_OK)
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful returns from the add screens (codes 1 and 2) reload the list; every
        // result, these included, is then passed to handleActivityResult.
        if((requestCode == 2 || requestCode == 1) && resultCode == Activity.RESULT_OK)
            openPageFragment()
        handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // When this is the only activity in its task, back opens HomePage first so that leaving
        // this page does not close the app.
        if(isTaskRoot) {
            startActivity2(HomePage::class.java)
            finish()
        }
        else {
            super.onBackPressed();
        }
    }
}
