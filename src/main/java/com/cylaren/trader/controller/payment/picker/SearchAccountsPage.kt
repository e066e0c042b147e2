/*
 * Searches broker bank accounts through BrokerBankAccountRepository and shows them as selectable
 * rows in a SearchActivity. Each result becomes a SearchItem carrying the Gson JSON of the
 * account, its number and a details text. The row click hands that item to onItemSelected.
 */
package com.cylaren.trader.controller.payment.picker

import android.view.View
import android.widget.TextView
import base.SearchActivity
import base.SearchItem
import app.context.ViewIds
import app.data.bankaccount.BrokerBankAccountRepository
import app.data.repository.ErrorLogger
import app.dto.BrokerAccountDto
import app.ui.PaginatedListAdapter.PageResult
import com.cylaren.asatrader.R
import com.google.gson.Gson

class SearchAccountsPage : SearchActivity() {
	override fun createSearchItem(item: Any): SearchItem {
		val brokerAccount = item as BrokerAccountDto
		// The details text is the bank account title, followed by a newline and the sheba value
		// only when sheba is non-null and non-empty. For example, title "A" with no sheba gives
		// just "A".
		return SearchItem(
			data = Gson().toJson(item),
			accountNumber = brokerAccount.accountNumber,
			details = "${brokerAccount.bankAccountTitle}${
				if(brokerAccount.sheba.orEmpty().isNotEmpty())
					"\n" + brokerAccount.sheba
				else
					""
			}"
		)
	}

	override fun createItemView(item: SearchItem): View {
		val view = inflateLayout(R.layout.layout_account_item)
		// The details text goes in accountNumberTextView and the account number in
		// accountNameTextView.
		view.findViewById<TextView>(ViewIds.accountNumberTextView).text = item.details
		view.findViewById<TextView>(ViewIds.accountNameTextView).text = item.accountNumber
		view.setOnClickListener { onItemSelected(item) }
		return view
	}

	override fun loadSearchResults(onReceivedData: (PageResult?) -> Unit) {
		// The query is the activity's current searchQuery. Results are delivered as a single
		// PageResult with a false flag, and the onResult callback reports null.
		BrokerBankAccountRepository()
			.getBrokerAccounts(searchQuery)
			.addHandler(ErrorLogger("accountsPage"))
			.runOn(requestScope(), this)
			.onSuccess {
				onReceivedData(PageResult(false, it as ArrayList<Any>))
			}
			.onResult {
				onReceivedData(null)
			}
	}

	override fun getSearchHint(): String = getString(R.string.search_bank_and_branch_name)
	/**
	 * Returns 500 ms as the search delay used by SearchActivity.
	 */
	override fun getSearchDelayMillis(): Long = 500
	override fun isSearchEnabled(): Boolean = true
}
