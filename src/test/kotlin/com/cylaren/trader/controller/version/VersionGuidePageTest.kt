/*
 * Drives the version guide page, whose ViewPager holds two tabs: the feature guide and the
 * versions. The versions tab lists versions, opens a version's notes with a video, and starts the
 * full-screen video page with the video's address. The guide tab loads its list from the server's
 * feature_guide request. Each list lives in a child fragment that is created asynchronously, so
 * each one is polled for until its view exists.
 */
package com.cylaren.trader.controller.version

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.dto.VersionInfo
import app.version.GuideFragment
import app.version.VersionDetailFragment
import app.version.VersionListFragment
import app.version.VersionSectionFragment
import com.cylaren.asatrader.R
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.MessagesPartTesting.waitLong
import testing.MessagesPartTesting.items
import testing.MessagesPartTesting.row
import testing.MessagesPartTesting.rows

@RunWith(AppTestRunner::class)
class VersionGuidePageTest {
    /**
     * The latest version code in the server's state; every title and address checked below is
     * built from it.
     */
    private val version get() = AppTesting.server.state.latestVersionCode

    @Test
    fun versionNotesOpenWithTheirVideoAndTheGuideTabListsFeatures() {
        val page = Robolectric.buildActivity(VersionGuidePage::class.java).setup().get()
        // The page opens on the versions tab, the second of the two.
        assertEquals(1, page.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val tabs = page.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf(page.getString(R.string.feature_guide), page.getString(R.string.versions)), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(1, tabs.selectedTabPosition)
        val section = page.supportFragmentManager.fragments.filterIsInstance<VersionSectionFragment>().first()
        // The list fragment is added after the section fragment, so its view is polled for.
        waitLong("the version list") { section.childFragmentManager.fragments.any { it is VersionListFragment && it.view != null } }
        val list = section.childFragmentManager.fragments.first { it is VersionListFragment }.requireView().findViewById<ListView>(R.id.listView)
        // The server offers a single version, titled from its code.
        assertEquals(listOf("نسخه $version"), items(list, VersionInfo::class.java, "the versions").map { it.title })
        row(list, 0).findViewById<TextView>(R.id.titleTextView).performClick()
        waitLong("the version notes") { section.childFragmentManager.fragments.any { it is VersionDetailFragment && it.view != null } }
        val detail = section.childFragmentManager.fragments.first { it is VersionDetailFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The notes have three rows: the code as title, the guide text, and the video.
        val shown = rows(detail, "the notes") { it.size == 3 }
        assertEquals("$version", shown[0].findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("راهنمای نسخه $version", shown[1].findViewById<TextView>(R.id.contentTextView).text.toString())
        shown[2].findViewById<android.view.View>(R.id.exo_fullscreen_button).performClick()
        val video = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(FullScreenVideoPage::class.java.name, video.component!!.className)
        // The video address is the server's address plus the version's static guide file.
        assertEquals("${AppTesting.server.url}/static/guide/$version.mp4", video.getStringExtra("uri"))
        // Given an address, the video page stays open.
        assertFalse(Robolectric.buildActivity(FullScreenVideoPage::class.java, video).setup().get().isFinishing)

        // Clicking the tab moves the pager to the guide.
        tabs.getTabAt(0)!!.view.performClick()
        assertEquals(0, page.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val guide = page.supportFragmentManager.fragments.filterIsInstance<GuideFragment>().first()
        waitLong("the guide list") { guide.childFragmentManager.fragments.any { it is VersionListFragment && it.view != null } }
        val guideList = guide.childFragmentManager.fragments.first { it is VersionListFragment }.requireView().findViewById<ListView>(R.id.listView)
        assertEquals(listOf("نسخه $version"), items(guideList, VersionInfo::class.java, "the features").map { it.title })
        // The guide list is loaded through its own request.
        assertTrue(AppTesting.server.received.any { it.path.endsWith("feature_guide") })
    }

    @Test
    fun videoPageWithoutAnAddressCloses() {
        // With no address in the intent the video page finishes at once.
        assertTrue(Robolectric.buildActivity(FullScreenVideoPage::class.java, Intent()).setup().get().isFinishing)
    }
}
