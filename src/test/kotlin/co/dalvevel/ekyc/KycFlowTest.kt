package co.dalvevel.ekyc

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import co.dalvevel.ekyc.KycTesting.kyc
import co.dalvevel.ekyc.KycTesting.processAt
import co.dalvevel.ekyc.KycTesting.server
import co.dalvevel.ekyc.KycTesting.waitFor
import co.dalvevel.ekyc.storage.DataProvider
import co.dalvevel.ekyc.ui.kyc.KYCActivity
import co.dalvevel.ekyc.util.InputValidation
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
class KycFlowTest {
    @Before
    fun start() = KycTesting.startModule()

    @After
    fun stop() = KycTesting.stopModule()

    /**
     * Every opening goes through this, so the intent's extras or deep link alone decide where the
     * flow starts.
     */
    private fun open(intent: Intent = Intent()): KYCActivity =
        Robolectric.buildActivity(KYCActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), KYCActivity::class.java)).setup().get()

    /**
     * Null until the nav graph has a current destination.
     */
    private fun KYCActivity.screen() = (supportFragmentManager.findFragmentById(R.id.nav_host_kyc) as NavHostFragment).navController.currentDestination?.id

    private fun deepLink(processId: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse("asatrader://kyc?process=$processId")))

    @Test
    fun newProcessGoesFromNationalCodeThroughTheSejamProfile() {
        // ExtraNationalCode prefills the first screen and ExtraMobile ends up on the created
        // process, as the asserts below show.
        val activity = open(Intent().putExtra("ExtraNationalCode", "0012345679").putExtra("ExtraMobile", "09121234567"))
        assertEquals(R.id.initialUserDataFragment, activity.screen())
        assertEquals("0012345679", activity.findViewById<EditText>(R.id.etNationalCode).text.toString())
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the Sejam profile screen") { activity.screen() == R.id.completeSejamProfileFragment }
        // single() also proves that the accept created exactly one process on the fake server.
        val process = kyc.processes.values.single()
        assertEquals("09121234567", process.mobile)
        // The captcha answer is read from the fake's process record, so the test can type the
        // value the image shows.
        waitFor("the captcha") { process.captcha != null && activity.findViewById<ImageView>(R.id.ivCaptcha)?.drawable != null }

        activity.findViewById<EditText>(R.id.etSerial).setText("1A23456789")
        activity.findViewById<EditText>(R.id.etCaptcha).setText(process.captcha)
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the signature help") { activity.screen() == R.id.signatureHelpFragment }
        assertEquals("REQUEST_PAYMENT", process.step)
        // The serial typed on screen must reach the server as idSerial in the JSON body of the
        // last profile request.
        assertEquals("1A23456789", server.received.last { it.path.endsWith("/profile") }.json().get("idSerial").asString)
    }

    @Test
    fun wrongNationalCodeIsRefusedBeforeAnyRequest() {
        // This code differs from the accepted 0012345679 only in its last digit. It is stopped on
        // the field, and no process is created.
        val activity = open(Intent().putExtra("ExtraNationalCode", "0012345678"))
        activity.findViewById<View>(R.id.btnAccept).performClick()
        assertEquals(activity.getString(R.string.kyc_error_national_code), activity.findViewById<TextInputLayout>(R.id.tilNationalCode).error)
        assertTrue(kyc.processes.isEmpty())
    }

    @Test
    fun aNewProcessWithinTheWaitIsRefused() {
        val prefs = GlobalContext.get().get<DataProvider>().preferences
        // Records a previous start two minutes ago with a wait of 600. The 8 in the expected
        // notice agrees with 600 seconds less the 120 already gone, in minutes.
        prefs.edit().putLong("time", System.currentTimeMillis() - 120_000).putInt("delay", 600).apply()
        val activity = open()
        waitFor("the notice") { activity.getString(R.string.err_rate_limit, 8) in KycTesting.dialogTexts(activity) }
    }

    @Test
    fun deepLinkResumesAtTheOperatorsVerdictAndReadsTheSejamStatus() {
        // The process is at SIGN_CONTRACT, the fake's verdict is set to ACCEPT, and sejamOtp is
        // the code typed below for the status check.
        val process = processAt("SIGN_CONTRACT")
        process.sejamOtp = "654321"
        kyc.verdict = "ACCEPT"
        val activity = deepLink(process.id)
        waitFor("the verdict screen") { activity.screen() == R.id.humanResultFragment }
        waitFor("the verdict") { activity.findViewById<TextView>(R.id.tvStatus)?.text?.toString() == activity.getString(R.string.operator_result_accepted) }

        activity.findViewById<EditText>(R.id.etCode).setText("654321")
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the Sejam status") { activity.findViewById<TextView>(R.id.tvStatus).text.toString() == "اطلاعات شما در سجام ثبت شده است." }
    }

    @Test
    fun aFailedStepEndsOnTheResultScreen() {
        // Setting failed on the fake's process record is enough for the deep link to land on the
        // result screen.
        val process = processAt("UPLOAD").apply { failed = true }
        val activity = deepLink(process.id)
        waitFor("the result screen") { activity.screen() == R.id.resultFragment }
        assertEquals("خطا", activity.findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test
    fun anUnknownProcessStartsANewOne() {
        // An id the fake does not know is not an error: the flow starts over at its first screen.
        val activity = deepLink("no-such-process")
        waitFor("the first screen") { activity.screen() == R.id.initialUserDataFragment }
    }

    @Test
    fun acceptedPaymentOpensTheBanksPageAndTheReturnGoesOn() {
        val process = processAt("REQUEST_PAYMENT")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("asatrader://kyc?process=${process.id}"))
        // The controller is kept so the same activity can later receive the return link through
        // newIntent.
        val controller = Robolectric.buildActivity(KYCActivity::class.java, Intent(link).setClass(RuntimeEnvironment.getApplication(), KYCActivity::class.java)).setup()
        val activity = controller.get()
        waitFor("the flow") { activity.screen() != null }
        activity.runOnUiThread { (activity.supportFragmentManager.findFragmentById(R.id.nav_host_kyc) as NavHostFragment).navController.navigate(R.id.payFragment) }
        waitFor("the payment screen") { activity.screen() == R.id.payFragment }
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the return screen") { activity.screen() == R.id.returnPaymentFragment }
        // Robolectric does not open the bank page. The recorded intent's URL must point at the
        // fake server's bank path for this process.
        val bank = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        assertEquals("${server.url}/kyc/bank/${process.id}", bank.dataString)
        assertEquals("REDIRECT_PAYMENT", process.step)
        // The customer pays on the bank's page, which sends them back by the module's link.
        java.net.URL(bank.dataString).readText()
        // The return reaches the running activity as a new intent, not a fresh launch.
        controller.newIntent(link)
        // The payment is checked, then the automatic check starts.
        waitFor("the automatic check") { server.received.any { it.method == "POST" && it.path.endsWith("${process.id}/kyc") } }
        // The payment check is a GET ending in the process id and /payment, and the test asserts
        // only that it was sent.
        assertTrue(server.received.any { it.method == "GET" && it.path.endsWith("${process.id}/payment") })
    }

    /** On a 1080x1920 screen the contract fits: it can be accepted with no scroll. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun paidProcessIsCheckedUploadedAndItsContractSigned() {
        // From PAYMENT_DONE, the deep link reaches the contract while the step moves on to UPLOAD
        // with the three files written below.
        val process = processAt("PAYMENT_DONE")
        // The signature, portrait and video the camera screens left.
        val storage = GlobalContext.get().get<co.dalvevel.ekyc.storage.ImageStorage>()
        // Each file holds 2,048 bytes at the path ImageStorage gives for its prefix and extension.
        listOf("sig_" to "jpeg", "por_" to "jpeg", "vid_" to "mp4").forEach { (prefix, ext) -> java.io.File(storage.getFilePath(process.id, prefix, ext)).writeBytes(ByteArray(2048) { it.toByte() }) }
        val activity = deepLink(process.id)
        waitFor("the contract") { activity.screen() == R.id.agreementFragment }
        waitFor("the upload") { process.step == "UPLOAD" }
        // media counts what the fake received: the signature, the portrait and the video.
        assertEquals(3, process.media)

        val accept = activity.findViewById<View>(R.id.cbAgreement)
        // The checkbox is clicked only once the screen has enabled it.
        waitFor("the box") { accept.isEnabled }
        accept.performClick()
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the verdict screen") { activity.screen() == R.id.humanResultFragment }
        assertEquals("SIGN_CONTRACT", process.step)
    }

    @Test
    fun autoCheckThatRejectsTheFaceEndsOnTheResultScreen() {
        // With faceMatch off, the fake's automatic check fails and the flow ends on the result
        // screen, never reaching UPLOAD.
        kyc.faceMatch = false
        val process = processAt("PAYMENT_DONE")
        val activity = deepLink(process.id)
        waitFor("the result screen") { activity.screen() == R.id.resultFragment }
        assertFalse(process.step == "UPLOAD")
    }

    @Test
    fun refusedCameraForGoodSendsToTheSettingsAndCloses() {
        val activity = open()
        // The denied camera result is fed straight to the activity under request code 1001, with
        // no system prompt involved.
        activity.onRequestPermissionsResult(1001, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        waitFor("the explanation") { activity.getString(R.string.kyc_permission_rationale) in KycTesting.dialogTexts(activity) }
        // The explanation's button is taken from the last fragment that has a btnAccept, since the
        // flow screen behind it has one too.
        KycTesting.fragments(activity).mapNotNull { it.view?.findViewById<View>(R.id.btnAccept) }.last().performClick()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nationalCodeAndSerialRules() {
        // A ten-digit code passes only with the right last digit, and nine digits fail. The serial
        // check accepts 1A23456789 but refuses an all-digit one.
        assertTrue(InputValidation.isValidNationalCode("0012345679"))
        assertFalse(InputValidation.isValidNationalCode("0012345678"))
        assertFalse(InputValidation.isValidNationalCode("001234567"))
        assertTrue(InputValidation.isValid("1A23456789"))
        assertFalse(InputValidation.isValid("1234567890"))
    }
}
