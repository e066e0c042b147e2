/*
 * Lists the user's support tickets page by page and opens either a single ticket or the new-ticket
 * form. TicketListAdapter asks TicketRepository for each page and builds the rows with
 * createTicketView. Tapping a row serialises that ticket to JSON for TicketPage. Each reload
 * installs a fresh adapter on the list rather than clearing the old one. Returning from
 * AddTicketPage with RESULT_OK starts a delayed reload while the swipe spinner shows.
 */
package com.cylaren.trader.controller.ticket

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.PaginatedListAdapter
import app.data.repository.ErrorLogger
import activity.BaseActivity
import activity.BaseActivity.BundleBuilder
import com.google.gson.Gson
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.media.DateUtils
import app.context.ViewIds
import app.dto.Ticket as TicketDto
import ticket.TicketRepository

class TicketsPage : BaseActivity() {

    private fun openTicket(item: TicketDto, view: View) {
        val json = Gson().toJson(item)
        // The key "data" must match the one TicketPage.loadTicketFromIntent reads back.
        startActivityWithBundle(TicketPage::class.java, BundleBuilder().putString("data", json.toString()))
    }

    private fun createTicketView(ticket: TicketDto): View {
        return inflateItem(R.layout.layout_ticket_item).apply {
            setOnClickListener { view ->
                openTicket(ticket, view)
            }
            findViewById<TextView>(ViewIds.ticketTitleTextView).text = ticket.subject
            findViewById<TextView>(ViewIds.ticketDateTimeTextView).text =
                DateUtils.toPersianDate(ticket.ticketDateTime)
            findViewById<TextView>(ViewIds.ticketConditionTextView).text = ticket.stateTitle
        }
    }

    private fun onRefreshTickets() {
        loadTickets()
        // The spinner is hidden as soon as the new adapter is set, without waiting for any data.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
    }

    private fun loadTickets() {
        // A new adapter replaces the old one each time. The refresh listener is also registered
        // again on every call and replaces the previous one.
        findViewById<ListView>(ViewIds.listView).adapter = TicketListAdapter(this@TicketsPage)
        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).setOnRefreshListener { onRefreshTickets() }
    }

    private fun onAddClick(view: View) {
        // Request code 1 is never checked in onActivityResult, so any RESULT_OK return reloads the
        // list.
        startActivityForResult2(AddTicketPage::class.java, 1)
    }

    private fun setupFab() {
        val addButton = findViewById<FloatingActionButton>(ViewIds.addButton)
        addButton.setOnClickListener { onAddClick(it) }
    }

    private fun setToolbarTitle() {
        setActionBarTitleRes(R.string.requests_archive)
    }

    private fun initViews() {
        loadTickets()
        setupFab()
        setToolbarTitle()
    }

    //region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tickets)
        initViews()
    }

    private fun refreshTickets() {
        findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = true
        // The spinner shows for one second, then the list is rebuilt and the spinner is hidden
        // again.
        Handler().postDelayed({
            loadTickets()
            findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).isRefreshing = false
        }, 1.secondsToMillis())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK returns early, so super is not called in that case.
        if (resultCode != RESULT_OK) return
        refreshTickets()
        super.onActivityResult(requestCode, resultCode, data)
    }
    //endregion

    //region Adapter
    inner class TicketListAdapter(activity: Activity) : PaginatedListAdapter(activity) {
        override fun loadPage(page: Int, onReceivedData: (PageResult?) -> Unit) {
            TicketRepository().getTickets(
                """{"TicketDateTime":"desc"}""",
                page,
                30,
            )
                .runOn(lifecycleScope, this@TicketsPage).addHandler(ErrorLogger("ticketsPage"))
                .onSuccess {
                    // Whether more pages follow is decided by the response's hasMorePages for this
                    // page number.
                    val hasMore = it.hasMorePages(page)
                    val list = it.data as ArrayList<Any>
                    onReceivedData(PageResult(hasMore, list))
                }
                .onResult { onReceivedData(null) }

        }

        override fun createItemView(item: Any?, position: Int): View {
            // Every item is cast to TicketDto, matching the list that loadPage builds.
            return createTicketView(item as TicketDto)
        }
    }
    //endregion
}
