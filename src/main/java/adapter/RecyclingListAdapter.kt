/*
 * A list adapter with the same placeholder row as BaseListAdapter that also reuses row views. A
 * convertView with a non-null tag is refilled in place by bindItemView. A missing or untagged view
 * gets a new one from createItemView. Subclasses only get reuse if the views they create carry a
 * non-null tag.
 */
package adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import util.ViewUtils
import com.cylaren.asatrader.R.layout as LayoutIds

abstract class RecyclingListAdapter<T>(private val activity: Activity, val items: ArrayList<T>, private val swipeRefresh: SwipeRefreshLayout?) : ArrayAdapter<T>(activity, ViewGroup.LayoutParams.MATCH_PARENT, items) {

    override fun getCount() = if (items.size == 0) 1 else super.getCount()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        return when {

            // Because getCount reports 1 for an empty list, position 0 lands here: the loading
            // layout while refreshing, the empty message otherwise.
            count == 1 && items.isEmpty() -> {

                if (swipeRefresh?.isRefreshing == true)
                    ViewUtils.inflate(activity, LayoutIds.layout_list_empty)
                else
                    ViewUtils.inflate(activity, LayoutIds.layout_list_empty_message)
            }

            // A null tag means the view is not refilled, and a fresh row is built instead.
            convertView == null || convertView.tag == null || items.size <= position -> {

                createItemView(items[position], position)
            }

            else -> {

                bindItemView(convertView, items[position], position)
                convertView
            }
        }
    }

    abstract fun createItemView(item: T, position: Int): View

    abstract fun bindItemView(view: View, item: T, position: Int)
}
