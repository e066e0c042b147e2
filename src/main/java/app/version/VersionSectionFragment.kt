/*
 * The same list-to-detail host as the guide section, but here the list gets section "version", so
 * its pages come from the version guide repository.
 */
package app.version

import androidx.core.os.bundleOf
import com.cylaren.asatrader.R
import co.belnetro.helper.ui.fragment.BaseFragment

class VersionSectionFragment : BaseFragment(), VersionListFragment.VersionSelectionListener {
    override fun getLayoutId(): Int = R.layout.fragment_version

    /**
     * Putting the detail on the back stack lets Back return to the list, while onRefresh swaps the
     * list in without a back-stack entry.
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
                listener = this@VersionSectionFragment
                arguments = bundleOf("section" to "version")
            })
            .commit()
    }
}
