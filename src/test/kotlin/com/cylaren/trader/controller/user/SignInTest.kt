/*
 * Exercises the sign-in paths that follow the credentials: the two-factor code dialog, the offer
 * to keep a user on the device, PIN and fingerprint sign-in for a stored user, and the
 * forgot-password dialogs. Every test reaches LoadingPage through waitForLoading, which drains the
 * started activities and clicks through any dialog on the way. The server's state is shared across
 * tests. Two-factor is switched off before each test and switched back on after it, and stored
 * users and the PIN are cleared first, so each test starts with no user on the device.
 */
package com.cylaren.trader.controller.user

import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.app.KeyguardManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.context.ViewIds
import app.settings3.AppSettings
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.loading.LoadingPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadow.api.Shadow
import testing.AppTesting
import testing.AppTesting.dialog
import user.UserRepository

/** Sign-in beyond the first credentials: the two-factor code, stored users (PIN, fingerprint), forgot password. */
@RunWith(AppTestRunner::class)
class SignInTest {
    /**
     * The shared test server; its state sets what it asks for and records the codes, captchas and
     * tokens it issued.
     */
    private val server = AppTesting.server
    /**
     * A getter, so each use reads the shadow of the current application.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Runs before every test: stored users and the PIN are cleared, and two-factor is off unless a
     * test switches it on.
     */
    @Before
    fun start() { UserRepository.clearAll(); AppSettings().pin = ""; server.state.twoFactor = false }

    @After
    fun end() { server.state.twoFactor = true }

