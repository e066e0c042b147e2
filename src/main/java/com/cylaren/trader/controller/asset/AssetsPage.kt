package com.cylaren.trader.controller.asset

import activity.BaseActivity
import android.os.Bundle
import androidx.core.os.bundleOf
import app.portfolio.assets.AssetsListFragment
import com.cylaren.asatrader.R

/** The landscape portfolio: the portfolio table on a page of its own. */
class AssetsPage : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assets)
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, AssetsListFragment().apply { arguments = bundleOf("isEmbedded" to false) })
            .commit()
    }
}
