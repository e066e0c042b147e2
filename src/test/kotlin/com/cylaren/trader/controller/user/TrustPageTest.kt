package com.cylaren.trader.controller.user

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import backend.ProfileRoutes
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor

/** Trust: the membership request is sent only with the terms accepted, and then listed as the last request. */
@RunWith(RobolectricTestRunner::class)
class TrustPageTest {
    private val profile get() = ProfileRoutes.state(server)

    @Before
    fun signIn() {
        server.state.twoFactor = false
        AppTesting.signIn()
        server.received.clear()
    }

    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    @Test
    fun trustRegistersOnlyWithTheTermsAccepted() {
        val page = Robolectric.buildActivity(TrustPage::class.java).setup().get()
        waitFor("the trust state") { page.findViewById<View>(R.id.trustTosView).visibility == View.VISIBLE && server.received.any { it.path.endsWith("getLastEnterAndExitRegistration") } }
        page.findViewById<View>(R.id.trustRequestTextView).performClick()
        assertEquals(page.getString(R.string.confirm_trust_tos), toast())
        assertTrue(server.received.none { it.method == "POST" })

        page.findViewById<CheckBox>(R.id.trustTosCheckBox).isChecked = true
        page.findViewById<View>(R.id.trustRequestTextView).performClick()
        waitFor("the request listed") {
            page.findViewById<View>(R.id.lastRegisterRequestView).findViewById<TextView>(R.id.trustStateTextView).text.toString() == "در انتظار تایید"
        }
        assertTrue(server.received.any { it.path.endsWith("/trust/registerContractAndTrust") })
        assertEquals(1, profile.trustState)
        assertEquals(View.GONE, page.findViewById<View>(R.id.trustTosView).visibility)
    }
}
