/*
 * Tests the profile pages against the fake server. These are the sign-in history, the stored
 * users, the support chat, the code generator with and without stored users, binding a scanned
 * code, and the trust registration. Each test signs in with two-factor off and starts with an
 * empty request log, so server.received shows only that test's calls. Lists are read by building
 * or binding their rows directly and polling with waitFor until the server's answer is bound.
 */
package com.cylaren.trader.controller.user

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.login2.OtpFragment
import app.login2.ScanCodeFragment
import app.order3.OtpUser
import app.settings.TradingSettings
import backend.ProfileRoutes
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor
import user.UserRepository

@RunWith(AppTestRunner::class)
class ProfilePagesTest {
    /**
     * A getter, so it always reads the profile part of the current server state.
     */
    private val profile get() = ProfileRoutes.state(server)

    @Before
    fun signIn() {
        server.state.twoFactor = false
        AppTesting.signIn()
        server.received.clear()
    }

    /**
     * Returns null when there is no toast or its view is not a TextView.
     */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    @Test
    fun loginHistoryListsTheSignIns() {
        val page = Robolectric.buildActivity(AuthenticationHistoryPage::class.java).setup().get()
        val list = page.findViewById<ListView>(R.id.listView)
        list.adapter.getView(0, null, list) // drawing the loading row loads a page, as the list does on screen
        // Item 0 stays a String, the loading row, until the history page arrives.
        waitFor("the history") { list.adapter.getItem(0) !is String }
        // getView is called again so that the row binds the loaded record instead of the loading
        // row.
        val row = list.adapter.getView(0, null, list)
        assertEquals("127.0.0.1", row.findViewById<TextView>(R.id.ipAddressTextView).text.toString())
        assertEquals("اپلیکیشن اندروید", row.findViewById<TextView>(R.id.browserDeviceTextView).text.toString())
    }

    @Test
    fun storedUsersAddSignsTheUserInAndListsIt() {
        val page = Robolectric.buildActivity(UsersPage::class.java, Intent().putExtra("action", true)).setup().get()
        page.findViewById<View>(R.id.addButton).performClick()
        val dialog = AppTesting.dialog()!!
        dialog.findViewById<EditText>(R.id.usernameEditText).setText("second")
        dialog.findViewById<EditText>(R.id.passwordEditText).setText("secret-2")
        dialog.findViewById<View>(R.id.confirmButton).performClick()
        waitFor("the user stored") { UserRepository.containsUser("second") }
        // The request to the encrypted simple-authenticate path shows that adding the user signed
        // it in.
        assertTrue(server.received.any { it.path.endsWith("/users/simple-authenticate/encrypted") })
        val list = page.findViewById<ListView>(R.id.listView)
        waitFor("the list reloaded") { list.adapter.count == 1 }
        val row = list.adapter.getView(0, null, list)
        // The listed name comes from the server's answer, not from the typed username.
        assertTrue(row.findViewById<TextView>(R.id.userNameTextView).text.contains("ABC12345"))

        // The same user again is refused without a request.
        server.received.clear()
        page.findViewById<View>(R.id.addButton).performClick()
        AppTesting.dialog()!!.apply {
            findViewById<EditText>(R.id.usernameEditText).setText("second")
            findViewById<EditText>(R.id.passwordEditText).setText("secret-2")
            findViewById<View>(R.id.confirmButton).performClick()
        }
        // The duplicate is caught locally: a toast is shown and the request log stays empty.
        assertEquals(page.getString(R.string.add_user_duplicate), toast())
        assertTrue(server.received.isEmpty())

        // Deleting asks first.
        row.findViewById<View>(R.id.deleteButton).performClick()
        // Confirming with yes deletes the user at once, since the check that follows does not
        // wait.
        AppTesting.dialog()!!.findViewById<View>(R.id.yesTextView).performClick()
        assertFalse(UserRepository.containsUser("second"))
    }

