/*
 * Hosts a list-to-detail flow in one container. onRefresh shows a VersionListFragment with section
 * "guide" and this fragment as its listener, and each selected item's JSON string opens a
 * VersionDetailFragment.
 */
package app.version

import androidx.core.os.bundleOf
import com.cylaren.asatrader.R
import co.belnetro.helper.ui.fragment.BaseFragment

class GuideFragment : BaseFragment(), VersionListFragment.VersionSelectionListener {
    override fun getLayoutId(): Int = R.layout.fragment_version

    /**
     * The detail replaces the list, and this transaction goes on the back stack, so Back shows the
     * list again.
     */
    override fun onContentSelected(content: String) {
        childFragmentManager.beginTransaction()
            .replace(R.id.container, VersionDetailFragment().apply { 
                arguments = bundleOf("content" to content) 
            })
            .addToBackStack(null)
            .commit()
    }

    override fun onRefresh() {
        childFragmentManager.beginTransaction()
            .replace(R.id.container, VersionListFragment().apply {
                listener = this@GuideFragment
                arguments = bundleOf("section" to "guide")
            })
            .commit()
    }
}
