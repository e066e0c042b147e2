/*
 * Shows the scan-code login screen and, on each refresh, wires the scan button so that a tap opens
 * ScannerPage through startActivity2.
 */
package app.login2

import com.cylaren.trader.controller.user.fragments.BaseLoginFragment
import android.view.View
import android.widget.LinearLayout
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.user.ScannerPage

class ScanCodeFragment : BaseLoginFragment() {
    override fun getLayoutId() = R.layout.fragment_scan_code

    override fun onRefresh() {
        super.onRefresh()

        // Reassigned on every refresh; setOnClickListener replaces the earlier listener, so one
        // tap never fires twice.
        requireView().findViewById<LinearLayout>(ViewIds.scanButton).setOnClickListener {
            onScanButtonClick(it)
        }
    }

    private fun onScanButtonClick(it: View) {
        startActivity2(ScannerPage::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
