/*
 * Hosts a two-page tabbed pager whose pages may push nested screens onto their own child fragment
 * managers. Switching pages and pressing back both work on those child back stacks. This leaves
 * nested screens before the activity itself is closed.
 */
package com.cylaren.trader.controller.version

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_version_guide.*
import util.ViewUtils

class VersionGuidePage : BaseActivity() {

    /**
     * Starts at 1 so the pager opens on the second page; setupViewPager then sets it to -1, so the
     * jump is applied only once.
     */
    private var currentPageIndex = 1

    private fun initViews() {
        setupViewPager()
        setActionBarTitleRes(R.string.version_and_guide)
    }

    private fun setupViewPager() {
        val adapter = VersionGuidePagerAdapter(supportFragmentManager)
        // With only two pages, a limit of 1 keeps both pages alive.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) { }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            override fun onPageSelected(position: Int) {
                // Leave any nested screens when switching pages
                val fragmentManager = supportFragmentManager
                val fragments = fragmentManager.fragments
                for (fragment in fragments) {
                    // popBackStack removes only the top entry of each child stack.
                    fragment.childFragmentManager.popBackStack()
                }
            }
        })
        // Keeps the tab indicator in step with swipes.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        ViewUtils.linkTabsToPager(viewPager, tabLayout)

        if( currentPageIndex > 0 ) {
            viewPager.currentItem = currentPageIndex
            currentPageIndex = -1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version_guide)
        initViews()
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.fragments
        // Only the first visible fragment that has nested entries loses one entry; if none has
        // any, default back handling runs.
        for (fragment in fragments) {
            if (fragment.isVisible) {
                val childFragmentManager = fragment.childFragmentManager
                if (childFragmentManager.backStackEntryCount > 0) {
                    childFragmentManager.popBackStack()
                    return
                }
            }
        }
        super.onBackPressed()
    }
}
