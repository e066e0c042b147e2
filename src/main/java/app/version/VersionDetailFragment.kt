/*
 * Shows one version entry that arrives as a JSON string argument. parseArguments turns it into a
 * VersionInfo, buildItems puts a title row ahead of its contents, and setupRecycler binds the rows
 * to the RecyclerView and opens link rows when tapped. The adapter is cleared on pause.
 */
package app.version

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.fromJson
import com.google.gson.FieldNamingPolicy
import app.version.adapter.VersionAdapter as ContentAdapter
import app.dto.VersionContent
import app.dto.VersionInfo as VersionInfoDto
import co.belnetro.helper.ui.fragment.BaseFragment
import app.media.Browser

class VersionDetailFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_version_detail

    lateinit var content: VersionInfoDto

    override fun onPause() {
        super.onPause()
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = null
    }

    override fun onResume() {
        super.onResume()
        refreshIfStale()
    }

    override fun onRefresh() {
        // Nothing is rebuilt when the argument is missing or can't be parsed.
        if (!parseArguments()) return

        val items = buildItems(content)
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        setupRecycler(recyclerView, items)
        recyclerView.postDelayed({ recyclerView.scrollToPosition(0) }, 70)
    }

    fun parseArguments(): Boolean {
        try {
            // With no "content" argument the !! throws, and the catch turns that into a false
            // result instead of a crash.
            content = arguments?.getString("content")!!
                .fromJson(VersionInfoDto::class.java, FieldNamingPolicy.IDENTITY)
            return true
        } catch (e: Exception) {
            // missing or malformed content argument
        }
        return false
    }

    companion object {
        /**
         * Copies contents and inserts a "title" row holding the version name at index 0. Three
         * content rows give four items with the title first, and item.contents itself is left
         * unchanged.
         */
        fun buildItems(item: VersionInfoDto): MutableList<VersionContent> {
            val title = VersionContent().also { it.type = "title"; it.content = item.version.name }
            return item.contents.toMutableList().also { 
                it.add(0, title) 
            }
        }

        fun setupRecycler(recyclerView: RecyclerView, data: MutableList<VersionContent>, selectable: Boolean = false) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = ContentAdapter(selectable, data) { dto ->
                if (dto.type != "link") return@ContentAdapter
                val context: Context = recyclerView.context ?: return@ContentAdapter
                Browser.open(context, dto.url)
            }
        }
    }
}
