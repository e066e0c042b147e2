/*
 * Hosts a list fragment for the "version" section in its container. Picking an entry swaps in a
 * detail fragment that receives the entry's content string, and the swap is added to the back
 * stack so Back returns to the list.
 */
package com.cylaren.trader.controller.version.fragment

import androidx.core.os.bundleOf
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R

class VersionFragment : BaseFragment(), VersionListFragment.SelectionListener {
    override fun getLayoutId(): Int =
        R.layout.fragment_version

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRefresh() {
        childFragmentManager
            .beginTransaction()
            .replace(R.id.container, VersionListFragment().apply {
                setSelectionListener(this@VersionFragment)
                arguments = bundleOf("section" to "version")
            })
            .commit()

    }

    /**
     * The content string is passed on unchanged, and VersionDetailFragment parses it as JSON, so a
     * bad string results in an empty detail screen.
     */
    override fun onVersionSelected(content: String) {
        childFragmentManager
            .beginTransaction()
            .replace(R.id.container, VersionDetailFragment().apply {
                arguments = bundleOf("content" to content)
            })
            .addToBackStack(null)
            .commit()
    }


}
