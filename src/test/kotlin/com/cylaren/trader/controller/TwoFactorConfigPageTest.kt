/*
 * Tests TwoFactorConfigPage, a wizard laid out in a RecyclerView, by turning two-factor sign-in on
 * and off and checking server.state.twoFactor. start taps the button of the first step, and each
 * test then waits for the views of the next step. find measures the list at 1080×1920 and lays it
 * out before each lookup, so the wizard's steps exist as child views while the test runs.
 */
package com.cylaren.trader.controller

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class TwoFactorConfigPageTest {
    @Before
    fun signIn() {
        // Each test starts with two-factor off; the disabling test turns it on before opening the
        // page.
        server.state.twoFactor = false
        AppTesting.signIn()
    }

    /** The view [id] inside the wizard, once the list has laid out its steps. */
    private fun find(list: RecyclerView, id: Int): View? {
        // Robolectric does not lay out the list on its own; without this measure and layout,
        // findViewById would find no step views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewById(id)
    }

    /** Presses the button of the wizard's first step. */
    private fun start(page: TwoFactorConfigPage): RecyclerView {
        val list = page.findViewById<RecyclerView>(R.id.wizardRecyclerView)
        // The first step is ready once its item view holds a single child, the button the test
        // taps.
        waitFor("the first step") { (find(list, R.id.wizardItemView) as? ViewGroup)?.childCount == 1 }
        (list.findViewById<ViewGroup>(R.id.wizardItemView)).getChildAt(0).performClick()
        return list
    }

    @Test
    fun enablingConfirmsTheDefaultPhoneAndTurnsItOn() {
        val page = Robolectric.buildActivity(TwoFactorConfigPage::class.java).setup().get()
        val list = start(page)
        // Waits until the enable button is enabled and the phone number has been filled in from
        // the server.
        waitFor("the phone") { find(list, R.id.enableTwoFactor)?.isEnabled == true && list.findViewById<android.widget.TextView>(R.id.phoneNumberText).text.isNotEmpty() }
        assertEquals("09121234567", list.findViewById<android.widget.TextView>(R.id.phoneNumberText).text.toString())
        list.findViewById<View>(R.id.enableTwoFactor).performClick()
        waitFor("the page closed") { page.isFinishing }
        assertTrue(server.state.twoFactor)
    }

    @Test
    fun disablingTakesTheCodeSent() {
        server.state.twoFactor = true
        // The number of codes sent so far, so the wait below can detect the new one.
        val sent = server.state.sentCodes.size
        val page = Robolectric.buildActivity(TwoFactorConfigPage::class.java).setup().get()
        val list = start(page)
        // The request is logged as it arrives; the code is in the list once it is sent.
        waitFor("the code sent") { server.state.sentCodes.size > sent && find(list, R.id.otpCodeEditText) != null }
        // Uses a code that differs from the last one sent: "000000", or "111111" if "000000" is
        // the code that was sent.
        list.findViewById<EditText>(R.id.otpCodeEditText).setText("000000".takeIf { it != server.state.sentCodes.last() } ?: "111111")
        list.findViewById<View>(R.id.disableTwoFactor).performClick()
        // Waits for exactly one deactivate request; after it the page stays open and the flag
        // stays on.
        waitFor("the refusal") { server.received.count { it.path.endsWith("/deactivate") } == 1 }
        assertFalse(page.isFinishing)
        assertTrue(server.state.twoFactor)

        // With the code that was sent, the page closes and the server turns two-factor off.
        list.findViewById<EditText>(R.id.otpCodeEditText).setText(server.state.sentCodes.last())
        list.findViewById<View>(R.id.disableTwoFactor).performClick()
        waitFor("the page closed") { page.isFinishing }
        assertFalse(server.state.twoFactor)
    }
}