    /** The text of the newest toast (AlertManager's toasts carry their own text view). */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    /** AppTesting's wait, telling on time-out what the screen showed. */
    private fun waitFor(what: String, condition: () -> Boolean) = try { AppTesting.waitFor(what, condition = condition) } catch (e: AssertionError) {
        // Collects the text of every TextView under v, depth first; any view that is neither a
        // TextView nor a ViewGroup gives no text.
        fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()) else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        // The new error keeps the original message and adds the newest toast and the texts of each
        // dialog still showing.
        throw AssertionError("${e.message}; toast: ${toast()}; dialogs: " + org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.map { d -> d.window?.decorView?.let { texts(it) } })
    }

    /** Waits for LoadingPage, clicking [button] of each dialog that shows on the way. */
    private fun waitForLoading(page: LoginPage, button: Int? = null): Intent {
        // Set inside the condition, so it holds the LoadingPage intent once the wait ends.
        var next: Intent? = null
        waitFor("LoadingPage") {
            // Clicked on every poll, so a chain of dialogs is passed one after another; a dialog
            // without that button is left as it is.
            if (button != null) dialog()?.findViewById<View>(button)?.performClick()
            // Takes started intents until one opens LoadingPage; intents for other activities are
            // consumed and dropped.
            next = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == LoadingPage::class.java.name }
            next != null
        }
        // Reaching LoadingPage must also finish the login page.
        assertTrue(page.isFinishing)
        return next!!
    }

    /** Signs in with credentials and keeps the user on the device (the save offer accepted). */
    private fun storeUser() {
        val page = AppTesting.loginPage()
        AppTesting.enter(page)
        waitForLoading(page, ViewIds.yesTextView)
        // The stored user is kept under the key "customer".
        assertTrue(UserRepository.hasKey("customer"))
        // Clearing the current user makes the next login page treat the device as having a stored
        // user.
        UserRepository.currentUser = null
    }

    @Test
    fun twoFactorCodeCompletesSignIn() {
        server.state.twoFactor = true
        val page = AppTesting.loginPage()
        AppTesting.enter(page)
        waitFor("the code dialog") { dialog()?.findViewById<View>(ViewIds.otpCodeEditText) != null }
        val codeDialog = dialog()!!
        val code = codeDialog.findViewById<EditText>(ViewIds.otpCodeEditText)

        // Picks a code that cannot be the one just sent: "000000", or "111111" if that was the
        // sent code.
        code.setText("000000".takeIf { it != server.state.sentCodes.last() } ?: "111111")
        codeDialog.findViewById<View>(ViewIds.loginTwoFactor).performClick()
        waitFor("the refusal") { toast() == "کد تایید اشتباه است" }
        // A wrong code keeps the dialog open for another try.
        assertTrue(codeDialog.isShowing)

        code.setText(server.state.sentCodes.last())
        codeDialog.findViewById<View>(ViewIds.loginTwoFactor).performClick()
        // The no button declines the offer to keep the user on the device.
        waitForLoading(page, ViewIds.noTextView)
        // The token must be one the server issued, not only a non-null one.
        assertNotNull(UserRepository.currentUser?.token?.takeIf { it in server.state.tokens })
    }

    @Test
    fun storedUserWithoutFingerprintSignsInWithThePinSetWhenSaving() {
        val first = AppTesting.loginPage()
        AppTesting.enter(first)
        // The save offer, then the no-fingerprint notice, accepted: the notice leads to a new PIN.
        waitFor("the new PIN asked") { dialog()?.findViewById<View>(ViewIds.yesTextView)?.performClick(); dialog()?.findViewById<View>(ViewIds.pinView) != null }
        dialog()!!.findViewById<EditText>(ViewIds.pinView).setText("1357")
        dialog()!!.findViewById<View>(ViewIds.okTextView).performClick()
        waitForLoading(first)
        assertTrue(UserRepository.hasKey("customer"))
        UserRepository.currentUser = null
        // Calls made so far are skipped below, so only requests from the PIN sign-in are checked.
        val calls = server.received.size
        val page = AppTesting.loginPage()
        // With one stored user the page asks for the PIN at once.
        waitFor("the PIN dialog") { dialog()?.findViewById<View>(ViewIds.pinView) != null }
        val pinDialog = dialog()!!
        pinDialog.findViewById<EditText>(ViewIds.pinView).setText("1111")
        pinDialog.findViewById<View>(ViewIds.okTextView).performClick()
        // Checked with no wait, so a wrong PIN is refused as soon as the button is clicked.
        assertEquals(page.getString(R.string.change_pin_enter_old_pin_error), toast())

        pinDialog.findViewById<EditText>(ViewIds.pinView).setText("1357")
        pinDialog.findViewById<View>(ViewIds.okTextView).performClick()
        waitForLoading(page)
        // A right PIN signs in through the server's encrypted simple-authenticate request.
        assertTrue(server.received.drop(calls).any { it.path.endsWith("users/simple-authenticate/encrypted") })
    }

    @Test
    fun storedUserSignsInWithFingerprint() {
        val context = RuntimeEnvironment.getApplication()
        // A secure keyguard, detected hardware and one enrolled fingerprint are set up before the
        // user is stored, so the app finds fingerprint sign-in usable.
        shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsKeyguardSecure(true)
        val fingerprints: ShadowFingerprintManager = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager)
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
        storeUser()
        val page = AppTesting.loginPage()
        waitFor("the fingerprint dialog") { dialog()?.findViewById<View>(ViewIds.rippleEffectView) != null }
        // Reports a successful scan to the dialog waiting on the fingerprint manager.
        fingerprints.authenticationSucceeds()
        waitForLoading(page)
    }

    @Test
    fun forgotPasswordSetsNewPasswordWithSentCode() {
        val page = AppTesting.loginPage()
        // Snapshot of captcha ids issued so far; each newCaptcha call moves it forward.
        var issued = server.state.captchas.keys.toSet()
        // Returns the answer of a captcha issued since the last snapshot and then takes a new
        // snapshot; with no new captcha, first throws NoSuchElementException.
        fun newCaptcha() = server.state.captchas.entries.first { it.key !in issued }.value.also { issued = server.state.captchas.keys.toSet() }
        AppTesting.credentialCard(page).findViewById<View>(ViewIds.forgotPasswordButton).performClick()
        waitFor("the national-code dialog") { dialog()?.findViewById<View>(ViewIds.nationalCodeEditText) != null }
        var d = dialog()!!
        d.findViewById<EditText>(ViewIds.nationalCodeEditText).setText("0012345679")
        // The captcha field sits inside the dialog's captcha view, so it is looked up there.
        d.findViewById<View>(ViewIds.captchaView).findViewById<EditText>(ViewIds.captchaEditText).setText(newCaptcha())
        d.findViewById<View>(ViewIds.confirmButton).performClick()

        waitFor("the new-password dialog") { dialog()?.findViewById<View>(ViewIds.accessCodeEditText) != null }
        d = dialog()!!
        // The access code is the last code the server sent for the reset.
        d.findViewById<EditText>(ViewIds.accessCodeEditText).setText(server.state.sentCodes.last())
        d.findViewById<EditText>(ViewIds.newPasswordEditText).setText("Abcd1234!")
        d.findViewById<EditText>(ViewIds.repeatNewPasswordEditText).setText("Abcd1234!")
        // The second dialog has its own captcha, so a newer answer is needed.
        d.findViewById<View>(ViewIds.captchaView).findViewById<EditText>(ViewIds.captchaEditText).setText(newCaptcha())
        d.findViewById<View>(ViewIds.confirmButton).performClick()
        waitFor("the change confirmed") { toast() == "رمز عبور تغییر کرد." }
        // The dialog closes once the change is confirmed.
        assertTrue(!d.isShowing)
    }
}
