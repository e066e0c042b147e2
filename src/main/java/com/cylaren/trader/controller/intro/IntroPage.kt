package com.cylaren.trader.controller.intro

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.github.vivchar.viewpagerindicator.ViewPagerIndicator
import com.cylaren.trader.controller.intro.fragment.IntroFragment
import app.context.ViewIds

/**
 * Multi-page introduction/tutorial flow.
 *
 * 5 tabs: Safe → Learn → Inspect → Club → Links
 * ViewPager allows swiping between pages.
 * Can be started at a specific page (for Experienced users who skip to Links).
 */
class IntroPage : BaseActivity() {

    // -1 = full flow with indicator, >= 0 = jump to that page
    var startPage = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        readStartPage()
        initPager()
    }

    // ── Init ─────────────────────────────────────────────────────────

    fun readStartPage() {
        // A missing extras bundle and a missing key both fall back to -1, which means the full
        // flow with the indicator.
        startPage = intent.extras?.getInt("pageIndex", -1) ?: -1
    }

    fun initPager() {
        setupViewPager()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupViewPager() {
        val adapter = IntroPagerAdapter(supportFragmentManager)

        val pager = findViewById<ViewPager>(ViewIds.viewPager)
        pager.adapter = adapter
        // A value below 1 is raised to the ViewPager minimum of 1, so one neighbouring page is
        // still built on each side.
        pager.offscreenPageLimit = 0

        // The page index is not range-checked here; a value of 5 or more reaches getItem's blank
        // Fragment branch or the pager's own clamping.
        if (startPage != -1) {
            // Jump to specific page — lock swiping
            pager.currentItem = startPage
            // Consuming every touch event stops swiping, so a user who started on a given page
            // stays on it.
            pager.setOnTouchListener { _, _ -> true }
        } else {
            // Full flow — attach page indicator dots
            findViewById<ViewPagerIndicator>(ViewIds.viewPagerIndicator)
                .setupWithViewPager(findViewById(ViewIds.viewPager))
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Back button disabled
    }

    class IntroPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment = when (position) {
            0 -> createPage(R.layout.fragment_intro_safe)
            1 -> createPage(R.layout.fragment_intro_learn)
            2 -> createPage(R.layout.fragment_intro_inspect)
            3 -> createPage(R.layout.fragment_intro_club)
            4 -> createPage(R.layout.fragment_intro_links)
            else -> Fragment()
        }

        fun createPage(layoutId: Int): Fragment {
            val fragment: Fragment = IntroFragment()
            // LayoutFragment reads the "layoutId" argument, so the key must match on both sides.
            fragment.arguments = bundleOf("layoutId" to layoutId)
            return fragment
        }

        /**
         * This must match the number of cases in getItem; positions past 4 produce an empty
         * Fragment.
         */
        override fun getCount(): Int = 5

        // POSITION_NONE
        override fun getItemPosition(obj: Any): Int = -2
    }
}
