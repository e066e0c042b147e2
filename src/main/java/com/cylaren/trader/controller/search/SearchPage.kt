/*
 * An Android search screen that ranks the in-memory instrument list against the typed text on
 * every change and lists the hits. While the box is blank it shows two tappable grids instead,
 * built from the saved search history and the frequents store. Tapping any entry either hands the
 * ISIN back to the caller, when the launch intent's "action" extra is "return", or records a
 * frequent hit and opens the instrument page. In both cases the screen then finishes. Each search
 * row's add button opens a market-watch picker and sends an add request for the chosen watchlist.
 */
package com.cylaren.trader.controller.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import activity.BaseActivity

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.collapseWhitespace
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.inflateLayout
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.instrument.InstrumentPage
import app.dto.AddInstrumentToMarketQuery
import app.dto.StockInfo as InstrumentDto

import app.media.DialogHelper
import app.marketwatch.showMarketWatchPicker

import app.frequents.FrequentsRecorder
import app.frequents.FrequentsRepository

import app.settings2.SearchHistory

import kotlinx.android.synthetic.main.activity_search.*

import app.data.repository.ErrorLogger

import app.data.instrument.InstrumentRepository

import util.ViewUtils

import kotlin.math.max

class SearchPage : BaseActivity() {
    /**
     * Stays empty unless the launch intent supplies "action"; with anything other than "return" a
     * selection opens InstrumentPage rather than returning a result.
     */
    private var action: String = ""
    private lateinit var listAdapter: SearchAdapter
    /**
     * SearchAdapter holds this same list object, and filterItems clears and refills it in place.
     * Assigning a new list here would leave the adapter showing stale data.
     */
    val searchItems: MutableList<InstrumentDto> = ArrayList()

    val instrumentRepository = InstrumentRepository()

