/*
 * An ArrayAdapter base that never reports fewer than one row, so an empty list still draws a
 * placeholder. While the swipe refresh is spinning the placeholder is the loading layout,
 * otherwise the empty-message layout. Non-empty lists pass every row to createItemView and ignore
 * convertView, so each row view is rebuilt.
 */
package adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import util.ViewUtils
import com.cylaren.asatrader.R.layout as LayoutIds

abstract class BaseListAdapter<T>(private val activity: Activity, val items: ArrayList<T>, private val swipeRefresh: SwipeRefreshLayout?) : ArrayAdapter<T>(activity, ViewGroup.LayoutParams.MATCH_PARENT, items) {

    /**
     * With zero items this returns 1, so getView still runs once for position 0 and can return the
     * placeholder.
     */
    override fun getCount() = if (items.size == 0) 1 else super.getCount()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        return when {

            count == 1 && items.isEmpty() -> {

                if (swipeRefresh?.isRefreshing == true)
                    ViewUtils.inflate(activity, LayoutIds.layout_list_empty)
                else
                    ViewUtils.inflate(activity, LayoutIds.layout_list_empty_message)
            }

            else -> createItemView(items[position], position)
        }
    }

    abstract fun createItemView(item: T?, position: Int): View
}
