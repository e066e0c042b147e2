/*
 * Hosts four message tabs in one frame. The fragment is replaced with a new one whenever the tab
 * changes, the search text changes or all messages are marked read, so each list reloads with the
 * current searchText. The first two tab titles carry unread counts from MessageRepository, set by
 * updateBadges and by the callbacks of the first two fragments. tabChanging lets selectDefaultTab
 * switch to tab 0 only once, until setTabChanging(true) arms it again.
 */
package com.cylaren.trader.controller.message

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import activity.BaseActivity
import app.data.repository.MessageRepository
import app.messages.AccountListFragment
import app.messages.BaseMessageFragment
import app.messages.MarketMessagesFragment
import app.messages.PersonalMessagesFragment
import app.messages.PublicMessagesFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.localizeNumber
import com.google.android.material.tabs.TabLayout
import util.ViewUtils

/**
 * The message inbox: personal, broker, market and account messages in tabs, with a search box
 * (extra "searchText") that each tab reads through [searchTitle] and [searchText].
 */
class MessagesPage : BaseActivity() {

    var searchTitle = ""
    var searchText = ""
    /**
     * Starts true, so the first selectDefaultTab call switches tabs.
     */
    private var tabChanging = true
    /**
     * Order matches the tab positions, createFragment indexes and setTabCount indexes.
     */
    private val titles = intArrayOf(R.string.personal_messages, R.string.broker_messages, R.string.market_messages, R.string.account_messages)
    private lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        setActionBarTitleRes(R.string.messages)
        // The caller reads RESULT_OK as "unread counts may have changed".
        setResult(RESULT_OK)
        searchText = intent.getStringExtra("searchText") ?: ""
        tabLayout = findViewById(R.id.tabLayout)
        // Tabs are added unselected, so no fragment is created until a tab is selected at the end
        // of onCreate.
        titles.forEach { tabLayout.addTab(tabLayout.newTab().setText(it), false) }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showFragment()
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        val searchEditText = findViewById<EditText>(R.id.searchEditText)
        searchEditText.setText(searchText)
        // Every text change stores the text and recreates the current tab's fragment.
        ViewUtils.onTextChanged(searchEditText) {
            searchText = searchEditText.text.toString()
            showFragment()
        }
        findViewById<ImageView>(R.id.markAllReadButton).setOnClickListener {
            MessageRepository.clearUnread()
            updateBadges()
            showFragment()
        }
        updateBadges()
        // The broker tab opens first; an empty broker list hands over to the default tab.
        tabLayout.getTabAt(1)?.select()
    }

    /**
     * Returns a new fragment on each call. Only the first two fragments get a callback that
     * updates their tab's badge.
     */
    private fun createFragment(index: Int): BaseMessageFragment = when (index) {
        0 -> PersonalMessagesFragment { setTabCount(0, it) }
        1 -> PublicMessagesFragment { setTabCount(1, it) }
        2 -> MarketMessagesFragment()
        else -> AccountListFragment()
    }

    /** Shows the selected tab's list anew, so it reloads with the current search. */
    fun showFragment() {
        // Skips the change while finishing or after state is saved, because committing a
        // transaction then throws IllegalStateException.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, createFragment(tabLayout.selectedTabPosition.coerceAtLeast(0)))
            .commit()
    }

    fun selectDefaultTab() {
        // Runs at most once while tabChanging is false.
        if (!tabChanging) return
        tabChanging = false
        tabLayout.getTabAt(0)?.select()
    }

    fun setTabChanging(changing: Boolean) {
        tabChanging = changing
    }

    fun setMarkAllReadEnabled(enabled: Boolean) {
        findViewById<ImageView>(R.id.markAllReadButton).isEnabled = enabled
        // A disabled button is dimmed to 0.4 alpha.
        findViewById<ImageView>(R.id.markAllReadButton).alpha = if (enabled) 1f else 0.4f
    }

    fun updateBadges() {
        // Tab 0 shows type-3 unread messages and tab 1 shows type-1. A zero count becomes null and
        // leaves the plain title.
        setTabCount(0, MessageRepository.countUnreadType3().takeIf { it > 0 }?.localizeNumber())
        setTabCount(1, MessageRepository.countUnreadType1().takeIf { it > 0 }?.localizeNumber())
    }

    private fun setTabCount(index: Int, count: String?) {
        val title = getString(titles[index])
        // With a count, the title becomes "title (count)", for example "title (5)" with localized
        // digits.
        tabLayout.getTabAt(index)?.text = if (count == null) title else "$title ($count)"
    }
}
