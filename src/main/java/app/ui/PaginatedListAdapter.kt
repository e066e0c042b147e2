/*
 * Pages data into a list adapter whose last element is a string placeholder: "loading", "retry" or
 * "empty". Rendering the loading row calls loadNextPage, which runs the subclass's loadPage on a
 * background thread. On the UI thread it then either inserts the results before the placeholder or
 * swaps or removes the placeholder. A synchronized loading flag stops two loads from overlapping,
 * and a generation counter lets reset discard results that arrive late.
 */
package app.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.AppCompatButton
import util.ViewUtils
import com.cylaren.asatrader.R

/**
 * items is also the ArrayAdapter's backing list. If hasMore is false, paging ends after the first
 * page with results.
 */
abstract class PaginatedListAdapter(private val activity : Activity, private val items : ArrayList<Any>, private var hasMore : Boolean, private var autoScroll : Boolean, private val listView: ListView?) :
        ArrayAdapter<Any>(activity, -1, items) {

    protected var loading = false
    protected var page = 1
    private var generation = 0

    companion object Factory {

        /**
         * Starting with a single loading placeholder makes the first render trigger page 1.
         */
        fun createDefaultItems() : ArrayList<Any> {
            val list = ArrayList<Any>()
            list.add("loading")
            return list
        }
    }

    constructor(activity: Activity) : this (
        activity = activity,
        items = createDefaultItems(),
        hasMore = true,
        autoScroll = true,
        listView = null
    )

    constructor(activity: Activity, hasMore : Boolean, listView: ListView?) : this (
        activity = activity,
        items = createDefaultItems(),
        hasMore = hasMore,
        autoScroll = true,
        listView = listView
    )

    constructor(activity: Activity, hasMore : Boolean, autoScroll : Boolean, listView: ListView?) : this (
        activity = activity,
        items = createDefaultItems(),
        hasMore = hasMore,
        autoScroll = autoScroll,
        listView = listView
    )

    override fun getItem(position: Int) : Any {
        return items[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View  {
        // A string item that matches none of the three placeholders falls through to
        // createItemView.
        if (getItem(position) is String) {
            val item = getItem(position)
            if (item == "retry") {
                val view = ViewUtils.inflate(context, R.layout.layout_retry)
                (view.findViewById<View>(R.id.retryButton) as AppCompatButton).setOnClickListener {
                    // Turning the placeholder back into "loading" makes the next render start the
                    // load again.
                    items[items.size - 1] = "loading"
                    notifyDataSetChanged()
                }
                return view
            }
            else if (item == "loading") {
                // Runs on every render of this row; repeated renders are absorbed by the loading
                // flag.
                loadNextPage()
                return ViewUtils.inflate(context, R.layout.layout_loading)
            }
            else if (item == "empty") {
                return ViewUtils.inflate(context, R.layout.layout_list_empty_message)
            }
        }
        return createItemView(getItem(position), position)
    }

    abstract fun loadPage(page: Int, callback: (PageResult?) -> Unit)
    abstract fun createItemView(item: Any?, position: Int) : View

    // Loads the next page in the background and replaces the trailing placeholder with its result
    fun loadNextPage() {
        Thread {
            // The check and the set happen under one lock, so only one thread proceeds; the
            // generation captured here identifies this request.
            val gen = synchronized(this) {
                if (loading) {
                    return@Thread
                }

                loading = true
                generation
            }
            loadPage(page) { result ->
                activity.runOnUiThread {
                    // Results from a request made before the last reset are ignored; reset has
                    // already cleared loading.
                    if (gen != generation) {
                        return@runOnUiThread
                    }
                    // A null result means failure and shows the retry row.
                    if (result == null) {
                        items[items.size - 1] = "retry"
                    }
                    else if (result.items.isEmpty() && items.size == 1) {
                        items[items.size - 1] = "empty"
                    }
                    else {
                        for (i in 0 until result.items.size) {
                            // Inserting before the last index keeps the placeholder last: [x,
                            // "loading"] plus [y, z] gives [x, y, z, "loading"].
                            items.add(items.size - 1, result.items[i])
                        }

                        // Removing the placeholder ends paging. Otherwise it stays "loading", and
                        // its next render fetches the following page.
                        if ((result.items.size == 0 && result.hasMore == false) || hasMore == false || result.hasMore == false) {
                            items.removeAt(items.size - 1)
                        }
                        page++
                    }

                    notifyDataSetChanged()

                    if (listView != null && autoScroll == false && result != null) {
                        // Selects the position equal to the page's item count, for example 20 for
                        // a 20-item page.
                        listView.setSelection(result.items.size)
                    }

                    synchronized(this) { loading = false }
                }
            }
        }.start()
    }

    /**
     * Bumps the generation so in-flight results are dropped, then restarts from page 1 with only
     * the loading placeholder, which triggers a fresh load when rendered.
     */
    fun reset() {
        synchronized(this) {
            generation++
            loading = false
        }
        page = 1
        items.clear()
        items.add("loading")
        notifyDataSetChanged()
    }

    class PageResult(var hasMore : Boolean, var items : ArrayList<Any>) { }
}
