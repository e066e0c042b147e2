package com.cylaren.trader.controller.asset

import app.ui.PaginatedListAdapter
import base.BaseListActivity
import base.ListItem
import com.google.gson.Gson
import app.dto.Security
import app.data.repository.ErrorLogger
import trader.repository.request.SearchSecurityRepository

class SearchNormalsPage : BaseListActivity() {

    //region database

    override fun loadPage(onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
        // Returns at most 20 matches as a single page; no further pages are requested.
        SearchSecurityRepository().searchNormals(searchText, 20)
            .logError(ErrorLogger("searchNormalsPage"))
            .withActivityOf(requestScope, this)
            .onSuccess {
                onReceivedData(PaginatedListAdapter.PageResult(false, it as ArrayList<Any>))
            }
            .onFailure {
                onReceivedData(null)
            }
    }

    override fun createListItem(item: Any): ListItem {

        item as Security

        return ListItem(
            tag = Gson().toJson(item),
            title = item.companyName.trim(),
            subtitle = item.name,
            note = item.marketTitle,
            isActive = item.isActive,
            hasPopup = true
        )
    }

    //endregion
}
