/*
 * Hosts the portfolio table full screen, then fetches the assets using the current hide-zero,
 * last-price and total-shares settings. When the fetch succeeds, the table is refreshed only if
 * its view has already been created.
 */
package com.cylaren.trader.controller.asset

import activity.BaseActivity
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.data.repository.AssetRepository
import app.data.repository.ErrorLogger
import app.portfolio.assets.AssetsListFragment
import app.settings.TradingSettings
import com.cylaren.asatrader.R

/** The landscape portfolio: the portfolio table on a page of its own. */
class AssetsPage : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assets)
        // The table is told it is not embedded.
        val table = AssetsListFragment().apply { arguments = bundleOf("isEmbedded" to false) }
        // replace puts this table in frameLayout in place of any fragment already there.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, table)
            .commit()
        // The page loads the assets itself, as the portfolio tab does, and the table reads them again.
        AssetRepository().fetchAsset(TradingSettings.isHideZeroAssets(), TradingSettings.isCalcByLastPrice(), TradingSettings.isCalcByTotalShares())
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("assetsPage"))
            .onSuccess { if (table.isViewCreated()) table.onRefresh() }
    }
}
