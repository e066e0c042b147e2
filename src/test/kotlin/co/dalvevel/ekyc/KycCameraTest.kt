/*
 * Drives the KYC video and signature camera screens with no real camera. Each test resumes a
 * process by deep link, navigates to a help screen, accepts it and presses the capture button. It
 * then uses reflection to call CameraView's private callback dispatcher with a stubbed result. The
 * video test checks that the confirmation screen plays the reported file and that the flow then
 * reaches payment. The signature test checks that the picture's bytes land in the file
 * ImageStorage names, after which the flow reaches the liveness help.
 */
package co.dalvevel.ekyc

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import co.dalvevel.ekyc.KycTesting.processAt
import co.dalvevel.ekyc.KycTesting.waitFor
import co.dalvevel.ekyc.storage.ImageStorage
import co.dalvevel.ekyc.ui.kyc.KYCActivity
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The camera screens. There is no camera under Robolectric: the test hands over what the camera engine would. */
@RunWith(AppTestRunner::class)
class KycCameraTest {
    /**
     * Every test runs between KycTesting.startModule and stopModule, and each sets up its own
     * process through processAt.
     */
    @Before
    fun start() = KycTesting.startModule()

    @After
    fun stop() = KycTesting.stopModule()

    /**
     * Opens KYCActivity as the module's deep link does: an ACTION_VIEW intent carries the process
     * id as a query parameter and is pinned to the activity class so Robolectric can build it.
     */
    private fun resume(processId: String): KYCActivity = Robolectric.buildActivity(KYCActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("asatrader://kyc?process=$processId")).setClass(RuntimeEnvironment.getApplication(), KYCActivity::class.java)).setup().get()

    /**
     * The flow's screens are destinations of the NavHostFragment in nav_host_kyc, and its
     * controller tells which destination is current.
     */
    private fun KYCActivity.nav() = (supportFragmentManager.findFragmentById(R.id.nav_host_kyc) as NavHostFragment).navController

    /** What CameraView's engine does with a picture it took: it hands it to the view's callbacks. */
    private fun CameraView.pictureTaken(jpeg: ByteArray) {
        // PictureResult.Stub is built by reflection and filled through its public fields with the
        // JPEG bytes, the JPEG format and the back camera, as a finished capture would carry them.
        val stub = Class.forName("com.otaliastudios.cameraview.PictureResult\$Stub").getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        stub.javaClass.getField("data").set(stub, jpeg)
        stub.javaClass.getField("format").set(stub, PictureFormat.JPEG)
        stub.javaClass.getField("facing").set(stub, Facing.BACK)
        // mCameraCallbacks is a private field of CameraView. Calling dispatchOnPictureTaken on it
        // hands the result to the listeners the screen registered.
        val callbacks = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }.get(this)
        callbacks.javaClass.getMethod("dispatchOnPictureTaken", stub.javaClass).apply { isAccessible = true }.invoke(callbacks, stub)
    }

    /**
     * Reads the same private field as pictureTaken, for use by recording.
     */
    private fun CameraView.callbacks(): Any = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }.get(this)

    /** What CameraView's engine does when it starts recording, and when the file is written. */
    private fun CameraView.recording(file: File) {
        val callbacks = callbacks()
        // Recording start is dispatched before the result, in the order a real recording reports
        // them.
        callbacks.javaClass.getMethod("dispatchOnVideoRecordingStart").apply { isAccessible = true }.invoke(callbacks)
        // The video result carries only the file and the front camera, so the caller writes the
        // file first.
        val stub = Class.forName("com.otaliastudios.cameraview.VideoResult\$Stub").getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        stub.javaClass.getField("file").set(stub, file)
        stub.javaClass.getField("facing").set(stub, Facing.FRONT)
        callbacks.javaClass.getMethod("dispatchOnVideoTaken", stub.javaClass).apply { isAccessible = true }.invoke(callbacks, stub)
    }

    @Test
    fun recordedVideoIsShownForConfirmationAndTheFlowGoesOnToPayment() {
        val process = processAt("REQUEST_PAYMENT")
        val activity = resume(process.id)
        // The jump below waits until the graph has a current destination and the nav host is
        // visible.
        waitFor("the flow") { activity.nav().currentDestination != null && activity.findViewById<View>(R.id.nav_host_kyc).visibility == View.VISIBLE }
        // The process is at REQUEST_PAYMENT, yet the test navigates straight to the video help,
        // posting the call to the UI thread.
        activity.runOnUiThread { activity.nav().navigate(R.id.videoHelpFragment) }
        waitFor("the video help") { activity.nav().currentDestination?.id == R.id.videoHelpFragment }
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the video camera") { activity.nav().currentDestination?.id == R.id.videoFragment && activity.findViewById<View>(R.id.cameraView) != null }

        activity.findViewById<View>(R.id.btnAction).performClick()
        // The video goes to the path ImageStorage gives for this process with prefix vid_ and
        // extension mp4. It holds 1,024 bytes that count up and wrap.
        val video = File(GlobalContext.get().get<ImageStorage>().getFilePath(process.id, "vid_", "mp4"))
        video.writeBytes(ByteArray(1024) { it.toByte() })
        activity.findViewById<CameraView>(R.id.cameraView).recording(video)
        waitFor("the video confirmation") { activity.nav().currentDestination?.id == R.id.videoConfirmationFragment && activity.findViewById<View>(R.id.videoView) != null }
        // The VideoView's shadow records the path it was handed, which proves the confirmation
        // plays the very file the recording reported.
        assertEquals(video.absolutePath, org.robolectric.Shadows.shadowOf(activity.findViewById<android.widget.VideoView>(R.id.videoView)).videoPath)
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the payment screen") { activity.nav().currentDestination?.id == R.id.payFragment }
    }

    @Test
    fun signaturePictureIsKeptForTheUploadAndTheFlowGoesOn() {
        val process = processAt("REQUEST_PAYMENT")
        val activity = resume(process.id)
        waitFor("the flow") { activity.nav().currentDestination != null && activity.findViewById<View>(R.id.nav_host_kyc).visibility == View.VISIBLE }
        activity.runOnUiThread { activity.nav().navigate(R.id.signatureHelpFragment) }
        waitFor("the signature help") { activity.nav().currentDestination?.id == R.id.signatureHelpFragment }
        activity.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the signature camera") { activity.nav().currentDestination?.id == R.id.signatureFragment && activity.findViewById<View>(R.id.cameraView) != null }

        // btnAction asks for a picture, and with no camera nothing arrives until pictureTaken
        // delivers one.
        activity.findViewById<View>(R.id.btnAction).performClick()
        val jpeg = ByteArray(512) { it.toByte() }
        activity.findViewById<CameraView>(R.id.cameraView).pictureTaken(jpeg)
        waitFor("the next screen") { activity.nav().currentDestination?.id == R.id.livenessHelpFragment }
        // The picture must be stored under the sig_ prefix with a jpeg extension for this process,
        // and the byte comparison shows it is kept unchanged.
        val kept = File(GlobalContext.get().get<ImageStorage>().getFilePath(process.id, "sig_", "jpeg"))
        assertArrayEquals(jpeg, kept.readBytes())
    }
}
