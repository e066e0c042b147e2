/*
 * Handles taps on the fixed and scrollable tradable buttons. Each tap opens the customer financial
 * panel over a blurred page and fills it from CustomerRepository.loadStatus. A progress bar shows
 * until the response arrives. A successful status wires the info button and the tabs. A failed
 * request hides the panel again and shows the error.
 */
package com.cylaren.trader.controller.order.offline

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.cylaren.asatrader.R
import com.google.android.material.tabs.TabLayout

import app.base.trader.data.model.CustomerStatus
import app.base.trader.data.remote.api.CustomerRepository
import app.base.trader.ui.common.ResponseLogger
import app.base.trader.ui.customer.InfoClickListener
import app.base.trader.ui.customer.TabSelectionListener
import kotlinx.android.synthetic.main.activity_add_offline_order.*
import toolkit.core.common.network.ResponseCallback
import toolkit.core.common.network.ResponseDto

class TradableButtonListener(
    val button: LinearLayout,
    val order: AddOfflineOrder
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Only the scrollable button scrolls the page first, to the offset where the fixed buttons
        // take over.
        if (button.id == R.id.scrollableTradableButton) {
            AddOfflineOrder.scrollMainList(order)
        }
        AddOfflineOrder.showBlurOverlay(order)
        order.customerFinancialLayout.visibility = View.VISIBLE
        // The close button inside the panel hides both the panel and the blur.
        order.customerFinancialLayout.findViewById<LinearLayout>(R.id.tradableCloseButton).setOnClickListener {
            AddOfflineOrder.hideCustomerFinancial(order)
        }
        // The table stays hidden, with the progress bar in its place, until the response arrives.
        order.customerFinancialLayout.findViewById<LinearLayout>(R.id.tableLayout).visibility = View.INVISIBLE
        order.customerFinancialLayout.findViewById<ProgressBar>(R.id.progressLayout).visibility = View.VISIBLE

        CustomerRepository.loadStatus(object : ResponseCallback {

            override fun onResponse(response: ResponseDto) {
                ResponseLogger.log("addOfflineOrderPage", response)
                order.customerFinancialLayout.findViewById<LinearLayout>(R.id.tableLayout).visibility = View.VISIBLE
                order.customerFinancialLayout.findViewById<ProgressBar>(R.id.progressLayout).visibility = View.GONE

                // A successful response whose body cannot be parsed leaves the panel open and
                // unfilled.
                if (response.isSuccessful()) {
                    val customerStatus = response.parse(CustomerStatus::class.java)
                    if (customerStatus != null) {
                        val financialView: View = order.customerFinancialLayout
                        financialView.findViewById<ImageView>(R.id.infoButton)
                            .setOnClickListener(InfoClickListener(order))
                        financialView.findViewById<TabLayout>(R.id.tabLayout)
                            .addOnTabSelectedListener(TabSelectionListener(financialView, customerStatus))
                        // The listener is added before tab 1 is selected, so this selection
                        // reaches TabSelectionListener with the parsed status.
                        financialView.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.select()
                    }
                } else {
                    // A failed request closes the panel and blur before the error is shown.
                    AddOfflineOrder.hideCustomerFinancial(order)
                    order.showError(response.errorMessage(order))
                }
            }

            override fun handlesError(): Boolean = true

            override fun getProgressActivity(): Activity? = null
        })
    }
}
