/*
 * Robolectric tests of the More tab inside HomePage, run against the test server through
 * AppTesting. Setup sets server state, signs in, makes the More tab the start page and waits until
 * ProfileFragment has a view. Each test then finds views through tab and clicks them. It reads the
 * outcome from the activity started on home's shadow, the latest toast or the open dialog, and
 * polls asynchronous results with waitFor.
 */
package app.login2

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.settings.TradingSettings
import app.settings3.AppSettings
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.payment.PaymentsPage
import com.cylaren.trader.controller.sejam.SejamPage
import com.cylaren.trader.controller.user.AuthenticationHistoryPage
import com.cylaren.trader.controller.user.UsersPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor

@RunWith(AppTestRunner::class)
class ProfileFragmentTest {
    private lateinit var home: HomePage

    @Before
    fun openTheMoreTab() {
        // Two-factor is off and the cash is fixed before sign-in, so the balance row has a known
        // value, shown grouped as 123,456,789.
        server.state.twoFactor = false
        server.state.cash = 123_456_789L
        AppTesting.signIn()
        // Set before the activity is built, so HomePage opens straight on ProfileFragment.
        AppSettings().setDefaultStartPage(3) // the settings' start page: the More tab
        home = Robolectric.buildActivity(HomePage::class.java).setup().get()
        waitFor("the More tab") { (home.supportFragmentManager.findFragmentById(R.id.mainFrameLayout) as? ProfileFragment)?.view != null }
    }

    /**
     * Looked up again on each use; the !! and requireView throw if the frame holds no fragment or
     * it has no view.
     */
    private val tab get() = home.supportFragmentManager.findFragmentById(R.id.mainFrameLayout)!!.requireView()
    /**
     * Null when no toast was shown or its view is not a TextView.
     */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    @Test
    fun moreTabShowsTheBalancesAndOpensItsPages() {
        waitFor("the balances") { tab.findViewById<TextView>(R.id.availableAmountTextView).text.toString() == "123,456,789" }
        menuRow(R.string.authentication_history).findViewById<View>(R.id.menuLayout).performClick()
        assertEquals(AuthenticationHistoryPage::class.java.name, shadowOf(home).nextStartedActivity.component?.className)

        tab.findViewById<View>(R.id.changeUserButton).performClick()
        val users = shadowOf(home).nextStartedActivity
        assertEquals(UsersPage::class.java.name, users.component?.className)
        // The change-user launch must carry action as false; the default of true makes a missing
        // extra fail.
        assertFalse(users.getBooleanExtra("action", true))
    }

    /** The row titled [title] of [list] (the menu, or a row's sub-menu), the menu laid out on a tall screen. */
    private fun menuRow(title: Int, list: RecyclerView = tab.findViewById(R.id.menuRecyclerView)): View {
        val menu = tab.findViewById<RecyclerView>(R.id.menuRecyclerView)
        // The main menu is measured and laid out at 1080 by 20000 pixels so the RecyclerView lays
        // out every row, including a sub-menu opened inside one; rows past the visible height
        // would not be children otherwise.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        menu.layout(0, 0, 1080, 20000)
        // first throws NoSuchElementException when no laid-out row has a title equal to the string
        // resource.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.titleTextView)?.text?.toString() == home.getString(title) }
    }

    @Test
    fun requestsSubMenuOpensThePaymentsHub() {
        val requests = menuRow(R.string.requests)
        // Clicking the row opens its sub-menu, which is then searched for the pay-request row.
        requests.findViewById<View>(R.id.menuLayout).performClick()
        menuRow(R.string.pay_request, requests.findViewById(R.id.subMenuRecyclerView)).findViewById<View>(R.id.menuLayout).performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(PaymentsPage::class.java.name, next.component?.className)
        // The default of 0 makes a missing pageIndex extra fail the check for 1.
        assertEquals(1, next.getIntExtra("pageIndex", 0))
    }

    @Test
    fun changePasswordChecksTheRulesBeforeSending() {
        tab.findViewById<View>(R.id.changePasswordButton).performClick()
        val dialog = AppTesting.dialog()!!
        fun submit(old: String, new: String, repeat: String) {
            dialog.findViewById<EditText>(R.id.oldPasswordEditText).setText(old)
            dialog.findViewById<EditText>(R.id.newPasswordEditText).setText(new)
            dialog.findViewById<EditText>(R.id.repeatNewPasswordEditText).setText(repeat)
            dialog.findViewById<View>(R.id.confirmButton).performClick()
        }
        // Cleared so the later checks see only the requests this test makes.
        server.received.clear()
        submit("secret-1", "Abcdefg1!", "Abcdefg2!")
        // A mismatched repeat and then a weak password are each rejected with their own toast, and
        // neither reaches the server.
        assertEquals(home.getString(R.string.repeat_password_error), toast())
        submit("secret-1", "abc", "abc")
        assertEquals(home.getString(R.string.password_is_not_secure), toast())
        assertTrue(server.received.none { it.path.endsWith("/users/changePassword") })

        submit("secret-1", "Abcdefg1!", "Abcdefg1!")
        // Success is awaited by the toast text, since the change goes to the server.
        waitFor("the change") { toast() == "رمز عبور تغییر کرد." }
        // single also proves that exactly one change request was sent, the valid one.
        assertEquals("Abcdefg1!", server.received.single { it.path.endsWith("/users/changePassword") }.json().get("newPassword").asString)
    }

    @Test
    fun sejamInquiryOpensTheSejamPage() {
        // With Sejam unverified, the inquiry is expected to open SejamPage with data set to false.
        server.state.sejamVerified = false
        tab.findViewById<View>(R.id.getSejamInfoLayout).performClick()
        var next: android.content.Intent? = null
        // The launch is asynchronous, so the started activity is polled until one appears.
        waitFor("the Sejam page") { next = shadowOf(home).nextStartedActivity; next != null }
        assertEquals(SejamPage::class.java.name, next!!.component?.className)
        assertFalse(next!!.getBooleanExtra("data", true))
    }

    @Test
    fun doubleTapOnThePhotoShowsTheVersion() {
        val photo = tab.findViewById<View>(R.id.profileImageView)
        // Two down-up pairs, each 50 ms long with a 70 ms gap between them, all sharing down time
        // t, form the double tap.
        val t = SystemClock.uptimeMillis()
        listOf(t to MotionEvent.ACTION_DOWN, t + 50 to MotionEvent.ACTION_UP, t + 120 to MotionEvent.ACTION_DOWN, t + 170 to MotionEvent.ACTION_UP)
            .forEach { (time, action) -> photo.dispatchTouchEvent(MotionEvent.obtain(t, time, action, 10f, 10f, 0)) }
        val dialog = AppTesting.dialog()!!
        assertEquals("3.67.0.73", dialog.findViewById<TextView>(R.id.currentVersionTextView).text.toString())
        // The last stable version is the update check's answer at sign-in (the stand-in's latest code).
        assertEquals("3.67.0.73", dialog.findViewById<TextView>(R.id.lastVersionTextView).text.toString())
    }

    @Test
    fun changePinStoresTheNewPin() {
        // Emptied first, so a later 4321 can only come from the dialog.
        TradingSettings.setStoredValue("")
        tab.findViewById<View>(R.id.changePinButton).performClick()
        val dialog = AppTesting.dialog()!!
        dialog.findViewById<EditText>(R.id.pinView).setText("4321")
        dialog.findViewById<View>(R.id.okTextView).performClick()
        assertEquals("4321", TradingSettings.getStoredValue())
    }
}
