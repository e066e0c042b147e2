/*
 * Checks AccessDeniedPage's two outcomes under Robolectric. With no suspicious package installed,
 * the close button is hidden and continue finishes the page with RESPONSE_CODE_CONTINUE. Once a
 * hooking package is registered with the shadow package manager, the page lists the
 * reverse-engineering reason and hides continue. Its close button then finishes the page with
 * RESPONSE_CODE_CLOSE.
 */
package co.belnetro.helper.ui.activity

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import app.context.ViewIds
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AccessDeniedPageTest {
    @Test
    fun cleanDeviceWithoutSignatureOffersContinue() {
        val page = Robolectric.buildActivity(AccessDeniedPage::class.java).setup().get()
        // On a clean device close is hidden, which leaves continue as the way out.
        assertEquals(View.GONE, page.findViewById<View>(ViewIds.closeButton).visibility)
        page.findViewById<View>(ViewIds.continueButton).performClick()
        assertTrue(page.isFinishing)
        assertEquals(AccessDeniedPage.RESPONSE_CODE_CONTINUE, shadowOf(page).resultCode)
    }

    @Test
    fun hookingPackageIsListedAndOnlyCloseIsOffered() {
        // The package is given both a PackageInfo name and an ApplicationInfo name, so the page
        // can find it through the package manager.
        val hook = PackageInfo().apply {
            packageName = "de.robv.android.xposed.installer"
            applicationInfo = ApplicationInfo().apply { packageName = "de.robv.android.xposed.installer" }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(hook)
        // The page is built after the install because its reasons are already read right after
        // setup.
        val page = Robolectric.buildActivity(AccessDeniedPage::class.java).setup().get()
        val reasons = page.findViewById<TextView>(ViewIds.alertTextView).text.toString()
        assertTrue(reasons.contains(page.getString(R.string.reason_reverse_engineering_software)))
        assertEquals(View.GONE, page.findViewById<View>(ViewIds.continueButton).visibility)
        page.findViewById<View>(ViewIds.closeButton).performClick()
        assertEquals(AccessDeniedPage.RESPONSE_CODE_CLOSE, shadowOf(page).resultCode)
        assertTrue(page.isFinishing)
    }
}
