/*
 * Shows one asset's details: the ISIN from the launching intent is resolved through
 * AssetRepository, and an AssetFragment receiving that ISIN, the open type and the market watch
 * code replaces the frameLayout content. Any failed lookup finishes the activity instead.
 */
package com.cylaren.trader.controller.asset

import android.os.Bundle
import com.cylaren.asatrader.R
import app.portfolio.assets.AssetDetailFragment as AssetFragment
import app.data.repository.AssetRepository
import app.dto.AssetItem as Asset
import activity.BaseActivity

/**
 * Page for opening asset
 */
open class AssetPage : BaseActivity() {
    private var asset: Asset = Asset()
    private var openType: Int = 0
    private var marketWatchCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset)

        // Cleared by any lookup failure; absent extras make the !! throw, which the catch also
        // treats as invalid.
        var validPage = true
        try {
            val assetIsin = intent.extras!!.getString("isin")
            if (assetIsin != null) {
                val findAsset: Asset? = AssetRepository.findAsset(assetIsin)

                if (findAsset != null) {
                    asset = findAsset
                    openType = intent.extras!!.getInt("openType", 0)
                    marketWatchCode = intent.extras!!.getString("marketWatch", "")
                } else {
                    validPage = false
                }
            } else {
                validPage = false
            }
        } catch (ignored: Exception) {
            validPage = false
        }

        if (!validPage) {
            // Returning after finish() keeps an invalid page from starting a fragment transaction.
            finish()
            return
        }

        // Insert the fragment
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()

        val details = AssetFragment()

        // Fragment arguments
        val bundle = Bundle()
        details.arguments = bundle
        // The ISIN comes from the repository result, not the raw intent extra.
        bundle.putString("isin", asset.instrumentIsin)
        bundle.putInt("openType", openType)
        bundle.putString("marketWatch", marketWatchCode)
        fragmentTransaction.replace(R.id.frameLayout, details)

        // Unlike commit(), this does not throw if the activity's state was already saved.
        fragmentTransaction.commitAllowingStateLoss()
    }
}
