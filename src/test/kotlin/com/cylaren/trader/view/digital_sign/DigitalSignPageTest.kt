package com.cylaren.trader.view.digital_sign

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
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
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.MessagesPartTesting.waitLong
import testing.MessagesPartTesting.layout
import testing.MessagesPartTesting.toast

@RunWith(AppTestRunner::class)
class DigitalSignPageTest {
    private val server get() = AppTesting.server
    private val sign get() = ProfileRoutes.state(server)

    @Before
    fun signIn() {
        AppTesting.signIn()
        // Cleared so that a contract signed or a code sent by an earlier test cannot satisfy this
        // test's waits on signed and signOtp.
        sign.signed.clear()
        sign.signOtp = null
    }

    /** The view [id] of the wizard's active step, once the list has laid its rows out. */
    private fun <T : View> DigitalSignPage.step(id: Int): T? {
        // The views of the active step can only be found once the list has laid out its rows.
        layout(window.decorView)
        return findViewById(id)
    }

    private fun DigitalSignPage.toPhoneStep() {
        // The contracts load asynchronously; before the group exists, the elvis operator counts it
        // as zero children.
        waitLong("the contracts") { (step<RadioGroup>(R.id.contractGroup)?.childCount ?: 0) > 0 }
        step<RadioGroup>(R.id.contractGroup)!!.getChildAt(0).performClick()
        step<View>(R.id.nextStepButton)!!.performClick()
        waitLong("the phones") { (step<RadioGroup>(R.id.radioGroup)?.childCount ?: 0) > 0 }
    }

    @Test
    fun contractIsReadAndSignedWithTheCodeSent() {
        val page = Robolectric.buildActivity(DigitalSignPage::class.java).setup().get()
        page.toPhoneStep()
        page.step<RadioGroup>(R.id.radioGroup)!!.getChildAt(0).performClick()
        page.step<View>(R.id.nextStepButton)!!.performClick()
        waitLong("the signing step") { page.step<View>(R.id.showContractPdf) != null }

        page.step<View>(R.id.showContractPdf)!!.performClick()
        // peek leaves the start on Robolectric's list, so the next line can still take it and read
        // its intent.
        waitLong("the contract viewer") { shadowOf(page).peekNextStartedActivityForResult()?.intent?.component?.className == ContractPdfViewerPage::class.java.name }
        val started = shadowOf(page).nextStartedActivityForResult
        // The preview made out for the picked contract, kept as a file that the viewer opens (no page: the host has no PDF renderer).
        val file = java.io.File(started.intent.getParcelableExtra<android.net.Uri>("contractPath")!!.path!!)
        assertTrue(file.readText(Charsets.ISO_8859_1).contains("(Contract type 1, version 1"))
        val viewer = Robolectric.buildActivity(ContractPdfViewerPage::class.java, started.intent).setup().get()
        // The confirm button stays disabled until the checkbox is ticked.
        assertFalse(viewer.findViewById<View>(R.id.confirmButton).isEnabled)
        viewer.findViewById<CompoundButton>(R.id.contractCheckBox).isChecked = true
        viewer.findViewById<View>(R.id.confirmButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
        // Snapshot of the captcha ids issued so far, so that the captcha issued for the code form
        // can be told apart from earlier ones, such as the login captcha.
        val issued = server.state.captchas.keys.toSet()
        // The viewer's result is handed to the page by hand, as though the viewer had returned it.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, null)

        waitLong("the code form") { page.step<View>(R.id.signWithOtpForm)?.visibility == View.VISIBLE && server.state.captchas.keys.any { it !in issued } }
        page.step<EditText>(R.id.captchaEditText)!!.setText(server.state.captchas.entries.first { it.key !in issued }.value)
        page.step<View>(R.id.sendOtpButtonView)!!.performClick()
        waitLong("the code sent") { sign.signOtp != null && page.step<View>(R.id.okButton)!!.isEnabled }
        page.step<EditText>(R.id.otpEditText)!!.setText(sign.signOtp)
        // Everything the server receives after this count comes from the OK click or later, and
        // the last wait checks only those requests.
        val asked = server.received.size
        page.step<View>(R.id.okButton)!!.performClick()
        waitLong("the contract signed") { sign.signed == listOf(1) }
        // Back at the first step, which asks for the contracts left.
        waitLong("the contracts asked again") { server.received.drop(asked).any { it.path.endsWith("signableContracts") } }
    }

    @Test
    fun newPhoneNeedsItsNumberAndTheRightCaptcha() {
        val page = Robolectric.buildActivity(DigitalSignPage::class.java).setup().get()
        page.toPhoneStep()
        page.step<View>(R.id.addPhoneNumberTextView)!!.performClick()
        waitLong("the phone form") { page.step<View>(R.id.newPhoneNumberForm)?.visibility == View.VISIBLE }
        page.step<View>(R.id.identifyButton)!!.performClick()
        assertEquals(page.getString(R.string.add_phone_number), toast())
        page.step<EditText>(R.id.numberEditText)!!.setText("123456789")
        // A deliberately wrong captcha, which the server must refuse.
        page.step<EditText>(R.id.captchaEditText)!!.setText("0")
        page.step<View>(R.id.identifyButton)!!.performClick()
        waitLong("the refusal") { toast() == "کد امنیتی اشتباه است" }
        // The typed number, in its 09-prefixed form, must not have reached the server's phone
        // list.
        assertTrue(sign.phones.none { it == "09123456789" })
    }
}
