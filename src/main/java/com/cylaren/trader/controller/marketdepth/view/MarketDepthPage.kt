/*
 * Shows market depth for one instrument on three tab pages: a bar chart, a line chart and a table.
 * The pager can't be swiped, and every page shares one view model keyed by the instrument code
 * read from the intent. All pages are built by createPage, whether the pager asks for them or the
 * fragment manager restores them, so each one gets the shared view model and its callbacks. Pages
 * push views into the action bar's left box through populateTabs, and the chart pages show or hide
 * the tabs through setTabLayoutVisible.
 */
package com.cylaren.trader.controller.marketdepth.view

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import chart2.MarketDepthViewModel
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import util.ViewUtils
import activity.BaseActivity
import marketdepth.ui.BarDepthFragment
import marketdepth.ui.LineDepthFragment
import marketdepth.ui.MarketDepthListFragment

class MarketDepthPage : BaseActivity() {

    private var isin = ""
    private var price: Long = 0
    /**
     * The view model is created lazily on first access and keyed by isin at that moment, so isin
     * must be set before any page is created.
     */
    private val viewModel by viewModels<MarketDepthViewModel> {
        MarketDepthViewModel.ViewModelFactory(isin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate because restored fragments are instantiated inside
        // super.onCreate, and they reach the view model that reads isin.
        val hasExtras = readIntentExtras()
        // The pages take the view model in their constructors, so pages restored from saved state
        // are built here the same way as in createFragment, callbacks included.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment = when (className) {
                BarDepthFragment::class.java.name -> createPage(0)
                LineDepthFragment::class.java.name -> createPage(1)
                MarketDepthListFragment::class.java.name -> createPage(2)
                else -> super.instantiate(classLoader, className)
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market_depth)
        if(!hasExtras){
            finish()
        }
        setupViewPager()
    }

    private fun readIntentExtras():Boolean {
        if(intent.extras == null){
            return false
        }
        // Once extras exist, the "isin" key is required: the `!!` throws if it is absent. A
        // missing "price" reads as 0 because getLong returns a primitive default.
        isin = intent.extras?.getString("isin")!!
        price = intent.extras?.getLong("price")!!
        return true
    }

    private fun setupViewPager() {
        val title = getString(R.string.market_depth)
        setActionBarTitle(title)
        // Swiping is disabled; the table page is shown first.
        val pager2 = findViewById<ViewPager2>(R.id.fragmentPager).apply {
            isUserInputEnabled = false
            adapter = MarketDepthPagerAdapter(this@MarketDepthPage)
            // Position 2 is the table page, which falls to the else branch of createPage.
            setCurrentItem(2, false)
        }

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)

        TabLayoutMediator(tabLayout, pager2) { tab, position: Int ->
            tab.text = when(position){
                0 -> getString(R.string.bar_chart)
                1 -> getString(R.string.linear_chart)
                else -> getString(R.string.table)
            }
        }.attach()

        // The action bar's left box is cleared before any page reports (a page is resumed during
        // the first layout); fragments then fill it through populateTabs.
        clearLeftBox()
    }

    inner class MarketDepthPagerAdapter(activity: BaseActivity)
            : FragmentStateAdapter(activity) {
        /**
         * Positions 0, 1 and 2 are bar, line and table in both createPage and the tab titles, so
         * both places must keep the same order.
         */
        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int) : Fragment = createPage(position)
    }

    /**
     * Any position other than 0 or 1 yields the table page, so the factory's class-name mapping to
     * 0, 1 and 2 must match these branches.
     */
    private fun createPage(position: Int) : Fragment {
            return when(position){
                0 -> BarDepthFragment(viewModel).apply {
                    orientationListener = {
                        setTabLayoutVisible(it)
                    }
                    viewsListener = {
                        populateTabs(it)
                    }
                }
                1 -> LineDepthFragment(viewModel).apply {
                    orientationListener = {
                        setTabLayoutVisible(it)
                    }
                    viewsListener = {
                        populateTabs(it)
                    }
                }
                else -> MarketDepthListFragment(viewModel, price).apply {
                    listCallback = {
                        populateTabs(it)
                    }
                }
            }
    }

    private fun populateTabs(views: ArrayList<View>){
        // Clearing first makes each call replace the views from the last page instead of adding to
        // them. Each view's index is its slot in the left box.
        clearLeftBox()
        views.forEachIndexed { index, view ->
            addLeftView(view, index)
        }
    }

    private fun setTabLayoutVisible(visible: Boolean){
        // The tab layout is looked up again on each call and not kept in a field.
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setVisibilityState(visible)
    }
}
