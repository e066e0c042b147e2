/*
 * Follows the app's start from LoginPage to AccessDeniedPage when the integrity check fails. The
 * denied page is built from the intent the login page asked to start. Its result is passed back by
 * hand, which finishes the login page, so the close button ends the app.
 */
package com.cylaren.trader.controller.user

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.context.ViewIds
import co.belnetro.helper.ui.activity.AccessDeniedPage
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting

/** The start: the launcher, with the app carrying its build's certificate, ends on AccessDeniedPage. */
@RunWith(AppTestRunner::class)
class LauncherTest {
    @Test
    fun launcherEndsOnAccessDeniedWithReasonsAndCloseClosesTheApp() {
        // Must run before LoginPage is built, because the check runs as the page is set up.
        AppTesting.installBuildCertificate()
        val login = Robolectric.buildActivity(LoginPage::class.java).setup()
        val started = shadowOf(login.get()).nextStartedActivityForResult
        assertEquals(AccessDeniedPage::class.java.name, started.intent.component?.className)

        val denied = Robolectric.buildActivity(AccessDeniedPage::class.java, started.intent).setup().get()
        val reasons = denied.findViewById<TextView>(ViewIds.alertTextView).text.toString()
        // The reasons text is passed as the failure message, so a failing run shows what the page
        // listed.
        assertTrue(reasons, reasons.contains(denied.getString(R.string.reason_file_integrity)))
        // With no continue button, close is the only way off the page.
        assertEquals(View.GONE, denied.findViewById<View>(ViewIds.continueButton).visibility)

        denied.findViewById<View>(ViewIds.closeButton).performClick()
        // Only the result code is passed back, with no data intent; the login page finishing on it
        // is what closes the app.
        shadowOf(login.get()).receiveResult(started.intent, shadowOf(denied).resultCode, null)
        assertTrue(login.get().isFinishing)
    }
}
