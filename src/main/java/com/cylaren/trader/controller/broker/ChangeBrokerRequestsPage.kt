/*
 * Lists the customer's change-broker requests in a paged list and lets them add a request on
 * another screen or cancel one after confirming. refreshList always installs a new RequestAdapter,
 * whose loadPage asks ChangeBrokerRepository for pages of 30 requests sorted by Date descending.
 * Both a RESULT_OK coming back from the add screen and a successful cancel call refreshList, so
 * the list is rebuilt and its pages are loaded again.
 */
package com.cylaren.trader.controller.broker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import app.data.repository.ErrorLogger
import app.dto.ChangeBrokerRequestDto
import app.media.DateUtils
import app.media.DialogHelper
import app.ui.PaginatedListAdapter
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import trader.repository.request.ChangeBrokerRepository

/** The customer's change-broker requests, newest first; new ones are added on [AddChangeBrokerRequestPage]. */
class ChangeBrokerRequestsPage : BaseActivity() {

    /**
     * Wires the add button, then builds the list once; further reloads come only from refreshList
     * calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_broker_requests)
        setActionBarTitleRes(R.string.change_broker)
        findViewById<View>(R.id.addButton).setOnClickListener {
            // The screen is started for a result with request code 1, so that its outcome reaches
            // onActivityResult.
            startActivityForResult2(AddChangeBrokerRequestPage::class.java, 1)
        }
        refreshList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked. Any screen started for a result from here that returns
        // RESULT_OK reloads the list, and any other result code leaves the list as it is.
        if (resultCode == RESULT_OK) refreshList()
    }

    private fun refreshList() {
        // Sets a new adapter instead of notifying the old one. The old adapter's loaded pages are
        // dropped, and the new one loads its pages again through loadPage.
        findViewById<ListView>(R.id.listView).adapter = RequestAdapter(this)
    }

    private fun cancelRequest(item: ChangeBrokerRequestDto) {
        // Nothing is sent until the user confirms. The cancel call yields a Boolean: true reloads
        // the list, and false shows the generic error message.
        DialogHelper.showConfirmDialog(this, description = getString(R.string.cancel_change_broker_request_confirm)) {
            ChangeBrokerRepository().cancelChangeBroker(item.id)
                .enableLoading()
                .enableErrorToast()
                .addHandler(ErrorLogger("changeBrokerRequestsPage"))
                .runOn(lifecycleScope, this)
                .onSuccess { if (it) refreshList() else showMessageRes(R.string.error_occurred) }
        }
    }

    /**
     * Inner class, so loadPage can run requests on the page's lifecycleScope and items can call
     * cancelRequest.
     */
    private inner class RequestAdapter(activity: Activity) : PaginatedListAdapter(activity) {
        override fun loadPage(page: Int, callback: (PageResult?) -> Unit) {
            // Passes two nulls, the sort JSON {"Date":"desc"} for newest first, the empty filter
            // "{}", the page number the adapter asks for and a page size of 30.
            ChangeBrokerRepository().getChangeBrokerRequests(null, null, """{"Date":"desc"}""", "{}", page, 30)
                .addHandler(ErrorLogger("changeBrokerRequestsPage"))
                .runOn(lifecycleScope, this@ChangeBrokerRequestsPage)
                .onSuccess {
                    // The repository's data list is handed over as a list of Any, and
                    // createItemView casts each item back to ChangeBrokerRequestDto.
                    // hasMorePages(page) tells the adapter whether another page follows.
                    @Suppress("UNCHECKED_CAST")
                    callback(PageResult(it.hasMorePages(page), it.data as ArrayList<Any>))
                }
                .onResult { callback(null) }
        }

        /**
         * The item must be a ChangeBrokerRequestDto; any other item makes the cast throw.
         */
        override fun createItemView(item: Any?, position: Int): View {
            val request = item as ChangeBrokerRequestDto
            return inflateItem(R.layout.layout_change_broker_request_item).apply {
                findViewById<TextView>(R.id.titleTextView).text = request.securityName
                // Blank parts are dropped before joining, so there is no dangling separator:
                // company "A" with a blank market shows just "A", and both blank shows an empty
                // line.
                findViewById<TextView>(R.id.descriptionTextView).text =
                    listOf(request.companyName, request.marketTitle).filter { it.isNotBlank() }.joinToString(" - ")
                findViewById<TextView>(R.id.dateTextView).text = DateUtils.toPersianDate(request.date)
                // Shows detailDescription, or reasonDescription when the detail is blank or only
                // whitespace.
                findViewById<TextView>(R.id.statusTextView).text =
                    request.detailDescription.ifBlank { request.reasonDescription }
                findViewById<Button>(R.id.cancelButton).apply {
                    // cancelRequest is a nullable Boolean. Only true passes true to
                    // setVisibilityState; null and false both pass false.
                    setVisibilityState(request.cancelRequest == true)
                    setOnClickListener { cancelRequest(request) }
                }
            }
        }
    }
}
