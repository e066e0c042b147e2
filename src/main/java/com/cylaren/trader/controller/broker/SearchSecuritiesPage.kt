/*
 * Searches securities as the user types, firing one search 500 ms after the last text change, and
 * lists the results as rows. In single mode, tapping a row returns that security at once. In multi
 * mode, rows toggle checkboxes backed by the selected map, which starts from the caller's
 * "selected_items" and is returned when the confirm button is pressed. Because selected is keyed
 * by security id, checks survive new searches and a security never appears twice in the result.
 */
package com.cylaren.trader.controller.broker

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import app.api.SecuritySearchRepository
import app.data.repository.ErrorLogger
import app.data.repository.TimedRequestFlow
import app.dto.Security
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Security search of both markets. One pick returns it under "model" (JSON); with "is_multi_mode"
 * the picks, preselected from "selected_items", return under "list" as [SearchItem]s.
 */
class SearchSecuritiesPage : BaseActivity() {

    /** One picked row: its security as JSON. */
    data class SearchItem(val data: String)

    /**
     * Main-thread handler used only to delay searches; clearing all its callbacks cancels a search
     * that is still pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Insertion order is kept, so "list" returns preselected items first and then picks in the
     * order they were checked. Unchecking and checking an item again moves it to the end.
     */
    private val selected = LinkedHashMap<Int, Security>()
    /**
     * Read once from the "is_multi_mode" extra, false when the extra is absent.
     */
    private var multiMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_securities)
        setActionBarTitleRes(R.string.search)
        multiMode = intent.getBooleanExtra("is_multi_mode", false)
        // A null parse result is skipped. If two preselected items share an id, the later one
        // replaces the earlier.
        intent.getStringExtra("selected_items")?.let { json ->
            Gson().fromJson<List<Security>>(json, object : TypeToken<List<Security>>() {}.type)
                ?.forEach { selected[it.id] = it }
        }
        val confirmButton = findViewById<Button>(R.id.confirmButton)
        // The confirm button exists only for multi mode; a single pick returns straight from the
        // row click.
        confirmButton.setVisibilityState(multiMode)
        confirmButton.setOnClickListener { returnSelection() }
        val searchEditText = findViewById<EditText>(R.id.searchEditText)
        util.ViewUtils.onTextChanged(searchEditText) { text ->
            handler.removeCallbacksAndMessages(null)
            // Each change cancels the pending search before posting a new one. Typing "abc"
            // quickly therefore runs one search for "abc", 500 ms after the last key.
            handler.postDelayed({ search(text.trim()) }, 500)
        }
    }

    private fun search(query: String) {
        // An empty query, including one that is only spaces before trimming, clears the rows and
        // shows the empty text without calling the repository.
        if (query.isEmpty()) return showResults(emptyList())
        TimedRequestFlow { SecuritySearchRepository().searchMarketSecurities(query) }.collect()
            .addHandler(ErrorLogger("searchSecuritiesPage"))
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { showResults(it) }
    }

    /**
     * Rebuilds every row from scratch each time; checked state comes from selected, not from the
     * old rows.
     */
    private fun showResults(list: List<Security>) {
        val box = findViewById<LinearLayout>(R.id.resultsLayout)
        box.removeAllViews()
        // The empty text is visible only when there are no results.
        findViewById<TextView>(R.id.emptyTextView).setVisibilityState(list.isEmpty())
        list.forEach { security ->
            val row = inflateItem(R.layout.layout_security_search_item)
            row.findViewById<TextView>(R.id.titleTextView).text = security.name
            row.findViewById<TextView>(R.id.descriptionTextView).text = "${security.companyName} - ${security.marketTitle}"
            val check = row.findViewById<CheckBox>(R.id.checkBox)
            check.setVisibilityState(multiMode)
            // Rows for securities that are already picked start checked, including rows from
            // earlier searches and from the caller's preselection.
            check.isChecked = selected.containsKey(security.id)
            row.setOnClickListener {
                if (!multiMode) {
                    // Single mode: returns the tapped security as JSON under "model" and closes
                    // the screen.
                    setResult(RESULT_OK, Intent().putExtra("model", Gson().toJson(security)))
                    finish()
                } else {
                    check.isChecked = !check.isChecked
                    // The map follows the checkbox, so the confirm button returns exactly the rows
                    // that are checked.
                    if (check.isChecked) selected[security.id] = security else selected.remove(security.id)
                }
            }
            box.addView(row)
        }
    }

    private fun returnSelection() {
        // Each security is serialized into a SearchItem, and the list of SearchItems is serialized
        // again. "list" therefore holds JSON whose items carry JSON strings.
        val items = selected.values.map { SearchItem(Gson().toJson(it)) }
        setResult(RESULT_OK, Intent().putExtra("list", Gson().toJson(items)))
        finish()
    }
}
