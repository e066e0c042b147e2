/*
 * Shows today's HTTP request log as a searchable list of expandable rows. onCreate sets the
 * layout, then wires the search bar and the list. setupRecyclerView observes the log file as
 * LiveData, and each emitted line goes through appendLogEntry, which parses it, drops sensitive
 * paths, builds the preview and detail texts and appends them to both lists. The search bar
 * rebuilds visibleItems from allItems. LogAdapter holds that same visibleItems list object, so it
 * sees every change once notified.
 */
package com.cylaren.trader.controller.general

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import activity.BaseActivity
import app.context.ViewIds
import app.log.ExpandableLogObject
import app.media.DateUtils
import app.network.RequestLogObject
import app.ui.binding.LayoutExpandableItemBinding
import util.ViewUtils
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.convertDateString
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.showToast
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject

class RequestsLogPage : BaseActivity() {
    /**
     * The list the adapter displays: either every entry or the current search matches.
     */
    private val visibleItems = ArrayList<ExpandableLogObject>()
    /**
     * Every parsed entry, kept so clearing the search can restore the full list.
     */
    private val allItems = ArrayList<ExpandableLogObject>()

    /**
     * An entry is skipped entirely when its request path contains any of these substrings.
     */
    private val sensitiveKeywords = arrayListOf(
        "loginEncrypted",
        "forgetPassword",
        "changeUsername",
        "changePassword",
    )

    fun setupSearchBar() {
        setActionBarTitleRes(R.string.show_requests_log)
        findViewById<EditText>(ViewIds.actionBarEditText).hint = getString(R.string.search)
        val searchBox = findViewById<EditText>(ViewIds.actionBarEditText)
        // Matching is a case-sensitive substring test on the preview plus detail text, so typing
        // "200" keeps only rows whose combined text contains "200".
        ViewUtils.onTextChanged(searchBox) { _: String ->
            val keyword = findViewById<EditText>(ViewIds.actionBarEditText).text
            val filteredItems = allItems.filter {
                (it.collapsedText + it.expandedText).contains(keyword.toString())
            }
            visibleItems.clear()
            // An empty keyword restores allItems instead of relying on the filter result.
            visibleItems.addAll(if (keyword.isEmpty()) allItems else filteredItems)
            arrayAdapter.notifyDataSetChanged()
        }
    }

