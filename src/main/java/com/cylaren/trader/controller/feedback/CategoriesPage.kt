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

import c3.BaseActivity

import cg.f_2

import com.cylaren.asatrader.R

import l2.PageExtras.BundleBuilder

import n5.CategoryRepository

import app.context.ViewIds

import app.dto.CategoryDto

/**
 * Lists the feedback categories page by page; picking one opens FeedbackPage for that category.
 */
class CategoriesPage : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        setupPage()
    }

    private fun setupPage() {
        setPageTitle(R.string.submit_beta_feedback)
        setupList()
    }

    private fun setupList() {
        findViewById<ListView>(ViewIds.simpleListView).adapter =
            CategoryAdapter(this)
    }

    private fun createCategoryItemView(data: CategoryDto): View {
        val view = inflateLayout(R.layout.layout_category_item)

        view.findViewById<TextView>(ViewIds.titleTextView).text = data.title
        view.findViewById<TextView>(ViewIds.descriptionTextView).text = data.description

        view.setOnClickListener { onCategoryClick(data, it) }


        return view
    }

    private fun onCategoryClick(data: CategoryDto, view: View) {
        openPage(FeedbackPage::class.java, BundleBuilder()
            .put("data", f_2().t(data).toString()))
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK from the feedback page means the feedback was sent, so this list closes too.
        if (resultCode == RESULT_OK) {
            finish()
        }
    }

    inner class CategoryAdapter(
        activity: Activity,
    ) : PaginatedListAdapter(activity) {

        override fun loadPage(
            page: Int,
            onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit,
        ) {
            // Categories are fetched 15 at a time for the requested page.
            CategoryRepository().fetchPage(page, 15)
                .bindLifecycle(lifecycleScope, this@CategoriesPage)
                .withLogger(ErrorLogger("categoriesPage"))
                .showErrors()
                .onSuccess {
                    // A cast is needed because the adapter takes an untyped ArrayList; hasMore
                    // tells it whether to ask for another page.
                    onReceivedData(
                        PaginatedListAdapter.PageResult(it.meta.hasMore, it.list as ArrayList<Any>)
                    )
                }
                .onFailure { onReceivedData(null) }
        }

        override fun createItemView(
            data: Any?,
            index: Int,
        ): View = createCategoryItemView(data as CategoryDto)
    }

}
