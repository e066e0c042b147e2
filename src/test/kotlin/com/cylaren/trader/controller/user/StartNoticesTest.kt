/*
 * Covers two notices at the start. A critical notice set on the shared server sends the login page
 * to CriticalStatusPage. That page refuses back and closes itself once the notice is cleared and
 * it resumes. The VPN notice page starts the home page in a new task when accepted. Frames are
 * paused before each test and the notice is cleared after each one, because the server state and
 * the animation would otherwise outlast the test.
 */
package com.cylaren.trader.controller.user

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.home.HomePage
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowChoreographer
import testing.AppTesting
import testing.AppTesting.waitFor

/** The notices of the start: the service-down page (from the service status) and the VPN notice. */
@RunWith(AppTestRunner::class)
class StartNoticesTest {
    private val server = AppTesting.server

    @After
    fun normalService() { server.state.criticalNotice = null }

    /** The stars of the notice fall for ever: frames run only as the clock moves, or idling the looper never ends. */
    @Before
    fun framesOnClock() = ShadowChoreographer.setPaused(true)

    @Test
    fun serviceDownNoticeShownUntilServiceIsBack() {
        server.state.criticalNotice = "سامانه در حال به‌روزرسانی است"
        AppTesting.loginPage()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        waitFor("the service-down page") {
            // Started intents for other activities are consumed until the service-down page is
            // found.
            next = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == CriticalStatusPage::class.java.name }
            next != null
        }

        val page = Robolectric.buildActivity(CriticalStatusPage::class.java, next).setup()
        waitFor("the notice text") { page.get().findViewById<TextView>(ViewIds.errorTextView).text.toString() == "سامانه در حال به‌روزرسانی است" }
        // Back does not close the page while the service is down.
        page.get().onBackPressed()
        assertFalse(page.get().isFinishing)

        // Back on the page with the service normal again, it closes itself.
        server.state.criticalNotice = null
        // Resuming makes the page check the service status again.
        page.pause().resume()
        waitFor("the page to close") { page.get().isFinishing }
        // The page announces that the app is available again as it closes.
        assertEquals(page.get().getString(R.string.app_is_available_now), (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString())
    }

    @Test
    fun vpnNoticeAcceptedOpensHomeAlone() {
        // Built with no intent extras; accepting is all the page needs.
        val page = Robolectric.buildActivity(ForeignConnectionPage::class.java).setup().get()
        page.findViewById<View>(ViewIds.acceptButton).performClick()
        assertTrue(page.isFinishing)
        val home = shadowOf(page).nextStartedActivity
        assertEquals(HomePage::class.java.name, home.component?.className)
        // New task with clear task leaves the home page as the only activity in the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
    }
}
