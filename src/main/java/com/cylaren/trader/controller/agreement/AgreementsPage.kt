/*
 * Shows a searchable, paged list of agreements and opens a content or history screen for a chosen
 * row. The search icon flips searchMode, and its observer swaps the title for a text field,
 * clearing the field when search mode ends. Each text change cancels the previous waiting job and,
 * after a 700 ms wait for non-empty text, replaces the list adapter. Every refresh builds a new
 * AgreementAdapter, whose loadPage reads the current searchQuery and asks AgreementRepository for
 * pages of 30. Views are looked up by id once and kept in viewCache.
 */
package com.cylaren.trader.controller.agreement

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity.BundleBuilder
import agreement.AgreementRepository
import app.context.ViewIds
import app.data.repository.ErrorLogger
import app.dto.Agreement
import app.ui.PaginatedListAdapter
import activity.BaseActivity
import util.ViewUtils as EditTextHelper
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.hideKeyboard
import com.cylaren.trader.controller.helper.extension.normalizeDate
import com.cylaren.trader.controller.helper.extension.setImageTint
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AgreementsPage : BaseActivity() {

    /**
     * Maps a view id to its found view so findCachedView calls findViewById once per id; ids whose
     * lookup returns null are not stored and are looked up again next time.
     */
    private val viewCache = mutableMapOf<Int, View>()

    // UI states
    private val searchMode = MutableLiveData(false)
    /**
     * Last text read from the search field; loadPage reads it when each page loads, so later pages
     * use whatever value is current at that moment.
     */
    private var searchQuery = ""

    // Coroutines
    private var coroutineScope: CoroutineScope? = null

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreements)

        initUI()
    }

    /**
     * The content screen is opened with startActivityForResultWithBundle, so an OK result from
     * there reloads the list from its first page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // Refresh list
            refreshList()
        }
    }

    /**
     * Back first leaves search mode, which hides and clears the search field, and closes the
     * screen only when search mode is already off.
     */
    override fun onBackPressed() {

        if (searchMode.value == true) {
            searchMode.value = false
        } else {
            super.onBackPressed()
        }


    }
    //endregion

    //region Setup
    private fun initUI() {
        // Search mode observer
        searchMode.observe(this) { applySearchMode(it) }
        findCachedView<AppCompatImageView>(ViewIds.searchImageView).setOnClickListener { onSearchIconClick(it) }
        EditTextHelper.onTextChanged(findCachedView<AppCompatEditText>(ViewIds.editText)) { onSearchTextChanged() }

        // Initial list
        refreshList()

        findCachedView<AppCompatImageView>(ViewIds.backButton).setOnClickListener { onBackClick(it) }
    }
    //endregion

    //region UI Helpers
    private fun applySearchMode(isSearchMode: Boolean) {
        if (isSearchMode) {
            // Hide title
            findCachedView<TextView>(ViewIds.actionBarTitleTextView).hide()
            findCachedView<AppCompatImageView>(ViewIds.searchImageView).setImageResource(R.drawable.icon_close_white)

            // Show search field
            findCachedView<AppCompatEditText>(ViewIds.editText).show()
            findCachedView<AppCompatEditText>(ViewIds.editText).isFocusableInTouchMode = true
            findCachedView<AppCompatEditText>(ViewIds.editText).requestFocus()
            // Posting defers the keyboard request to the view's message queue, so it runs after
            // the show and focus calls above have been handled.
            findCachedView<AppCompatEditText>(ViewIds.editText).post { showKeyboard() }
        } else {
            // Show title
            findCachedView<TextView>(ViewIds.actionBarTitleTextView).show()
            findCachedView<AppCompatImageView>(ViewIds.searchImageView).setImageResource(R.drawable.icon_search)

            // Hide search field
            findCachedView<AppCompatImageView>(ViewIds.searchImageView).hideKeyboard()
            findCachedView<AppCompatEditText>(ViewIds.editText).hide()

            // Reset search text
            if (findCachedView<AppCompatEditText>(ViewIds.editText).text.toString().isNotEmpty() == true) {
                findCachedView<AppCompatEditText>(ViewIds.editText).setText("")
            }
        }
    }

    private fun showKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findCachedView<AppCompatEditText>(ViewIds.editText), InputMethodManager.SHOW_IMPLICIT)
    }
    //endregion

    //region Search Handling
    private fun onSearchTextChanged() {
        searchQuery = findCachedView<AppCompatEditText>(ViewIds.editText).text.toString()
        // Cancelling the old scope drops a refresh still waiting in its delay, so only the latest
        // change reloads; typing "a" then "b" within 700 ms cancels the "a" job and the "b" job
        // refreshes after 700 ms.
        coroutineScope?.cancel()
        coroutineScope = CoroutineScope(Dispatchers.Main)
        coroutineScope?.launch {
            // Wait before searching so that fast typing reloads the list only once
            if (searchQuery.isNotEmpty()) delay(700)
            refreshList()
        }
    }
    //endregion

    //region Click Handlers

    private fun onSearchIconClick(view: View) {
        // searchMode starts as false and is only set to true or false, so the null branch of the
        // safe call is not reached here.
        searchMode.value = searchMode.value?.not()
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }
    //endregion

    //region List Management
    private fun refreshList() {
        // A fresh adapter restarts paging at its first page and makes loadPage pick up the current
        // searchQuery.
        findCachedView<ListView>(ViewIds.listView).adapter = AgreementAdapter(this)
    }

    private inner class AgreementAdapter(activity: Activity) : PaginatedListAdapter(activity) {
        override fun loadPage(page: Int, onReceivedData: (PageResult?) -> Unit) {
            // The page index comes from PaginatedListAdapter; 30 items are requested per page,
            // filtered by searchQuery.
            val result = AgreementRepository().getAll(page, 30, searchQuery)
                .addHandler(
                    ErrorLogger("agreementsPage")
                )

            result
                .runOn(lifecycleScope, this@AgreementsPage)
                .onSuccess {
                    @Suppress("UNCHECKED_CAST")
                    onReceivedData(PageResult(it!!.hasMorePages(page), it.data as ArrayList<Any>))
                }
                .onResult { onReceivedData(null) }
        }

        override fun createItemView(item: Any?, position: Int): View {
            return bindItem(item as Agreement)
        }
    }

    private fun bindItem(item: Agreement): View {


        val view = inflateItem(R.layout.layout_agreement_item)

        // Texts
        view.findViewById<TextView>(ViewIds.titleTextView).text = item.title
        view.findViewById<TextView>(ViewIds.agreementTypeTextView).text = item.description
        // A missing date, or one that normalizeDate turns blank, is shown as "--".
        view.findViewById<TextView>(ViewIds.agreeDateTextView).text = item.agreeDate?.normalizeDate()?.takeIf { it.isNotBlank() } ?: "--"
        view.findViewById<TextView>(ViewIds.expireDateTextView).text = item.expireDate?.normalizeDate()?.takeIf { it.isNotBlank() } ?: "--"

        // Status
        view.findViewById<TextView>(ViewIds.statusEmptyTextView).setVisibilityState(item.isAgree == null)
        view.findViewById<ImageView>(ViewIds.statusImageView).setImageResource(when (item.isAgree) {
            true -> R.drawable.icon_check_circle
            false -> R.drawable.icon_cancel
            else -> 0
        })
        view.findViewById<ImageView>(ViewIds.statusImageView).setImageTint(when (item.isAgree) {
            true -> getColorCompat(R.color.positiveColor)
            false -> getColorCompat(R.color.secondaryNegativeColor)
            else -> 0
        })

        // Buttons
        view.findViewById<Button>(ViewIds.historyButton).setVisibilityState(item.isAgree != null)
        view.findViewById<Button>(ViewIds.historyButton).setOnClickListener { onHistoryClick(item, it) }
        view.findViewById<Button>(ViewIds.viewButton).setOnClickListener { onViewClick(item, it) }


        return view
    }

    private fun onHistoryClick(item: Agreement, view: View) {
        // The history screen gets the id as a string together with the title.
        startActivityWithBundle(AgreementHistoryPage::class.java, BundleBuilder()
            .putString("id", item.id.toString())
            .putString("title", item.title)
        )
    }

    private fun onViewClick(item: Agreement, view: View) {
        // The id, title (under "name") and body are passed on; the OK result this screen returns
        // is what triggers refreshList in onActivityResult.
        startActivityForResultWithBundle(AgreementContentPage::class.java, BundleBuilder()
            .putString("id", item.id.toString())
            .putString("name", item.title)
            .putString("content", item.body)
        )
    }
    //endregion

    //region View Utilities
    @Suppress("UNCHECKED_CAST")
    protected fun <T : View> findCachedView(id: Int): T {
        // The caller picks T and the cast is unchecked, so a view of another type shows up as a
        // ClassCastException where the result is used.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }
    //endregion

}