    @Test
    fun supportChatLoadsTheChatAndOffersRetryOnError() {
        val page = Robolectric.buildActivity(SupportChatPage::class.java).setup().get()
        val web = page.findViewById<WebView>(R.id.chatWebView)
        assertEquals("https://chat.brokerage.example/livechatmobile", shadowOf(web).lastLoadedUrl)
        // A load error reported through the page's web client shows the error group. Retry hides
        // it, and close finishes the page.
        shadowOf(web).webViewClient.onReceivedError(web, -2, "offline", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.groupErrorState).visibility)
        page.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, page.findViewById<View>(R.id.groupErrorState).visibility)
        page.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun codeGeneratorWithoutUsersOffersTheScanner() {
        // With no stored users, the page shows the scanner fragment, whose button starts
        // ScannerPage.
        TradingSettings.saveOtpUsers(listOf())
        val page = Robolectric.buildActivity(OtpScanPage::class.java).setup().get()
        val fragment = page.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(fragment is ScanCodeFragment)
        fragment!!.requireView().findViewById<View>(R.id.scanButton).performClick()
        assertEquals(ScannerPage::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
    }

    @Test
    fun codeGeneratorWithUsersAsksForThePin() {
        // With one stored user, the page asks for the PIN instead.
        TradingSettings.saveOtpUsers(listOf(OtpUser(1, "مشتری آزمایشی", "abc")))
        val page = Robolectric.buildActivity(OtpScanPage::class.java).setup().get()
        val fragment = page.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(fragment is OtpFragment)
        val view = fragment!!.requireView()
        assertEquals(page.getString(R.string.otp_pincode_description), view.findViewById<TextView>(R.id.descriptionTextView).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pinEnterButton).visibility)
    }

    @Test
    fun scannedCodeIsConfirmedWithTheServerAndItsCodesShown() {
        TradingSettings.saveOtpUsers(listOf())
        // The request code must be registered on the server before the page sends it.
        profile.secretRequests["req-1"] = "مشتری آزمایشی"
        // The scanned payload is JSON with a secret key, the customer's title and the request code
        // registered above.
        val qr = "{\"SecretKey\":\"JBFHX9CSUMMI2IFV\",\"CustomerTitle\":\"مشتری آزمایشی\",\"RequestCode\":\"req-1\"}"
        val page = Robolectric.buildActivity(OtpUsersPage::class.java, Intent().putExtra("data", qr)).setup().get()
        // The server records a device for the request code once the page has verified it.
        waitFor("the device bound") { profile.secretDevices.containsKey("req-1") }
        val list = page.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.usersRecycler)
        waitFor("the user listed") { list.adapter?.itemCount == 1 }
        val holder = list.adapter!!.createViewHolder(list, 0).also { list.adapter!!.bindViewHolder(it, 0) }
        assertEquals("مشتری آزمایشی", holder.itemView.findViewById<TextView>(R.id.nameTextView).text.toString())
        // The row shows a six-digit code generated from the stored secret.
        assertTrue(Regex("\\d{6}").matches(holder.itemView.findViewById<TextView>(R.id.passwordTextView).text))

        // Opened again, the stored user is read back and shown with its code; a request code used once adds nobody.
        val again = Robolectric.buildActivity(OtpUsersPage::class.java, Intent().putExtra("data", qr)).setup().get()
        // Both opens sent a verify request, so the count reaches 2 only after the second one.
        waitFor("the refusal") { server.received.count { it.path.endsWith("/users/verifySecretCode") } == 2 }
        val stored = again.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.usersRecycler)
        assertEquals(1, stored.adapter!!.itemCount)
        val row = stored.adapter!!.createViewHolder(stored, 0).also { stored.adapter!!.bindViewHolder(it, 0) }.itemView
        assertTrue(Regex("\\d{6}").matches(row.findViewById<TextView>(R.id.passwordTextView).text))
        // The refused second verify stored no extra user.
        assertEquals(1, TradingSettings.getOtpUsers().size)
    }

    /** Trust: the membership request is sent only with the terms accepted, and then listed as the last request. */
    @Test
    fun trustRegistersOnlyWithTheTermsAccepted() {
        val page = Robolectric.buildActivity(TrustPage::class.java).setup().get()
        // Waits for the terms view and for the last registration to have been fetched.
        waitFor("the trust state") { page.findViewById<View>(R.id.trustTosView).visibility == View.VISIBLE && server.received.any { it.path.endsWith("getLastEnterAndExitRegistration") } }
        page.findViewById<View>(R.id.trustRequestTextView).performClick()
        assertEquals(page.getString(R.string.confirm_trust_tos), toast())
        // With the terms unchecked, only a toast is shown and nothing is posted.
        assertTrue(server.received.none { it.method == "POST" })

        page.findViewById<CheckBox>(R.id.trustTosCheckBox).isChecked = true
        page.findViewById<View>(R.id.trustRequestTextView).performClick()
        waitFor("the request listed") {
            page.findViewById<View>(R.id.lastRegisterRequestView).findViewById<TextView>(R.id.trustStateTextView).text.toString() == "در انتظار تایید"
        }
        assertTrue(server.received.any { it.path.endsWith("/trust/registerContractAndTrust") })
        // The server records state 1 for the new request, which the row shows as pending.
        assertEquals(1, profile.trustState)
        // Once the request is listed, the terms view is hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.trustTosView).visibility)
    }
}
