/*
 * Covers sign-in from LoginPage with the shared test server from AppTesting. The first test uses
 * AppTesting.signIn for the whole path to LoadingPage. The second first fails the two-factor step
 * so that the server asks for a captcha on the next try. It then answers the captcha wrongly and
 * rightly, reading the issued id and answer through AppTesting.captcha.
 */
package com.cylaren.trader.controller.user

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.loading.LoadingPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.shadows.ShadowToast
import testing.AppTesting
import user.UserRepository

/** Sign-in with credentials, and the captcha the server asks for, begun behind the integrity check (LoginPage's flow from initData on). */
@RunWith(AppTestRunner::class)
class LoginPageTest {
    @Test
    fun credentialsSignInAndOpenLoading() {
        val next = AppTesting.signIn()
        assertEquals(LoadingPage::class.java.name, next.component?.className)
        // Either flag is enough here; the bourse code below checks that the signed-in user is the
        // expected one.
        assertTrue(UserRepository.isLoggedIn || UserRepository.currentUser != null)
        assertEquals("ABC12345", UserRepository.currentUser?.bourseCode)
    }

    /** After a failed sign-in (a wrong two-factor code) the server asks for a captcha: a wrong one gives its error and a fresh image, the right one signs in. */
    @Test
    fun captchaAskedAfterAFailedSignInWrongThenRight() {
        val server = AppTesting.server
        val page = AppTesting.loginPage()
        AppTesting.enter(page)
        AppTesting.waitFor("the code dialog") { AppTesting.dialog()?.findViewById<View>(ViewIds.otpCodeEditText) != null }
        val codeDialog = AppTesting.dialog()!!
        // Picks a code that cannot be the one just sent: "000000", or "111111" if the server
        // happened to send "000000".
        codeDialog.findViewById<EditText>(ViewIds.otpCodeEditText).setText("000000".takeIf { it != server.state.sentCodes.last() } ?: "111111")
        codeDialog.findViewById<View>(R.id.loginTwoFactor).performClick()
        AppTesting.waitFor("the refusal") { toast() == "کد تایید اشتباه است" }
        // The dialog is cancelled so that the next attempt starts from the credentials again.
        codeDialog.cancel()

        AppTesting.enter(page)
        AppTesting.waitFor("the captcha card") { AppTesting.captcha(page) != null }
        // captcha returns the issued id and its answer; the id is kept to tell a fresh captcha
        // from this one.
        val (id, code) = AppTesting.captcha(page)!!
        assertNotNull(AppTesting.credentialCard(page).findViewById<ImageView>(ViewIds.captchaImageView).drawable)
        // Any answer other than the right one is wrong: if the answer is "11111", "22222" is sent,
        // otherwise "11111".
        AppTesting.enter(page, if (code == "11111") "22222" else "11111")
        // A new id, and not just a non-null one, shows that a fresh captcha was issued after the
        // refusal.
        AppTesting.waitFor("the server's error and a fresh captcha") { toast() == "کد امنیتی اشتباه است" && AppTesting.captcha(page)?.first.let { it != null && it != id } }
        assertFalse(page.isFinishing)

        // The fresh captcha's right answer is entered by AppTesting.signIn, which waits for
        // LoadingPage.
        assertEquals(LoadingPage::class.java.name, AppTesting.signIn(page).component?.className)
    }

    /**
     * Reads the newest toast's text through its own TextView; null if there is no toast or it has
     * no such view.
     */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
}
