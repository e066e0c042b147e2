/*
 * Bank accounts screen with two tabs on a ViewPager: position 0 shows other accounts and position
 * 1 shows trade accounts. onCreate inflates the binding and hands it to setupPage, which sets the
 * title and wires up the pager adapter and the tab labels.
 */
package com.cylaren.trader.controller.bank_account

import android.os.Bundle
import com.cylaren.asatrader.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.ui.binding.ActivityBankAccountsBinding
import app.bankaccounts.BankAccountsPagerAdapter

class UserBankAccountsPage : activity.BaseActivity() {

    private fun setupPage(binding: ActivityBankAccountsBinding) {
        setActionBarTitleRes(R.string.bank_accounts)
        setupTabs(binding)
    }

    private fun setupTabs(binding: ActivityBankAccountsBinding) {
        binding.viewPager.apply {
            adapter = BankAccountsPagerAdapter(this@UserBankAccountsPage)
            // Opens on the trade accounts tab; false skips the scroll animation.
            setCurrentItem(1, false)
        }

        // The adapter has to be set on the pager before this, because TabLayoutMediator.attach
        // fails if the pager has no adapter.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            configureTab(tab, position)
        }.attach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityBankAccountsBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }

        setupPage(binding)
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        if (position == 0) {
            tab.text = getString(R.string.other_accounts)
        } else {
            tab.text = getString(R.string.trade_accounts)
        }
    }
}
