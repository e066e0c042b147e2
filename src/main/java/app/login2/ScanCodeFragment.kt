package app.login2

import android.view.View
import android.widget.LinearLayout
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.user.ScannerPage

class ScanCodeFragment : BaseLoginFragment() {
    override fun getLayoutResId() = R.layout.fragment_scan_code

    override fun onRefresh() {
        super.onRefresh()

        // The listener is set on every refresh, and setting it again replaces the previous one, so
        // repeated refreshes never stack clicks.
        requireView().findViewById<LinearLayout>(ViewIds.scanButton).setOnClickListener {
            onScanButtonClick(it)
        }
    }

    private fun onScanButtonClick(it: View) {
        startActivity(ScannerPage::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
