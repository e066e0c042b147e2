/*
 * Fragment base holding seven column ids, ordered column7 down to column1, that refreshes stale
 * data on start.
 */
package app.ui

import com.cylaren.asatrader.R
import app.media.DateUtils
import co.belnetro.helper.ui.fragment.BaseFragment
import kotlin.math.abs

open class ColumnFragment : BaseFragment() {

    companion object {
        val columnIds = arrayListOf(
            R.id.column7,
            R.id.column6,
            R.id.column5,
            R.id.column4,
            R.id.column3,
            R.id.column2,
            R.id.column1
        )
    }

    override fun onStart() {
        // abs catches a gap in either direction; over 500 ms triggers refreshIfStale before
        // super.onStart.
        if (abs(lastUpdate - DateUtils.currentMillis()) > 500L) {
            refreshIfStale()
        }
        super.onStart()
    }
}
