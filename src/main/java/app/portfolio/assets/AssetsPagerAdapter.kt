package app.portfolio.assets

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cylaren.trader.controller.asset.fragments.AssetsReportFragment

/** The two pages of the portfolio tab: the table (0) and the report (1). */
class AssetsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Only the visible page is resumed. The count must match getItem, which returns the report for
     * every position except 0.
     */
    override fun getCount(): Int = 2

    override fun getItem(position: Int): Fragment = if (position == 0) AssetsListFragment() else AssetsReportFragment()
}
