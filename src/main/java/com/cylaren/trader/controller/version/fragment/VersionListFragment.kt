package com.cylaren.trader.controller.version.fragment

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.context.ViewIds
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.data.dto.VersionInfoDto
import ui.Fonts
import analytics.AnalyticsEvent
import adapter.ReceiptPagedAdapter
import versionguide.VersionGuideRequest
import sellerel.SelleRelRequest
import yd.f_2

class VersionListFragment : BaseFragment() {
    private val viewCache51: MutableMap<Int, View> = mutableMapOf()
    override fun getLayoutId(): Int = R.layout.fragment_version_list

    /**
     * The section must be read before the adapter is built, since loadPage checks versionSection
     * on every page request.
     */
    override fun onRefresh() {
        readSectionArgument()

        setupAdapter()


    }

    /**
     * A flag which determines whether the current fragment is used as a version guide or a feature guide.
     */
    private var versionSection: Boolean = false

    /**
     * A listener which is called when the user selects an item.
     */
    private var selectionListener: SelectionListener? = null

    /**
     * Reads the section data from the arguments.
     */
    private fun readSectionArgument() {
        // Any value other than exactly "version", including a missing argument, selects the
        // feature guide.
        versionSection = arguments?.getString("section") == "version"
    }

    /**
     * Sets up the list adapter.
     */
    private fun setupAdapter() {
        (this.findCachedView(ViewIds.listView) as ListView).adapter = VersionListAdapter(requireActivity())
    }

    /**
     * List adapter that loads the version guide or the feature guide pages.
     */
    inner class VersionListAdapter(
        activity: Activity
    ) : ReceiptPagedAdapter(activity) {
        /**
         * Both requests ask for pages of 30 items; a null PageData is passed on any error so the
         * adapter can end or retry loading.
         */
        override fun loadPage(page: Int, onReceivedData: (ReceiptPagedAdapter.PageData?) -> Unit) {
            if (versionSection) {
                VersionGuideRequest().setParams("android", page, 30)
                    .build()
                    .bind(lifecycleScope, requireActivity())
                    .track(AnalyticsEvent("versionGuidePage"))
                    .onSuccess {
                        // The cast assumes the response items are an ArrayList; another list type
                        // would throw a ClassCastException here.
                        onReceivedData(ReceiptPagedAdapter.PageData(it.paging.hasMore, it.items as ArrayList<Any>))
                    }.onError {
                        onReceivedData(null)
                    }
            } else {
                SelleRelRequest().setParams("android", page, 30)
                    .build()
                    .bind(lifecycleScope, requireActivity())
                    .track(AnalyticsEvent("selleRelPage"))
                    .onSuccess {
                        onReceivedData(ReceiptPagedAdapter.PageData(it.paging.hasMore, it.items as ArrayList<Any>))
                    }.onError {
                        onReceivedData(null)
                    }
            }
        }

        override fun getItemView(item: Any?, layoutResId: Int): View =
            inflateItemView(item as VersionInfoDto)
    }

    /**
     * Inflates the view for item.
     */
    private fun inflateItemView(item: VersionInfoDto): View {
        val itemView = Fonts.inflate(requireContext(), R.layout.layout_version_list_item)
        itemView.findViewById<TextView>(ViewIds.titleTextView)
            .text = item.title
        itemView.findViewById<TextView>(ViewIds.titleTextView)
            .setOnClickListener{
                // With no listener set, clicks are ignored; the item is passed through f_2().s
                // before being handed over as text.
                selectionListener?.onVersionSelected(f_2().s(item).toString())
            }
        return itemView
    }

    /**
     * A listener to be notified when the item is selected.
     */
    interface SelectionListener {
        /**
         * Called when the version is selected.
         */
        fun onVersionSelected(version: String)
    }

    /**
     * Sets a listener to be notified when the item is selected.
     */
    fun setSelectionListener(selectionListener: SelectionListener?) {
        this.selectionListener = selectionListener
    }

    override fun clearViewCache() {
        viewCache51.clear()

    }

    /**
     * Returns the view with the given id, caching it after the first successful lookup.
     */
    override fun findCachedView(viewId: Int): View? {
        // getOrPut stores only non-null results: the early return skips the insert, so a missing
        // view is looked up again on the next call instead of being cached as absent.
        return viewCache51.getOrPut(viewId) {
            val newView = view?.findViewById<View>(viewId)
            newView ?: return null
        }
    }

    /**
     * The cache holds views of the destroyed hierarchy; clearing it after super lets a recreated
     * view be looked up fresh rather than returning stale instances.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

}
