/*
 * Shows the user's login history as a paged list of rows with date, IP, browser and OS. onCreate
 * sets the layout, the toolbar and a new HistoryAdapter, which fetches each page from
 * AuthenticationRepository and builds rows through buildItemView.
 */
package com.cylaren.trader.controller.user

import app.ui.PaginatedListAdapter
import activity.BaseActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.normalizeDate
import app.media.DialogHelper
import app.dto.AuthenticationHistoryDto
import user.AuthenticationRepository
import app.context.ViewIds

class AuthenticationHistoryPage : BaseActivity() {

    private fun showGuideDialog(v: View?) {
        DialogHelper.showMessageDialog(
            this, "",
            getString(R.string.authentication_history_guide),
            getString(R.string.close)
        )
    }

    private fun buildItemView(dto: AuthenticationHistoryDto): View {
        val view = inflateItem(R.layout.layout_authentication_history_item)
        view.findViewById<TextView>(ViewIds.loginDateTextView).text =
            dto.loginDate.normalizeDate().let { if (it.isBlank()) "--" else it }
        view.findViewById<TextView>(ViewIds.ipAddressTextView).text = dto.ip
        view.findViewById<TextView>(ViewIds.browserDeviceTextView).text = dto.browser
        view.findViewById<TextView>(ViewIds.osTextView).text = dto.os
        return view
    }

    private fun setupToolbar() {
        setActionBarTitleRes(R.string.authentication_history)
        // The help icon opens a dialog with the localized guide text and a close button.
        addLeftIcon(R.drawable.icon_help_white) { showGuideDialog(it) }
    }

    private fun initViews() {
        setupToolbar()
        loadHistory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any child result of RESULT_OK reloads the list, whatever the request code.
        if (resultCode == RESULT_OK) loadHistory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication_history)
        initViews()
    }

    private fun loadHistory() {
        // Each call installs a new adapter, dropping the pages the previous adapter had loaded.
        findViewById<ListView>(ViewIds.listView).adapter = HistoryAdapter(this)
    }

    inner class HistoryAdapter(activity: Activity) : PaginatedListAdapter(activity) {
        /**
         * On success the DTO list is copied into an ArrayList<Any> for PageResult; the onResult
         * handler passes null to the same callback.
         */
        override fun loadPage(i: Int, onReceivedData: (PageResult?) -> Unit) {
            // Pages of 30 entries each
            AuthenticationRepository().getHistory(i, 30)
                .runOn(lifecycleScope, null)
                .onSuccess { onReceivedData(PageResult(false, ArrayList<Any>(it))) }
                .onResult { onReceivedData(null) }
        }

        override fun createItemView(dto: Any?, i: Int): View {
            // loadPage only supplies AuthenticationHistoryDto items, so this cast holds for its
            // pages.
            return buildItemView(dto as AuthenticationHistoryDto)
        }
    }
}
