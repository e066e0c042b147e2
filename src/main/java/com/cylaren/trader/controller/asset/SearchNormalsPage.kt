/*
 * Searches securities by the query typed into SearchActivity and shows each match as a search
 * item.
 */
package com.cylaren.trader.controller.asset

import app.ui.PaginatedListAdapter
import base.SearchActivity
import base.SearchItem
import com.google.gson.Gson
import app.dto.Security
import app.data.repository.ErrorLogger
import trader.repository.request.SearchSecurityRepository

class SearchNormalsPage : SearchActivity() {

    //region database

    override fun loadSearchResults(onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
        // Asks for up to 20 matches.
        SearchSecurityRepository().searchNormals(searchQuery, 20)
            .addHandler(ErrorLogger("searchNormalsPage"))
            .runOn(requestScope(), this)
            .onSuccess {
                // Results come back as one page, and false tells the adapter there are no more
                // pages.
                onReceivedData(PaginatedListAdapter.PageResult(false, it as ArrayList<Any>))
            }
            .onResult {
                onReceivedData(null)
            }
    }

    override fun createSearchItem(item: Any): SearchItem {

        item as Security

        // The whole Security is serialized to JSON in data. The trimmed company name, the name and
        // the market title fill the visible fields.
        return SearchItem(
            data = Gson().toJson(item),
            accountNumber = item.companyName.trim(),
            accountName = item.name,
            details = item.marketTitle
        )
    }

    //endregion
}
