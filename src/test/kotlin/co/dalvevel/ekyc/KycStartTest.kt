/*
 * Covers how the KYC module starts. KycSdk's start intent opens the splash, which after a delay
 * goes to registration, or to home once a profile is stored. Registration sends the mobile, checks
 * the typed code against the codes the fake server sent, and stores the profile. Home starts a new
 * flow with the customer's extras, or asks about continuing an active stored process; it also
 * shows the switched-off notice and opens the dialer. Tests set up home's cases by inserting
 * processes straight into the KycDatabase taken from Koin.
 */
package co.dalvevel.ekyc

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.dalvevel.ekyc.KycTesting.kyc
import co.dalvevel.ekyc.KycTesting.server
import co.dalvevel.ekyc.KycTesting.waitFor
import co.dalvevel.ekyc.api.KycSdk
import co.dalvevel.ekyc.persistence.KycDatabase
import co.dalvevel.ekyc.persistence.entities.Process
import co.dalvevel.ekyc.ui.home.HomeActivity
import co.dalvevel.ekyc.ui.kyc.KYCActivity
import co.dalvevel.ekyc.ui.register.RegisterActivity
import co.dalvevel.ekyc.ui.splash.SplashActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(AppTestRunner::class)
class KycStartTest {
    @Before
    fun start() = KycTesting.startModule()

    @After
    fun stop() = KycTesting.stopModule()

    /**
     * Rows inserted through this database are the ones HomeActivity reads.
     */
    private fun database() = GlobalContext.get().get<KycDatabase>()

    @Test
    fun hostIntentOpensSplashThenRegistrationWhenNoProfileIsStored() {
        // The start intent is built with an empty national code and mobile, and with no profile
        // stored the splash goes to registration.
        val intent = KycSdk.instance("YOUR_KYC_APP_ID").startIntent(RuntimeEnvironment.getApplication(), "", "")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        assertEquals("نسخه 3.67.0.73", splash.findViewById<TextView>(R.id.tvVersion).text.toString())
        // Idling 1.5 s of the main looper lets the splash's delayed step run.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
        waitFor("the next screen") { splash.isFinishing }
        assertEquals(RegisterActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun registrationChecksTheSentCodeStoresTheProfileAndOpensHome() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etMobile).setText("09121234567")
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the code screen") { activity.findViewById<View>(R.id.etCode) != null }
        // The typed mobile must be sent exactly once, as JSON, to the register endpoint.
        assertEquals("09121234567", server.received.single { it.path == "/kyc/profile/register" }.json().get("mobile").asString)

        // A code the fake never sent is refused in a dialog, and nothing is started.
        activity.findViewById<EditText>(R.id.etCode).setText("00000")
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the refusal") { "کد درست نیست." in KycTesting.dialogTexts(activity) }
        assertNull(shadowOf(activity).nextStartedActivity)

        // sentCodes holds the codes the fake issued, and the last one is the current code.
        activity.findViewById<EditText>(R.id.etCode).setText(server.state.sentCodes.last())
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the home") { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // The stored profile now sends the splash to the home.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
        waitFor("the next screen") { splash.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun invalidMobileIsRefusedWithoutARequest() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Seven digits are too few: the error appears on the field and no /kyc/ path is requested.
        activity.findViewById<EditText>(R.id.etMobile).setText("0912123")
        activity.findViewById<View>(R.id.btnAccept).performClick()
        assertEquals(activity.getString(R.string.error_invalid_mobile_number), activity.findViewById<TextInputLayout>(R.id.tilMobile).error)
        assertTrue(server.received.none { it.path.startsWith("/kyc/") })
    }

    @Test
    fun homeWithoutStoredProcessStartsTheFlowWithTheCustomersData() {
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
            .putExtra("ExtraNationalCode", "0012345679").putExtra("ExtraMobile", "09121234567")
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // With no stored process, home finishes and hands both extras to KYCActivity unchanged.
        waitFor("the flow") { home.isFinishing }
        val next = shadowOf(home).nextStartedActivity
        assertEquals(KYCActivity::class.java.name, next.component?.className)
        assertEquals("0012345679", next.getStringExtra("ExtraNationalCode"))
        assertEquals("09121234567", next.getStringExtra("ExtraMobile"))
    }

    @Test
    fun homeOffersToContinueTheStoredProcess() {
        // An active stored process makes home ask first, and the continue choice passes that
        // process's id on.
        database().processDao.insert(Process(processId = "p-1", nationalCode = "0012345679", mobile = "09121234567", active = true))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("the question") { home.supportFragmentManager.fragments.isNotEmpty() }
        // The question is home's only fragment. Its btnCancel carries the continue label, so that
        // button is the one that continues.
        val dialog = home.supportFragmentManager.fragments.single().requireView()
        assertEquals(home.getString(R.string.dialog_confirm_process), dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        dialog.findViewById<TextView>(R.id.btnCancel).also { assertEquals(home.getString(R.string.dialog_btn_continue_process), it.text.toString()) }.performClick()
        waitFor("the flow") { home.isFinishing }
        assertEquals("p-1", shadowOf(home).nextStartedActivity.getStringExtra("ExtraProcessId"))
    }

    @Test
    fun homeTellsWhenTheServerSwitchedTheModuleOff() {
        // With kyc.active false on the fake, home shows the disabled notice even though an active
        // process is stored.
        kyc.active = false
        database().processDao.insert(Process(processId = "p-2", active = true))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val text = home.getString(R.string.error_app_disabled)
        waitFor("the notice") { text in KycTesting.dialogTexts(home) }
    }

    @Test
    fun homeSupportOpensTheDialer() {
        database().processDao.insert(Process(processId = "p-3", active = true))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The support item starts ACTION_DIAL with a tel: link, which opens the dialer without
        // placing a call.
        home.onOptionsItemSelected(RoboMenuItem(R.id.support))
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:02155501234", dial.dataString)
    }
}
