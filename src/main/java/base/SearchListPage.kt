/*
 * A base activity that builds its layout in code: a text box above a list. Each text change stores
 * the query, cancels whatever the handler still holds and posts a reload after getDelayMillis. A
 * reload replaces the list's adapter, which asks loadData for rows and renders each as a padded
 * TextView. A tap returns the row's additionalText and finishes.
 */
package base

import activity.BaseActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ui.PaginatedListAdapter
import app.ui.PaginatedListAdapter.Factory.createDefaultItems
import util.ViewUtils

/**
 * One row of a search list: the title shown, and the text handed back to the caller when picked.
 */
data class ListItem(val additionalText: String = "", val title: String = "")

/**
 * A search box over a list. Typing reloads the list after [getDelayMillis]; picking a row finishes
 * the page with RESULT_OK and the row's additional text under "model".
 */
abstract class SearchListPage : BaseActivity() {
    var searchQuery = ""
        private set
    private lateinit var listView: ListView
    /**
     * Holds only the pending reload, so clearing it cancels nothing else.
     */
    private val handler = Handler(Looper.getMainLooper())

    abstract fun toListItem(item: Any): ListItem
    abstract fun loadData(onReceivedData: (PaginatedListAdapter.PageResult) -> Unit)
    open fun isAutoScroll(): Boolean = false
    open fun getDelayMillis(): Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val search = EditText(this)
        listView = ListView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            // -1 is MATCH_PARENT, so the list fills the width and the height left under the search
            // box.
            addView(listView, LinearLayout.LayoutParams(-1, -1))
        })
        ViewUtils.onTextChanged(search) { text ->
            searchQuery = text
            // A null token removes every callback and message on this handler, so each keystroke
            // restarts the delay.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ reload() }, getDelayMillis())
        }
        reload()
    }

    private fun reload() {
        // A new adapter on every reload discards the pages loaded for the earlier query.
        listView.adapter = object : PaginatedListAdapter(this@SearchListPage, createDefaultItems(), true, isAutoScroll(), listView) {
            // The page number is dropped, so loadData gets only the callback.
            override fun loadPage(page: Int, callback: (PageResult?) -> Unit) = loadData(callback)

            override fun createItemView(item: Any?, position: Int): View {
                val row = toListItem(item!!)
                return TextView(this@SearchListPage).apply {
                    text = row.title
                    // The padding is 32 raw pixels, not dp.
                    setPadding(32, 32, 32, 32)
                    setOnClickListener {
                        // Returns additionalText, not the shown title.
                        setResult(Activity.RESULT_OK, Intent().putExtra("model", row.additionalText))
                        finish()
                    }
                }
            }
        }
    }
}
