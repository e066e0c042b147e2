package com.cylaren.trader.controller.user

import android.widget.TextView
import com.cylaren.trader.controller.loading.LoadingPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppTesting
import user.UserRepository

/** Sign-in with credentials and captcha, begun behind the integrity check (LoginPage's flow from initData on). */
@RunWith(RobolectricTestRunner::class)
class LoginPageTest {
    @Test
    fun rightCaptchaSignsInAndOpensLoading() {
        val next = AppTesting.signIn()
        assertEquals(LoadingPage::class.java.name, next.component?.className)
        assertTrue(UserRepository.isLoggedIn || UserRepository.currentUser != null)
        assertEquals("ABC12345", UserRepository.currentUser?.bourseCode)
    }

    @Test
    fun wrongCaptchaShowsTheServersErrorAndStays() {
        val page = AppTesting.loginPage()
        val code = AppTesting.captcha(page)
        val calls = AppTesting.server.received.size
        AppTesting.enter(page, if (code == "11111") "22222" else "11111")
        AppTesting.waitFor("the server's answer shown") {
            AppTesting.server.received.drop(calls).any { it.path.endsWith("/users/authenticate/encrypted") } && ShadowToast.shownToastCount() > 0
        }
        val toast = ShadowToast.getLatestToast()
        assertEquals("کد امنیتی اشتباه است", (toast.view as TextView).text.toString())
        assertFalse(shadowOf(toast).isCancelled)
        assertFalse(page.isFinishing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
