/*
 * Loads the fund list once when the screen is created and shows the fund names. Tapping a fund
 * offers a two-item choice between that fund's requests page and its turnover page. A
 * FundResult.Error shows its message instead of a list.
 */
package com.cylaren.trader.controller.fund

import activity.BaseActivity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.data.fund.FundRepository
import app.data.fund.FundResult
import app.dto.FundDto
import app.media.DialogHelper
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.google.gson.Gson

/** The funds hub: lists the funds and opens a fund's requests or its turnover. */
class FundsPage : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_funds)
        setActionBarTitleRes(R.string.funds)
        // The loading indicator and error toast cover the request. A Success carrying null data is
        // shown as an empty list.
        FundRepository().getFunds().enableLoading().enableErrorToast().runOn(lifecycleScope, this)
            .onSuccess { result: FundResult<List<FundDto>?> ->
                when (result) {
                    is FundResult.Success -> showFunds(result.data.orEmpty())
                    is FundResult.Error -> showMessage(result.message)
                }
            }
    }

    private fun showFunds(funds: List<FundDto>) {
        // The empty text is visible only when there are no funds.
        findViewById<TextView>(R.id.emptyTextView).setVisibility(if (funds.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE)
        val list = findViewById<ListView>(R.id.listView)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, funds.map { it.name })
        // The click position indexes the same funds list that built the adapter's names, so row
        // and fund match.
        list.setOnItemClickListener { _, _, position, _ -> openFund(funds[position]) }
    }

    private fun openFund(fund: FundDto) {
        val pages = arrayListOf(getString(R.string.fund_requests), getString(R.string.fund_turnover))
        DialogHelper.showListDialog(this, pages, object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(position: Int) {
                // Position 0 opens the requests page with the fund id as JSON under "id". Any
                // other position opens the transactions page with the raw id under "typeId". The
                // two pages take the id in different forms.
                if (position == 0) startActivity(createIntent(FundRequestsPage::class.java, bundleOf("id" to Gson().toJson(fund.id))))
                else startActivity(createIntent(FundTransactionsPage::class.java, bundleOf("typeId" to fund.id)))
            }
        })
    }
}
