/*
 * Base fragment for list screens: it calls refreshIfStale on resume when lastUpdate and the
 * current time differ by more than 500, shares one column id list ordered column7 down to column1,
 * and caches views found by id until the view is destroyed.
 */
package com.cylaren.trader.controller.helper

import android.view.View
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import app.media.DateUtils
import kotlin.math.abs

open class ListFragment : BaseFragment() {

    override fun onResume() {
        val diff = abs(lastUpdate - DateUtils.currentMillis())
        if (diff > 500L)
            refreshIfStale()
        super.onResume()
    }

    companion object {

        private val columnIds = arrayListOf(R.id.column7,
                R.id.column6, R.id.column5, R.id.column4,
                R.id.column3, R.id.column2, R.id.column1)

        fun getColumnIds(): ArrayList<Int> {
            return columnIds
        }
    }

    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findCachedView(id: Int): T? {
        return (viewCache[id]
                ?: view?.findViewById<View>(id)
                        ?.let { viewCache[id] = it;it }) as T?
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing after destruction stops views from the old hierarchy being returned.
        clearViewCache()
    }
}
