/*
 * Supplies two account pages to a ViewPager2.
 */
package app.bankaccounts

import activity.BaseActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class BankAccountsPagerAdapter(activity: BaseActivity) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): BankAccountsFragment {
        return when (position) {
            // Position 0 is the primary tab; every other position gets the customer-accounts
            // fragment.
            0 -> BankAccountsFragment(true)
            else -> BankAccountsFragment(false)
        }
    }
}
