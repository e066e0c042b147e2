/*
 * Shows MarketWatchFragment as this activity's whole screen, with isEmbedded set to false in its
 * arguments. onCreate sets the layout and then puts the fragment into frameLayout.
 */
package com.cylaren.trader.controller.marketwatch

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import activity.BaseActivity
import com.cylaren.asatrader.R
import app.marketwatch.MarketWatchFragment

class MarketWatchLandscapePage : BaseActivity() {
    private fun initContent() {
        addFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market_watch_landscape)
        initContent()
    }

    private fun addFragment() {
        val fm: FragmentManager = supportFragmentManager
        val ft: FragmentTransaction = fm.beginTransaction()
        val fragment = MarketWatchFragment()
        val bundle = Bundle()
        bundle.putBoolean("isEmbedded", false)
        fragment.arguments = bundle
        // replace removes any fragment already in frameLayout, so a second run of onCreate still
        // leaves one instance there.
        ft.replace(R.id.frameLayout, fragment)
        ft.commit()
    }
}
