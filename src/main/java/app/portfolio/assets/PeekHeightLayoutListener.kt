package app.portfolio.assets

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** Opens a bottom sheet fully once it has been laid out: its peek height becomes its measured height. */
class PeekHeightLayoutListener(private val sheet: View) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The listener removes itself first, so it acts on the first layout only and later layouts
        // keep the peek height.
        sheet.removeOnLayoutChangeListener(this)
        val params = sheet.layoutParams
        BottomSheetBehavior.from(sheet).peekHeight = sheet.measuredHeight
        // Setting the params again requests a layout that applies the new peek height.
        sheet.layoutParams = params
    }
}