    fun setupRecyclerView() {
        // The adapter must be assigned before the log is observed, because appendLogEntry calls
        // arrayAdapter on each emitted line.
        arrayAdapter = LogAdapter(visibleItems)
        val recyclerview = findViewById<RecyclerView>(ViewIds.simpleRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@RequestsLogPage)
            addItemDecoration(DividerItemDecoration(this@RequestsLogPage, DividerItemDecoration.VERTICAL))
            adapter = arrayAdapter
        }
        // This call only tests whether today's file exists. The LiveData whose lines are appended
        // comes from the second call. When no file exists, the empty-state view stays visible.
        val logContent = readLogFile()
        if (logContent != null) {
            findViewById<TextView>(ViewIds.emptyTextView).hide()
            readLogFile()?.observe(this) { appendLogEntry(it) }
        }
    }

    fun initViews() {
        setupSearchBar()
        setupRecyclerView()
    }

    /**
     * Returns true as soon as any keyword occurs in the receiver string.
     */
    fun String.containsSensitiveKeyword(): Boolean {
        return sensitiveKeywords.any { (this.contains(it)) }
    }

    /**
     * Text starting with '[' is parsed as a JSON array, and anything else as an object. Both are
     * re-serialized with a two-space indent.
     */
    fun prettyPrintJson(text: String): String {
        return try {
            if (text.startsWith('[')) {
                JSONArray(text).toString(2)
            } else {
                JSONObject(text).toString(2)
            }
        } catch (e: Exception) {
            text
        }
    }

    fun readLogFile(): LiveData<String>? {
        // Returns null when the cache directory has no requestLogs folder or no file named with
        // today's formatted date.
        val dir = File(cacheDir.path + "/requestLogs")

        // Check if the directory exists
        if (!dir.exists()) return null

        // List files and find the match
        val file = dir.listFiles()?.find { it.name == DateUtils.formatToday() }
        return file?.let { logFile ->
            liveData(Dispatchers.IO) {
                val lines = ArrayList<String>()
                logFile.forEachLine { lines.add(it) }
                if (lines.isEmpty()) return@liveData
                // Lines are emitted last-first. Because appendLogEntry adds to the end, the newest
                // request ends up at the top of the list.
                for (line in lines.reversed())
                    emit(line)
            }
        }
    }

    /**
     * Expects one JSON line per call in the shape of RequestLogObject.
     */
    fun appendLogEntry(logEntry: String) {
        val requestLogObject = Gson().fromJson(
            logEntry,
            RequestLogObject::class.java
        )
        if (requestLogObject.path.containsSensitiveKeyword()) return
        // The preview combines the path, the formatted time, the status code and the user name.
        val collapsedText = getString(
            R.string.http_log_collapsed_preview,
            requestLogObject.path, requestLogObject.time.convertDateString(true), requestLogObject.statusCode, requestLogObject.userName
        )
        val expandedText =
            getString(
                R.string.http_log_expanded_preview,
                prettyPrintJson(requestLogObject.requestBody), prettyPrintJson(requestLogObject.responseBody)
            )
        visibleItems.add(
            ExpandableLogObject(collapsedText, expandedText)
        )
        allItems.add(
            ExpandableLogObject(collapsedText, expandedText)
        )
        // This notifies a single insertion at the new last index instead of rebinding the whole
        // list.
        arrayAdapter.notifyItemInserted(visibleItems.lastIndex)
    }

    lateinit var arrayAdapter: LogAdapter
    /**
     * setContentView must run before initViews, since every setup step looks views up with
     * findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_recyclerview)
        initViews()
    }

    /**
     * This adapter does not copy the list it is given. It reads whichever list object the activity
     * passes, here visibleItems.
     */
    class LogAdapter(private val items: List<ExpandableLogObject>) :
        RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
            val binding = LayoutExpandableItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return LogViewHolder(binding)
        }

        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class LogViewHolder(val expandableBinding: LayoutExpandableItemBinding) :
            RecyclerView.ViewHolder(expandableBinding.root) {

            fun bind(item: ExpandableLogObject) {
                with(expandableBinding) {
                    // 1. Set the Collapsed (Preview) Text

                    collapseTextView.text = item.collapsedText
                    // 2. Set the Expanded (Hidden) Text
                    val htmlString = item.expandedText
                    expandedTextView.text = htmlString
                    // 3. Initialize Visibility of Views
                    expandButtons.setVisibilityState(item.isExpandable)
                    expandedTextView.setVisibilityState(item.isExpanded)
                    // 4. Set the Action Text (More / Less)
                    expandActionTextView.text = root.context.getString(if (item.isExpanded) R.string.less else R.string.more)

                    // 5. Set the Click Listener for the "More / Less" text
                    expandActionTextView.setOnClickListener {
                        // The flag is stored on the list item, so the expanded state survives when
                        // the row is recycled and bound again.
                        items[adapterPosition].isExpanded = !item.isExpanded
                        // Toggle visibility and update text
                        expandedTextView.setVisibilityState(items[adapterPosition].isExpanded)

                        expandActionTextView.text = root.context.getString(if (item.isExpanded) R.string.less else R.string.more)

                    }
                    // 6. Set the Click Listener for the "Copy" text
                    copyTextView.setOnClickListener {
                        // Copies the preview and detail text, separated by a newline, as plain
                        // text.
                        val data = "${item.collapsedText}\n${item.expandedText}"
                        val clipboard: ClipboardManager =
                            it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("label", data)
                        clipboard.setPrimaryClip(clip)
                        it.context.showToast(R.string.text_coppied)
                    }
                }
            }
        }
    }
}
