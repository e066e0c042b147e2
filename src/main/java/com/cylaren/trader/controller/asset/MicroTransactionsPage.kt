/*
 * Reads the security id and name from the intent, then sets the title, the date-range tag and the
 * tabs. Each tab selection creates a new fragment, gives it the security id as an argument and
 * puts it in the frame layout. A date change is stored in fromDate and toDate, and the current
 * fragment is asked to refresh.
 */
package com.cylaren.trader.controller.asset

import android.os.Bundle
import androidx.fragment.app.Fragment
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.view.DateTagView
import com.google.android.material.tabs.TabLayout
import co.belnetro.helper.ui.fragment.BaseFragment
import app.portfolio.assets.AggregatedTransactionsFragment
import app.portfolio.assets.AssetTransactionsFragment
import app.portfolio.assets.BaseTransactionsFragment
import app.context.ViewIds
import java.util.Calendar
import util.ViewUtils

/**
 * Shows the transactions of one instrument in tabs, filtered by a date range.
 */
class MicroTransactionsPage : BaseActivity() {

    private var instrumentName = ""
    private var securityId = 0L
    /**
     * The fragment most recently created for a tab. Date changes are sent to it.
     */
    private var currentFragment: Fragment? = null
    /**
     * These are public, so fragments can read them. They are written by the date tag listener.
     */
    var fromDate: Calendar? = null
    var toDate: Calendar? = null

    //region tab

    fun createTabFragment(position: Int): Fragment? {

        // Position 0 shows per-asset transactions and position 1 shows aggregated transactions.
        // Any other position gets a plain BaseFragment.
        val fragment = when (position) {
            0 -> AssetTransactionsFragment()
            1 -> AggregatedTransactionsFragment()
            else -> BaseFragment()
        }

        // This is recorded before the transaction commits, so date refreshes target the new
        // fragment.
        currentFragment = fragment
        return fragment
    }

    //endregion


    //region main

    fun readIntentExtras(): Boolean {
        return try {
            // A missing extra makes !! throw. The catch turns that into false.
            securityId = intent.extras!!.getLong("securityId")
            instrumentName = intent.extras!!.getString("name")!!
            true
        } catch (e: Exception) {
            false
        }
    }

    fun setupDateTag() {
        val dateTagView = findViewById<DateTagView>(ViewIds.dateTagView)

        dateTagView.setOnDateChangeListener { from, to ->
            fromDate = from
            toDate = to

            if (currentFragment is BaseTransactionsFragment) {
                val fragment = currentFragment as BaseTransactionsFragment
                fragment.onRefresh()
            }
        }

        // The listener is registered first, so any change reported by this call already updates
        // fromDate and toDate.
        dateTagView.selectPreviousMonth()
        dateTagView.canDeselectTag = true
    }

    fun setupTabLayout() {

        ViewUtils.onTabSelected(findViewById<TabLayout>(ViewIds.tabLayout)) {
            showTabFragment()
        }

        // Shows the fragment for whichever tab is selected when setup runs.
        showTabFragment()
    }

    fun initPage() {
        updateTitle()
        setupDateTag()
        setupTabLayout()

        // If this changes the selection, the tab listener replaces the fragment with the
        // aggregated view.
        findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(1)?.select()
    }

    //endregion


    //region action

    fun showTabFragment() {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        // recreate fragment
        val fragment = createTabFragment(findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition)

        if (fragment != null) {
            val bundle = Bundle()
            // Every tab fragment gets the security id under the "securityId" key.
            bundle.putLong("securityId", securityId)
            fragment.arguments = bundle
            ft.replace(R.id.frameLayout, fragment)
        }

        // commit schedules the replacement. It does not run synchronously.
        ft.commit()
    }

    //endregion


    //region override

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_micro_transactions)

        if (!readIntentExtras()) {
            finish()
        }

        initPage()
    }

    fun updateTitle() {
        // The instrument name read from the intent is inserted into the title string.
        setActionBarTitle(getString(R.string.transactions_of, instrumentName))
    }

    //endregion
}
