/*
 * Search list of sectors with a leading "all sectors" entry, built once from SessionState.records
 * and filtered by name on every load. Each row carries the whole Sector as JSON in additionalText,
 * next to its name.
 */
package com.cylaren.trader.controller.marketwatch

import app.order3.Sector
import app.ui.PaginatedListAdapter
import app.settings2.SessionState
import adapter.FlaggedList
import base.SearchListPage
import base.ListItem
import com.cylaren.asatrader.R
import com.google.gson.Gson

class SearchSectorsPage : SearchListPage() {
    /**
     * Built on the first loadData call and reused for every later query.
     */
    private var sectorsState: FlaggedList? = null

    override fun toListItem(item: Any): ListItem {
        item as Sector
        return ListItem(
            additionalText = Gson().toJson(item),
            title = item.name
        )
    }

    override fun loadData(onReceivedData: (PaginatedListAdapter.PageResult) -> Unit) {
        if (sectorsState == null) {
            sectorsState = FlaggedList(
                false,
                ArrayList<Any>(listOf(Sector().apply {
                    id = -1
                    name = getString(R.string.all_sectors)
                }) + (SessionState.records ?: emptyList()))
            )
        }
        val state = sectorsState!!
        // The filter is a case-sensitive contains on the name, so an empty query returns every
        // sector. For example, "Bank" matches "Banking" but not "banking".
        onReceivedData(PaginatedListAdapter.PageResult(
            state.enabled, ArrayList(state.objects.filter { (it as Sector).name.contains(searchQuery) })
        ))
    }

    override fun isAutoScroll(): Boolean= true

    override fun getDelayMillis(): Long =500
}
