/*
 * Shows a paged list of VersionInfo titles and sends a tapped item to the listener as a Gson JSON
 * string. The "section" argument picks the data source. onRefresh reads the section before it
 * builds the adapter, because loadPage checks isVersionSection each time it fetches a page.
 */
package app.version

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.data.repository.TimedRequestFlow
import guide.api.GuideRepository
import com.cylaren.asatrader.R
import com.google.gson.Gson
import app.dto.VersionInfo as VersionInfoDto
import feature.FeatureRepository
import co.belnetro.helper.ui.fragment.BaseFragment
import app.data.repository.ErrorLogger
import app.ui.PaginatedListAdapter
import util.ViewUtils

class VersionListFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_version_list

    /**
     * Set by the host fragment before this fragment is shown. While it is null, taps do nothing.
     */
    var listener: VersionSelectionListener? = null

    private var isVersionSection: Boolean = false

    override fun onRefresh() {
        readSection()
        setupAdapter()
    }

    private fun readSection() {
        // Only the exact value "version" selects the version guide. "guide", any other value or
        // missing arguments fall back to the feature list.
        isVersionSection = arguments?.getString("section") == "version"
    }

    private fun buildItemView(item: VersionInfoDto): View {
        val view = ViewUtils.inflate(
            requireContext(),
            R.layout.layout_version_list_item
        )
        view.findViewById<TextView>(R.id.titleTextView).text = item.title
        view.findViewById<TextView>(R.id.titleTextView).setOnClickListener { 
            onItemClicked(item, it) 
        }
        return view
    }

    private fun onItemClicked(item: VersionInfoDto, view: View) {
        // The whole item is serialized so the detail screen can parse it back into a VersionInfo.
        listener?.onContentSelected(Gson().toJsonTree(item).toString())
    }

    private fun setupAdapter() {
        val listView = requireView().findViewById<ListView>(R.id.listView)
        listView.adapter = VersionListAdapter(requireActivity())
    }

    inner class VersionListAdapter(
        activity: Activity
    ) : PaginatedListAdapter(activity) {
        override fun createItemView(o: Any?, position: Int): View {
            return buildItemView(o as VersionInfoDto)
        }

        /**
         * Requests page pageNumber for "android" from the version guide when isVersionSection is
         * set, and from the feature repository otherwise. Errors are logged under a tag that
         * differs by section.
         */
        override fun loadPage(pageNumber: Int, onReceivedData: (PaginatedListAdapter.PageResult?) -> Unit) {
            // 30 items per page
            val request = if (isVersionSection)
                TimedRequestFlow { GuideRepository().getVersionGuide("android", pageNumber, 30) }.collect()
            else
                FeatureRepository().getFeatures("android", pageNumber, 30)

            request
                .runOn(lifecycleScope, requireActivity())
                .addHandler(ErrorLogger(if (isVersionSection) "versionGuidePage" else "selleRelPage"))
                .onSuccess {

                    // hasNext from the response meta tells the adapter whether more pages follow,
                    // and the page's list becomes its items.
                    val pageResult = PaginatedListAdapter.PageResult(
                        it.meta.hasNext,
                        it.list as ArrayList<Any>
                    )
                    onReceivedData(pageResult)
                }
                .onResult { _ ->
                    onReceivedData(null)
                }
        }
    }

    interface VersionSelectionListener {
        fun onContentSelected(content: String)
    }
}
