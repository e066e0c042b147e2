/*
 * Supplies the guide pager's two pages, a GuideFragment at position 0 and a VersionSectionFragment
 * at position 1; a count of 2 keeps the pager from asking for the empty fallback Fragment.
 */
package com.cylaren.trader.controller.version

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.version.GuideFragment
import app.version.VersionSectionFragment

class VersionGuidePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(i: Int): Fragment {
        return when (i) {
            1 -> VersionSectionFragment()
            0 -> GuideFragment()
            else -> Fragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