    val frequentStore = FrequentsRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        readActionExtra()
        initViews()
    }

    private fun readActionExtra() {
        try {
            // A missing extras bundle or a missing "action" key throws through the !! operators,
            // and the catch swallows it, so action keeps its default.
            action = intent.extras!!.getString("action")!!
        } catch (e: Exception) {
            // no action extra: keep the default
        }
    }

    private fun initViews() {
        // The recent and frequent adapters, and listAdapter, must exist before setupSearchBox runs
        // filterItems(""). That call reads their item counts and notifies listAdapter, and an
        // unset lateinit throws.
        showRecentList()
        showFrequentList()
        setupSearchList()

        initData()
        setupSearchBox()
    }

    private fun initData() {
        loadInitialData()
    }

    // The instrument list is read from the saved file when nothing has filled it yet
    private fun loadInitialData() {
        // Loads only when the shared list is empty, so reopening the screen does not reread the
        // file once data is present.
        if (InstrumentRepository.getAll().isEmpty()) InstrumentRepository.loadFromFile()
    }

    private fun setupSearchList() {
        listAdapter = SearchAdapter(searchItems, { item ->

            val searchText: String = actionBarEditText.text.toString()

            // History is recorded on every row tap, including in return mode, where the frequent
            // score below goes unused.
            SearchHistory.addToHistory(item.isin)

            // a match in the name weighs more than a match in the company
            var score = 15L

            // This uses the raw, case-sensitive box text, not the normalized one used for ranking.
            // For text "ab", name "abc" and company "xyz", the score is 15 + 150 = 165; if the
            // company also contained "ab" it would be 215.
            if (item.name.contains(searchText)) {
                score += 150
            }

            if (item.company.contains(searchText)) {
                score += 50
            }

            selectInstrument(item.isin, item.name, score)
        }, ::showAddInstrumentToMarketWatchDialog)
        searchListView.adapter = listAdapter

        searchListView.layoutManager = LinearLayoutManager(this)
    }

    private fun addToWatchlist(watchlistId: Int, item: InstrumentDto) {
        // Builds the request from the row's instrumentId and the picked watchlist id and runs it
        // in lifecycleScope. On success it closes the loading dialog and shows a confirmation
        // message.
        instrumentRepository.addInstrumentToMarketWatch(
            AddInstrumentToMarketQuery(
                item.instrumentId,
                watchlistId
            )
        )
            .enableLoading()
            .addHandler(ErrorLogger("searchPage"))
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                DialogHelper.dismissLoading()
                showMessageRes(R.string.instrument_added_to_market_watch)
            }
    }

    private fun showFrequentList() {
        // The stored score of each frequent is carried into SearchedItem, but a tap on this grid
        // passes a fixed 5 to selectInstrument.
        val items = frequentStore.getFrequents().map {
            SearchedItem(
                name = it.name,
                isin = it.isin,
                score = it.score
            )
        }

        frequentListView.layoutManager = createGridLayoutManager(3)
        recentListView.isNestedScrollingEnabled = false
        frequentListView.adapter =
            RecentFrequentAdapter(items) { item ->
                selectInstrument(item.isin, item.name, 5)
            }

        // Hides the frequent section when the store returned nothing.
        updateGroupVisibility(groupFrequent, frequentListView)
    }

    private fun showRecentList() {
        val items = ArrayList<SearchedItem>()
        // History entries get the default score of 0.
        SearchHistory.loadHistory().forEach {
            items.add(SearchedItem(it.name, it.isin))
        }

        recentListView.layoutManager = createGridLayoutManager(3)
        recentListView.isNestedScrollingEnabled = false
        recentListView.adapter = RecentFrequentAdapter(items) { item ->
            selectInstrument(item.isin, item.name, 5)
        }

        updateGroupVisibility(groupRecent, recentListView)
    }

    private fun selectInstrument(isin: String, name: String, score: Long) {
        // In return mode only the ISIN goes into the result and nothing is recorded as frequent.
        // Both branches then hide the keyboard and finish.
        if (action == "return") {
            val resultIntent = Intent().apply {
                putExtra("isin", isin)
            }
            setResult(Activity.RESULT_OK, resultIntent)
        } else {
            // Passes the caller's score to the frequents store, e.g. 165 from a search-row tap or
            // 5 from a grid tap.
            FrequentsRecorder(frequentStore).record(isin, name, score)

            startActivityWithBundle(
                InstrumentPage::class.java, BundleBuilder()
                    .putString("isin", isin)
                    .putInt("openType", 1)
            )
        }

        ViewUtils.hideKeyboard(this)
        finish()
    }

    private fun setupSearchBox() {
        actionBarEditText.setHint(R.string.search_box_placeholder)

        // Every text change reruns filterItems over the whole instrument list.
        ViewUtils.onTextChanged(actionBarEditText) {
            val searchText: String = actionBarEditText.text.toString()

            filterItems(searchText)
        }

        // The initial blank filter shows the non-empty recent and frequent groups and hides the
        // search group.
        filterItems("")
    }

    private fun filterItems(searchText: String) {
        // Clearing first means blank text leaves the search list empty.
        searchItems.clear()

        if (searchText.isNotBlank()) {

            groupRecent.hide()
            groupFrequent.hide()
            groupSearch.show()

            // Normalize the search text by collapsing whitespaces
            val normalizedSearchText = searchText.collapseWhitespace()

            // Prepare the terms by splitting the normalized search text
            val searchTerms = normalizedSearchText.split(" ")

            val items = InstrumentRepository.getAll()

            // Each instrument is paired with its score, and zero scores are dropped.
            // sortedByDescending is stable, so ties keep repository order. For text "Beta", an
            // item named "Beta" (3400) precedes one whose company is "Beta Co" (2350).
            items
                .map { it to itemScore(it, normalizedSearchText, searchTerms) }
                .filter { it.second > 0 }
                .sortedByDescending { it.second }
                .map { it.first }
                .toList()
                .let {
                    searchItems.addAll(it)
                }


        } else {
            // Going back to blank text re-shows each grid only if it has items.
            updateGroupVisibility(groupRecent, recentListView)
            updateGroupVisibility(groupFrequent, frequentListView)

            groupSearch.hide()
        }

        listAdapter.notifyDataSetChanged()
    }

    // A name match outranks a company match, which outranks a sector match
    private fun itemScore(item: InstrumentDto, searchText: String, searchTerms: List<String>): Int {
        // Each field scores 0 to 400, and the bands 3000, 2000 and 1000 keep any name hit
        // (3100–3400) above any company hit (2100–2400) and any sector hit (1100–1400). The best
        // band wins; the fields are not summed. A name containing the text (300) and an exact
        // company (400) give max(3300, 2400) = 3300.
        val nameScore = matchScore(item.name, searchText, searchTerms)
        val companyNameScore = matchScore(item.company, searchText, searchTerms)
        val sectorScore = matchScore(item.sectorTitle.trim(), searchText, searchTerms)

        return max(
            nameScore.takeIf { it > 0 }?.plus(3000) ?: 0,
            max(
                companyNameScore.takeIf { it > 0 }?.plus(2000) ?: 0,
                sectorScore.takeIf { it > 0 }?.plus(1000) ?: 0
            )
        )
    }

    private fun matchScore(
        input: String,
        searchText: String,
        searchTerms: List<String>
    ): Int {
        // Comparisons are case-sensitive and the first true branch wins. For input "Alpha Beta"
        // and text "Beta Al", the whole text is not contained and not every term is a prefix, but
        // both terms are contained, so the result is 200.
        return when {
            // 1. Exact Match
            input == searchText -> 400

            // 2. Consecutive Match at the Start
            input.startsWith(searchText) -> 350

            // 3. Consecutive Match Anywhere
            input.contains(searchText) -> 300

            // 4. All Terms Match at the Start
            searchTerms.all { input.startsWith(it) } -> 250

            // 5. All Terms Match in the Input
            searchTerms.all { input.contains(it) } -> 200

            // 6. Some Terms Match at the Start
            searchTerms.any { input.startsWith(it) } -> 150

            // 7. Some Terms Match in the Input
            searchTerms.any { input.contains(it) } -> 100

            // 8. No Match
            else -> 0
        }
    }

    private fun showAddInstrumentToMarketWatchDialog(item: InstrumentDto) {
        // The picker reports the chosen watchlist id, which is passed on with the same row item.
        DialogHelper.showMarketWatchPicker(this, item) { watchlistId ->
            addToWatchlist(watchlistId, item)
        }
    }

    private fun updateGroupVisibility(group: View, recyclerView: RecyclerView) {
        // A missing adapter counts as zero items, so the group is hidden.
        group.visibility = if ((recyclerView.adapter?.itemCount ?: 0) > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun onBackPressed() {
        // True when the box is empty. The first back press with text clears it, which fires the
        // text watcher and restores the grids; a later press leaves the screen.
        val visibleText = TextUtils.isEmpty(actionBarEditText.text)

        if (visibleText) {
            super.onBackPressed()
        } else {
            actionBarEditText.setText("")
        }
    }

    /**
     * The adapter does not copy items; it reads the activity's searchItems list by reference.
     */
    inner class SearchAdapter(
        private var items: List<InstrumentDto>,
        private var onItemClick: (InstrumentDto) -> Unit,
        private var onAddButtonClick: (InstrumentDto) -> Unit
    ) :
        RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {

        inner class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: InstrumentDto) {

                // action is fixed after onCreate, so a recycled holder never needs the add button
                // made visible again.
                if (action == "return") {
                    itemView.findViewById<ImageView>(R.id.addButton).visibility = View.GONE
                }

                itemView.findViewById<TextView>(R.id.mainTextView).text = item.name
                itemView.findViewById<TextView>(R.id.topTextView).text =
                    item.company.ifEmpty { item.companyName }
                itemView.findViewById<TextView>(R.id.sectorTitleTextView).text =
                    item.sectorTitle.trim()
                itemView.findViewById<ImageView>(R.id.addButton).setOnClickListener {
                    onAddButtonClick(item)
                }

                itemView.findViewById<LinearLayout>(R.id.mainLayout).setOnClickListener {
                    onItemClick(item)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
            return SearchViewHolder(parent.inflateLayout(R.layout.layout_search_item))
        }

        override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * One adapter class serves both the recent and the frequent grids; the listener decides what a
     * tap does.
     */
    inner class RecentFrequentAdapter(
        val items: List<SearchedItem>,
        private val listener: (SearchedItem) -> Unit
    ) :
        RecyclerView.Adapter<RecentFrequentAdapter.RecentFrequentViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentFrequentViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_recent_frequent_item, parent, false)
            return RecentFrequentViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecentFrequentViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item, listener)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class RecentFrequentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
            private val itemContainer: ConstraintLayout =
                itemView.findViewById(R.id.itemContainer)

            fun bind(item: SearchedItem, listener: (SearchedItem) -> Unit) {
                nameTextView.text = item.name

                itemContainer.setOnClickListener {
                    listener(item)
                }
            }
        }
    }

    fun createGridLayoutManager(spanCount: Int): RecyclerView.LayoutManager {
        // Both grids use this three-column manager from showRecentList and showFrequentList.
        return object : GridLayoutManager(this, spanCount) {
            override fun canScrollVertically(): Boolean {
                return true
            }
        }
    }

    /**
     * score defaults to 0 and is filled only when mapping frequents.
     */
    data class SearchedItem(val name: String, val isin: String, val score: Long = 0)

    companion object
}
