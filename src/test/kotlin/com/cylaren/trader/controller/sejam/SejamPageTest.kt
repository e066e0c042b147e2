/*
 * Tests SejamPage's two behaviours that need no server data. Without the data extra it finishes at
 * once. With data=true it takes the register_sejam title and enables confirm only while the code
 * field has text.
 */
package com.cylaren.trader.controller.sejam

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.shadows.ShadowToast
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class SejamPageTest {
    /**
     * Turns off two-factor and sejam verification on the server before signing in.
     */
    private fun signIn() {
        server.state.twoFactor = false
        server.state.sejamVerified = false
        AppTesting.signIn()
    }

    /**
     * Null when no toast has been shown or its view is not a TextView.
     */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    @Test
    fun pageWithoutModeCloses() {
        val page = Robolectric.buildActivity(SejamPage::class.java).setup().get()
        // The page is already finishing right after setup when the extra is missing.
        assertTrue(page.isFinishing)
    }

    @Test
    fun confirmWaitsForACode() {
        val page = Robolectric.buildActivity(SejamPage::class.java, Intent().putExtra("data", true)).setup().get()
        assertEquals(page.getString(R.string.register_sejam), page.findViewById<TextView>(R.id.actionBarTitleTextView).text.toString())
        // Two digits are enough to enable confirm; clearing the field disables it again.
        page.findViewById<EditText>(R.id.otpCodeEditText).setText("12")
        assertTrue(page.findViewById<View>(R.id.confirmTextView).isEnabled)
        page.findViewById<EditText>(R.id.otpCodeEditText).setText("")
        assertFalse(page.findViewById<View>(R.id.confirmTextView).isEnabled)
    }
}
