/*
 * Walks the online authorization page through its steps, shown as cards in a RecyclerView. The
 * card with an action button is the current step. A step advances through its done button and a
 * confirmation dialog. TradingSettings keeps the step, so each test resets it before it starts and
 * checks that a new page opens on the saved step. Step two starts the KYC activity, either at once
 * when the permissions are granted or after an explanation dialog.
 */
package com.cylaren.trader.controller.user

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.dalvevel.ekyc.ui.splash.SplashActivity
import app.settings.TradingSettings
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(AppTestRunner::class)
class OnlineAuthorizationPageTest {
    /** Each test starts on a new install's step: the app's settings outlive a test, and a page saves its step as it closes. */
    @Before
    fun firstStep() = TradingSettings.saveAuthorizationStep(0)

    /**
     * Built with an explicit intent for the page itself, so a later start() gives a fresh page
     * that reads the saved step again.
     */
    private fun start() = Robolectric.buildActivity(OnlineAuthorizationPage::class.java,
        Intent(RuntimeEnvironment.getApplication(), OnlineAuthorizationPage::class.java)).setup()

    /**
     * Returns the card of the current step, the first child that has an action button; it throws
     * if no such card is laid out.
     */
    private fun OnlineAuthorizationPage.card(): View {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // Without an explicit measure and layout the RecyclerView has no children to inspect, so
        // the height is large enough for every card.
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<View>(R.id.actionButton) != null }
    }

    /**
     * Runs the main looper 400 ms ahead, so that delayed work posted by the page, such as its move
     * to the next card, runs before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /**
     * Confirms the current step: done, then the confirmation dialog's confirm button, then idle so
     * the next card is shown.
     */
    private fun confirmStep(page: OnlineAuthorizationPage) {
        page.card().findViewById<View>(R.id.doneButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmButton).performClick()
        idle()
    }

    @Test
    fun confirmedStepsAdvanceAndStepTwoStartsKyc() {
        val controller = start()
        val page = controller.get()
        assertEquals(page.getString(R.string.register_in_agah_express), page.card().findViewById<TextView>(R.id.titleTextView).text.toString())
        confirmStep(page)
        val card = page.card()
        assertEquals(page.getString(R.string.sejam_authorization), card.findViewById<TextView>(R.id.titleTextView).text.toString())
        // Step 2 starts the KYC module through KycSdk; the permissions are explained first.
        card.findViewById<View>(R.id.actionButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(page.getString(R.string.online_authorization_permissions_description),
            dialog.findViewById<TextView>(R.id.descriptionTextView).text.toString())
        // Nothing is started while the permission explanation is showing; only the yes button goes
        // on.
        assertNull(shadowOf(page).nextStartedActivity)
        dialog.findViewById<View>(R.id.yesTextView).performClick()
        idle()
        assertEquals(SplashActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // Leaving the page keeps the step; the page opens there again.
        controller.pause().stop().destroy()
        assertEquals(page.getString(R.string.sejam_authorization), start().get().card().findViewById<TextView>(R.id.titleTextView).text.toString())
    }

    @Test
    fun withPermissionsGrantedKycStartsAtOnce() {
        // With every permission granted the explanation dialog is skipped, so the action button
        // starts the activity at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val page = start().get()
        confirmStep(page)
        page.card().findViewById<View>(R.id.actionButton).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun lastStepOffersRegisterNewWhichResetsToStepOne() {
        val page = start().get()
        // Three confirmations reach the fourth step; any dialog the last steps leave open is
        // dismissed so it does not hide the card.
        repeat(3) { confirmStep(page); ShadowDialog.getLatestDialog()?.dismiss() }
        val card = page.card()
        assertEquals(page.getString(R.string.start_trading_in_capital_market), card.findViewById<TextView>(R.id.titleTextView).text.toString())
        // The last step cannot be marked done; its only way on is to register anew.
        assertEquals(View.INVISIBLE, card.findViewById<View>(R.id.doneButton).visibility)
        card.findViewById<View>(R.id.registerNewButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmButton).performClick()
        // After the reset confirmation the page is back on the first step.
        assertEquals(page.getString(R.string.register_in_agah_express), page.card().findViewById<TextView>(R.id.titleTextView).text.toString())
    }
}
