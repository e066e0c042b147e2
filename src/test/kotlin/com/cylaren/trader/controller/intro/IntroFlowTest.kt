/*
 * Walks the intro screens. On a first run, the inexperienced button marks the intro seen and opens
 * IntroPage. Stepping through its five pages to the last one reveals a login button that opens
 * LoginPage and closes the intro. The experienced button opens IntroPage directly on the last
 * page.
 */
package com.cylaren.trader.controller.intro

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.context.ViewIds
import app.settings3.AppSettings
import com.cylaren.trader.controller.user.LoginPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class IntroFlowTest {
    /** First run: the choice screen, the full intro to its links page, its login button opens LoginPage; the intro is marked seen. */
    @Test
    fun firstRunGoesThroughIntroToLogin() {
        // Set to false first, so the true read below can only come from the button.
        AppSettings().isIntroSeen = false
        val selection = Robolectric.buildActivity(IntroSelectionPage::class.java).setup().get()
        selection.findViewById<View>(ViewIds.inexperiencedButton).performClick()
        assertTrue(selection.isFinishing)
        assertTrue(AppSettings().isIntroSeen)
        val next = shadowOf(selection).nextStartedActivity
        assertEquals(IntroPage::class.java.name, next.component?.className)

        val intro = Robolectric.buildActivity(IntroPage::class.java, next).setup().get()
        val pager = intro.findViewById<ViewPager>(ViewIds.viewPager)
        assertEquals(5, pager.adapter!!.count)
        // Moves one page at a time and idles the main looper after each, so every page change is
        // handled before the next.
        for (page in 1..4) { pager.currentItem = page; shadowOf(Looper.getMainLooper()).idle() }
        intro.findViewById<View>(ViewIds.loginButton).performClick()
        assertEquals(LoginPage::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        assertTrue(intro.isFinishing)
    }

    /** The experienced user goes straight to the links page, which can't be swiped away. */
    @Test
    fun experiencedUserLandsOnLinksPage() {
        val selection = Robolectric.buildActivity(IntroSelectionPage::class.java).setup().get()
        selection.findViewById<View>(ViewIds.experiencedButton).performClick()
        val next: Intent = shadowOf(selection).nextStartedActivity
        val intro = Robolectric.buildActivity(IntroPage::class.java, next).setup().get()
        val pager = intro.findViewById<ViewPager>(ViewIds.viewPager)
        // Index 4 is the last of the five pages.
        assertEquals(4, pager.currentItem)
        // isShown is true only when the button and every parent are visible.
        assertTrue(intro.findViewById<View>(ViewIds.loginButton).isShown)
    }
}
