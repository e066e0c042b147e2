/*
 * Renders one entry as a scrolling list. The JSON string passed under "content" is parsed into
 * VersionContent, and a title row built from its header is placed in front of its items. A
 * RecyclerView adapter then shows the rows, and tapping a "link" row opens its url through
 * LinkOpener. The companion helpers use no fragment state. The adapter is removed on pause, and
 * onResume calls refreshIfStale.
 */
package com.cylaren.trader.controller.version.fragment

import app.context.ViewIds
import a2.ContentAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.JsonMapper
import f2.ContentItem
import f2.VersionContent
import i.LinkOpener
import yd.d_2

class VersionDetailFragment : BaseFragment() {

    lateinit var content: VersionContent

    override fun getLayoutId(): Int =
        R.layout.fragment_version_detail

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRefresh() {
        // A missing argument or malformed JSON makes parseContent return false, so the list is
        // left without an adapter.
        if (!parseContent()) return
        val items = buildItems(content)
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        setupRecycler(recyclerView, items)

        // The scroll back to the first row is posted to run 70 ms after the adapter is set.
        recyclerView.postDelayed({
            scrollToTop()
        }, 70)
    }

    private fun parseContent(): Boolean {
        return try {
            // A missing bundle or key throws here, and the catch below turns that into false.
            val json = arguments?.getString("content")!!
            content =
                JsonMapper.fromJson(json, VersionContent::class.java, d_2.IDENTITY)

            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {

        fun buildItems(item: VersionContent): MutableList<ContentItem> {
            // The header title is shown as the first row
            val titleItem = ContentItem().apply {
                type = "title"
                title = item.header.title
            }
            val items = item.items.toMutableList()
            // For example, items [a, b] become [title, a, b].
            items.add(0, titleItem)
            return items
        }

        fun setupRecycler(
            recyclerView: RecyclerView,
            data: List<ContentItem>,
            compact: Boolean = false
        ) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            // The compact flag is passed straight to the adapter. Rows of any type other than
            // "link" do nothing when tapped.
            recyclerView.adapter = ContentAdapter(compact, data) { item ->
                if (item.type == "link") {
                    recyclerView.context?.let {
                        LinkOpener.open(it, item.url)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // After this the adapter is set again only by setupRecycler, which onRefresh calls.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = null

    }

    override fun onResume() {
        super.onResume()
        refreshIfStale()
    }

    private fun scrollToTop() {
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).smoothScrollToPosition(0)
    }
}
