/*
 * Provides the bank search list on top of SearchActivity. It queries banks by the current search
 * text and shows one row per bank name. Each row item carries its bank serialized by Gson as JSON
 * in its data field, and tapping a row passes that item to onItemSelected.
 */
package com.cylaren.trader.controller.bank_account

import android.view.View
import android.widget.TextView
import bank.BankListRepository
import base.SearchActivity
import base.SearchItem
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import app.dto.BankDto
import com.google.gson.Gson
import app.context.ViewIds
import app.ui.PaginatedListAdapter

class SearchBanksPage : SearchActivity() {


    override fun loadSearchResults(onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
        // All banks matching searchQuery are delivered as a single PageResult with false as its
        // flag. The onResult handler reports null instead.
        BankListRepository().searchBanks(searchQuery)
            .runOn(requestScope(), this)
            .onSuccess { models ->
                onReceivedData(PaginatedListAdapter.PageResult(false, ArrayList(models)))
            }.onResult {
                onReceivedData(null)
            }
    }

    override fun getSearchHint(): String {
        return getString(R.string.search_bank_name)
    }

    override fun getSearchDelayMillis(): Long {
        // Search waits 500 ms after input before querying.
        return 500
    }

    override fun isSearchEnabled(): Boolean {
        return true
    }

    override fun createSearchItem(item: Any): SearchItem {
        // The cast throws if the list holds anything other than BankDto.
        val it = item as BankDto
        return SearchItem(
            data = Gson().toJsonTree(item).toString(),
            accountName = it.name
        )
    }

    override fun createItemView(item: SearchItem): View {
        val itemView = inflateLayout(R.layout.layout_account_item)
        // The bank name is placed in the account-number text view, and the account-name view is
        // hidden.
        itemView.findViewById<TextView>(ViewIds.accountNumberTextView).text = item.accountName
        itemView.findViewById<TextView>(ViewIds.accountNameTextView).hide()
        itemView.setOnClickListener {
            onItemSelected(item)
        }
        return itemView
    }

}
