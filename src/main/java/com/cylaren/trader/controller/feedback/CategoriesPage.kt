/*
 * Shows feedback categories in a paginated list and opens the feedback page for the one chosen.
 * The inner adapter loads pages of 15 categories from the repository and builds each row from a
 * CategoryDto's title and description. Tapping a row serializes the category to JSON under the key
 * "data" and starts FeedbackPage for a result. When that page returns RESULT_OK this page finishes
 * too; otherwise it stays on the list.
 */
package com.cylaren.trader.controller.feedback

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import app.ui.PaginatedListAdapter

import app.data.repository.ErrorLogger

import activity.BaseActivity

import com.google.gson.Gson

import com.cylaren.asatrader.R

import activity.BaseActivity.BundleBuilder

import app.data.feedback.FeedbackRepository as CategoryRepository

import app.context.ViewIds

import app.dto.CategoryDto

class CategoriesPage : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        setupPage()
    }

    private fun setupPage() {
        setActionBarTitleRes(R.string.submit_beta_feedback)
        setupList()
    }

    private fun setupList() {
        findViewById<ListView>(ViewIds.simpleListView).adapter =
            CategoryAdapter(this)
    }

    private fun createCategoryItemView(data: CategoryDto): View {
        val view = inflateItem(R.layout.layout_category_item)

        view.findViewById<TextView>(ViewIds.titleTextView).text = data.title
        view.findViewById<TextView>(ViewIds.descriptionTextView).text = data.description

        view.setOnClickListener { onCategoryClick(data, it) }


        return view
    }

    private fun onCategoryClick(data: CategoryDto, view: View) {
        // The receiving page must read the category back from the JSON string stored under "data".
        startActivityForResultWithBundle(FeedbackPage::class.java, BundleBuilder()
            .putString("data", Gson().toJson(data).toString()))
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code is accepted, since FeedbackPage is the only activity this page starts
        // for a result.
        if (resultCode == RESULT_OK) {
            finish()
        }
    }

    /**
     * It is an inner class so it can reach lifecycleScope and createCategoryItemView on the
     * enclosing page.
     */
    inner class CategoryAdapter(
        activity: Activity,
    ) : PaginatedListAdapter(activity) {

        override fun loadPage(
            page: Int,
            onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit,
        ) {
            // The adapter's page index is passed through with a page size of 15, and meta.hasNext
            // tells the adapter whether another page exists.
            CategoryRepository().getFeedback(page, 15)
                .runOn(lifecycleScope, this@CategoriesPage)
                .addHandler(ErrorLogger("categoriesPage"))
                .enableErrorToast()
                .onSuccess {
                    // The list is handed over as ArrayList<Any> because the adapter is untyped,
                    // and createItemView casts each item back.
                    onReceivedData(
                        PaginatedListAdapter.PageResult(it.meta.hasNext, it.list as ArrayList<Any>)
                    )
                }
                .onResult { onReceivedData(null) }
        }

        override fun createItemView(
            data: Any?,
            index: Int,
        ): View = createCategoryItemView(data as CategoryDto)
    }

}
