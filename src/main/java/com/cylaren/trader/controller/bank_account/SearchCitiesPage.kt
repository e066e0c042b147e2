/*
 * Search screen where the user picks one city from results matching the typed text.
 * loadSearchResults asks the bank repository for cities matching searchQuery and hands them to the
 * base search screen. createSearchItem turns each City into a search item that carries the city as
 * JSON, and createItemView draws that item and passes taps on to onItemSelected. Search is
 * enabled, with a 500 ms delay and a city-name hint.
 */
package com.cylaren.trader.controller.bank_account

import android.view.View
import android.widget.TextView
import app.ui.PaginatedListAdapter
import com.cylaren.asatrader.R
import com.google.gson.Gson
import app.dto.City

class SearchCitiesPage : base.SearchActivity() {

    override fun createSearchItem(item: Any): base.SearchItem {
        val city = item as City
        // The whole City is serialized so the chosen item carries all of its fields, not just the
        // two titles shown.
        val data = Gson().toJson(item).toString()
        return base.SearchItem(
            data,
            null,
            city.title,
            city.provinceTitle
        )
    }

    override fun createItemView(item: base.SearchItem): View {
        return inflateItem(R.layout.layout_account_item).apply {
            findViewById<TextView>(R.id.accountNumberTextView).text = item.accountNumber
            findViewById<TextView>(R.id.accountNameTextView).text = item.accountName

            setOnClickListener {
                onItemClicked(item)
            }
        }
    }

    private fun onItemClicked(item: base.SearchItem) {
        onItemSelected(item)
    }

    override fun loadSearchResults(onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
        // The query runs in requestScope(). On success every match is sent as a single PageResult,
        // with a copy of the list. The onResult handler passes null to the same callback.
        bank.BankListRepository()
            .searchCities(searchQuery)
            .runOn(requestScope(), this)
            .onSuccess {
                onReceivedData(
                    PaginatedListAdapter.PageResult(
                        false,
                        ArrayList(it)
                    )
                )
            }
            .onResult {
                onReceivedData(null)
            }
    }

    override fun getSearchHint(): String {
        return getString(R.string.search_city_name)
    }

    override fun getSearchDelayMillis(): Long {
        return 500
    }

    override fun isSearchEnabled(): Boolean {
        return true
    }
}
