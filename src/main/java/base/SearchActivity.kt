/*
 * A base picker activity: a search box over a paged list. Each text change stores the query and
 * restarts a delay timer; when it fires, the list is rebuilt. The rebuilt list asks the subclass
 * for results and turns each one into a SearchItem and then a row. A tap on a row returns the
 * item's data and finishes the page.
 */
package base

import activity.BaseActivity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.lifecycleScope
import app.ui.PaginatedListAdapter
import com.cylaren.asatrader.R
import util.ViewUtils

/**
 * A picker page: a search box (searched after a pause in typing) over a list of results; the picked
 * item goes back to the caller as JSON under the extra "model".
 */
abstract class SearchActivity : BaseActivity() {
    /**
     * Updated on every text change, before the delayed reload reads it.
     */
    var searchQuery: String = ""
        private set
    /**
     * Bound to the main looper, so the reload runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending search. With a 300 ms
     * delay, three keystrokes 100 ms apart give one reload, 300 ms after the last.
     */
    private val search = Runnable { reload() }

    abstract fun createSearchItem(item: Any): SearchItem

    abstract fun loadSearchResults(onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit)

    open fun getSearchHint(): String = ""

    /**
     * With the default of 0, the reload still waits for the next turn of the main loop.
     */
    open fun getSearchDelayMillis(): Long = 0

    open fun isSearchEnabled(): Boolean = true

    /**
     * The default row shows details when accountName is null.
     */
    open fun createItemView(item: SearchItem): View = inflateLayout(R.layout.layout_account_item).apply {
        findViewById<TextView>(R.id.accountNumberTextView).text = item.accountNumber
        findViewById<TextView>(R.id.accountNameTextView).text = item.accountName ?: item.details
        setOnClickListener { onItemSelected(item) }
    }

    fun requestScope() = lifecycleScope

    fun inflateLayout(@LayoutRes layoutId: Int): View = inflateItem(layoutId)

    fun onItemSelected(item: SearchItem) {
        // The caller reads item.data back under the extra "model".
        setResult(RESULT_OK, Intent().putExtra("model", item.data))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_list)
        setupBackButton()
        val field = findViewById<EditText>(R.id.searchEditText)
        field.hint = getSearchHint()
        field.visibility = if (isSearchEnabled()) View.VISIBLE else View.GONE
        ViewUtils.onTextChanged(field) {
            searchQuery = it
            handler.removeCallbacks(search)
            handler.postDelayed(search, getSearchDelayMillis())
        }
        // The first load runs with the empty query.
        reload()
    }

    override fun onDestroy() {
        // Removes a pending search, so no reload runs after the page is destroyed.
        handler.removeCallbacks(search)
        super.onDestroy()
    }

    private fun reload() {
        // Each reload sets a fresh adapter, dropping earlier pages. loadPage passes only the
        // callback, so the page number never reaches loadSearchResults.
        findViewById<ListView>(R.id.listView).adapter = object : PaginatedListAdapter(this@SearchActivity) {
            override fun loadPage(page: Int, callback: (PageResult?) -> Unit) = loadSearchResults(callback)
            override fun createItemView(item: Any?, position: Int): View = this@SearchActivity.createItemView(createSearchItem(item!!))
        }
    }
}

/** One result: its JSON [data] (returned to the caller) and the texts shown. */
data class SearchItem(
    val data: String,
    val id: String? = null,
    val accountNumber: String? = null,
    val accountName: String? = null,
    val details: String? = null
)
