/*
 * Shows a layout with a scan button, and each refresh attaches a click handler to it that starts
 * the scanner page.
 */
package com.cylaren.trader.controller.user.fragments

import a0.ViewIds
import android.view.View
import android.widget.LinearLayout
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.user.ScannerPage

class ScanCodeFragment : BaseLoginFragment() {

    override fun getLayoutId(): Int =
        R.layout.fragment_scan_code

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRefresh() {
        super.onRefresh()
        // requireView throws when no view exists, so this must run only while the fragment's view
        // is created.
        requireView()
            .findViewById<LinearLayout>(ViewIds.scanButton)
            .setOnClickListener(::onScanButtonClick)
    }

    fun onScanButtonClick(view: View) {
        startActivity(ScannerPage::class.java)
    }
}
