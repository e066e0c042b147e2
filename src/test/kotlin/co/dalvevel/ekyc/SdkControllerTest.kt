/*
 * Tests the inquiries a host app makes through SDKController against the test server. The listener
 * appends each onLocalInquiry state and each onSejamInquiry message in arrival order, and each
 * test waits until those lists grow to the expected size. A controller is created for each test
 * instance, and @After cancels it before stopping Koin.
 */
package co.dalvevel.ekyc

import co.dalvevel.ekyc.KycTesting.kyc
import co.dalvevel.ekyc.KycTesting.processAt
import co.dalvevel.ekyc.KycTesting.waitFor
import co.dalvevel.ekyc.api.APIListener
import co.dalvevel.ekyc.api.SDKController
import co.dalvevel.ekyc.api.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner

@RunWith(AppTestRunner::class)
class SdkControllerTest {
    /**
     * The states received, in order, so one test can check a sequence of two answers.
     */
    private val states = mutableListOf<State>()
    private val sejam = mutableListOf<String?>()
    private val controller = SDKController().apply {
        setAPIListener(object : APIListener {
            override fun onLocalInquiry(state: State) { states.add(state) }
            override fun onSejamInquiry(message: String?) { sejam.add(message) }
        })
    }

    @Before
    fun start() = KycTesting.startModule()

    @After
    fun stop() {
        // Cancels the controller before Koin stops, while the module it uses is still running.
        controller.cancel()
        KycTesting.stopModule()
    }

    @Test
    fun hostReadsTheOperatorsVerdictOfTheStoredProcess() {
        // With the server's verdict set to ACCEPT, a stored process at SIGN_CONTRACT is expected
        // to report OPERATOR_ACCEPTED.
        kyc.verdict = "ACCEPT"
        processAt("SIGN_CONTRACT")
        controller.inquiryStep("0012345679")
        waitFor("the verdict") { states.isNotEmpty() }
        assertEquals(listOf(State.OPERATOR_ACCEPTED), states)
    }

    @Test
    fun unfinishedProcessAndOtherCustomerAreTold() {
        // UPLOAD is a step before the end, so the first answer is PROCESS_NOT_FINISHED.
        processAt("UPLOAD")
        controller.inquiryStep("0012345679")
        waitFor("the answer") { states.isNotEmpty() }
        // A national code other than the stored process's gives ID_NOT_MATCHED.
        controller.inquiryStep("1111111111")
        waitFor("the second answer") { states.size == 2 }
        assertEquals(listOf(State.PROCESS_NOT_FINISHED, State.ID_NOT_MATCHED), states)
    }

    @Test
    fun noStoredProcessIsTold() {
        // No process has been added, so the answer is NO_PROCESS_FOUND.
        controller.inquiryStep("0012345679")
        waitFor("the answer") { states.isNotEmpty() }
        assertEquals(State.NO_PROCESS_FOUND, states.single())
    }

    @Test
    fun sejamStatusNeedsTheCodeSejamSent() {
        // Only the code stored on the server's process is accepted: a wrong code gives a null
        // message, and the right one gives the status text.
        processAt("SIGN_CONTRACT").sejamOtp = "111222"
        controller.inquirySejam("0012345679", "999999")
        waitFor("the refusal") { sejam.isNotEmpty() }
        controller.inquirySejam("0012345679", "111222")
        waitFor("the status") { sejam.size == 2 }
        assertEquals(listOf(null, "اطلاعات شما در سجام ثبت شده است."), sejam)
    }
}
