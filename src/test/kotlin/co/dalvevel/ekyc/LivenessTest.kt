/*
 * Robolectric tests that drive the liveness step of the KYC flow, with the test playing the camera
 * and the face detector. Each test opens KYCActivity through a deep link to a process stored at
 * REQUEST_PAYMENT, goes from the help screen to the liveness screen, and then acts on the fragment
 * directly. Faces go straight to LivenessFragment.onFacesDetected, camera events go through the
 * CameraViewModel held in Koin, and recording callbacks are invoked by reflection on CameraView's
 * callback object. idleUntil only advances the main looper's clock, for countdowns and timers,
 * while waitFor also sleeps real time for replies from the server. startModule must run before
 * each test and stopModule after it, because Koin's global context supplies the view model, the
 * storage and the database.
 */
package co.dalvevel.ekyc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.navigation.fragment.NavHostFragment
import backend.KycRoutes
import co.dalvevel.ekyc.KycTesting.kyc
import co.dalvevel.ekyc.KycTesting.processAt
import co.dalvevel.ekyc.KycTesting.waitFor
import co.dalvevel.ekyc.event.CameraEvent
import co.dalvevel.ekyc.liveness.CommandType
import co.dalvevel.ekyc.storage.ImageStorage
import co.dalvevel.ekyc.ui.kyc.KYCActivity
import co.dalvevel.ekyc.ui.kyc.LivenessFragment
import co.dalvevel.ekyc.ui.kyc.camera.CameraViewModel
import com.google.mlkit.vision.face.Face
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The liveness check. ML Kit finds no face under Robolectric: the test hands the module the faces the detector
 * would report, and the camera's callbacks as CameraView's engine would call them.
 */
@RunWith(AppTestRunner::class)
class LivenessTest {
    @Before
    fun start() = KycTesting.startModule()

    @After
    fun stop() = KycTesting.stopModule()

    /**
     * Set by openLiveness, and read by every helper below, so each test must call openLiveness
     * first.
     */
    private lateinit var activity: KYCActivity
    /**
     * The controller of the KYC nav host; tests read its currentDestination to know which screen
     * is shown.
     */
    private fun nav() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_kyc) as NavHostFragment).navController
    /**
     * single() throws when there is no LivenessFragment or more than one, for example while a
     * navigation is still in progress.
     */
    private fun liveness() = KycTesting.fragments(activity).filterIsInstance<LivenessFragment>().single()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The path where the module keeps a process's video (prefix "vid_", extension mp4); the review
     * screen plays this same file.
     */
    private fun video(id: String) = File(GlobalContext.get().get<ImageStorage>().getFilePath(id, "vid_", "mp4"))

    /** Lets the main looper's clock run (countdowns, delayed posts) until [condition], at most [max] s. */
    private fun idleUntil(what: String, max: Long = 20, condition: () -> Boolean) {
        // Checks the condition, then advances the looper 100 ms, up to max*10 times. With max = 20
        // that is 200 steps, or 20 s of looper time with no real sleep.
        repeat((max * 10).toInt()) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // One last check after the final step, so a condition met on that step still passes.
        assertTrue("timed out waiting for $what", condition())
    }

    /** The liveness screen of a process, reached from its help screen; the phrase it chose is on the server. */
    private fun openLiveness(): KycRoutes.Process {
        // processAt stores the process both on the server and in the device database;
        // REQUEST_PAYMENT is one of the steps it marks unpaid.
        val process = processAt("REQUEST_PAYMENT")
        // The deep link carries the process id as a query parameter, and setClass makes sure
        // KYCActivity is the activity that receives it.
        activity = Robolectric.buildActivity(KYCActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("asatrader://kyc?process=${process.id}"))
            .setClass(RuntimeEnvironment.getApplication(), KYCActivity::class.java)).setup().get()
        // Waits until the nav graph has a destination and its host is visible, before any navigate
        // call is made.
        waitFor("the flow") { nav().currentDestination != null && activity.findViewById<View>(R.id.nav_host_kyc).visibility == View.VISIBLE }
        // Jumps straight to the help screen instead of going through the screens before it.
        activity.runOnUiThread { nav().navigate(R.id.livenessHelpFragment) }
        waitFor("the liveness help") { nav().currentDestination?.id == R.id.livenessHelpFragment && activity.findViewById<View>(R.id.btnAccept) != null }
        activity.findViewById<View>(R.id.btnAccept).performClick()
        // Accepting the help screen leads to the liveness screen; the test also waits for the
        // phrase to be set on the server's process record.
        waitFor("the phrase on the server") { nav().currentDestination?.id == R.id.livenessFragment && process.phrase != null }
        return process
    }

    /**
     * Sends the event the camera sends when it opens, through the view model the fragment listens
     * to.
     */
    private fun cameraOpened() = GlobalContext.get().get<CameraViewModel>().sendEvent(CameraEvent.Opened)

    /** A face as ML Kit reports it: head angles in degrees, then smiling and eye-open probabilities. */
    private fun face(x: Float = 0f, y: Float = 0f, smile: Float = 0.1f, eyes: Float = 0.9f) = Face(Rect(100, 100, 300, 300), x, y, smile, eyes, eyes)

    /**
     * Maps each command to a face that answers it: a 30-degree x angle for up or down, a 30-degree
     * y angle for left or right, a smile of 0.95, and for any other type nearly closed eyes
     * (0.05).
     */
    private fun faceFor(type: CommandType) = when (type) {
        CommandType.ROTATE_UP -> face(x = 30f)
        CommandType.ROTATE_DOWN -> face(x = -30f)
        CommandType.ROTATE_LEFT -> face(y = 30f)
        CommandType.ROTATE_RIGHT -> face(y = -30f)
        CommandType.SMILE -> face(smile = 0.95f)
        else -> face(eyes = 0.05f)
    }

    /** The command shown, once its countdown is over. */
    private fun shownCommand(): CommandType {
        // The face processor turns on only once the countdown ends, so the command can be read
        // from the challenge state and compared with the text on screen.
        idleUntil("a command") { liveness().getFaceProcessor().enabled }
        val type = liveness().getChallengeState().getCurrentCommand().type
        assertEquals(activity.getString(type.textRes), text(R.id.tvMessage))
        return type
    }

    /**
     * Reads CameraView's private mCameraCallbacks field, so the test can fire the engine's
     * callbacks itself.
     */
    private fun CameraView.callbacks(): Any = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }.get(this)

    @Test
    fun challengePassedThenTheSpokenPhraseIsRecordedAndReviewed() {
        val process = openLiveness()
        cameraOpened()
        var commands = 0
        // Each pass waits for the next command and answers it with a matching face, until the
        // challenge state reports that it is finished.
        while (!liveness().getChallengeState().finished) {
            LivenessFragment.onFacesDetected(liveness(), listOf(faceFor(shownCommand())))
            commands++
        }
        // When no command fails, the challenge has exactly three commands.
        assertEquals(3, commands)
        // The portrait frame the camera hands over once asked.
        GlobalContext.get().get<CameraViewModel>().sendEvent(CameraEvent.Frame(Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)))
        // The portrait counts as saved once its "por_" jpeg file for the process is non-empty.
        waitFor("the portrait") { File(GlobalContext.get().get<ImageStorage>().getFilePath(process.id, "por_", "jpeg")).length() > 0 }

        // The restart button appears together with the prompt, which must contain the phrase the
        // server chose.
        idleUntil("the prompt") { activity.findViewById<View>(R.id.btnReset).visibility == View.VISIBLE }
        assertTrue(text(R.id.tvMessage).contains(process.phrase!!))
        activity.findViewById<View>(R.id.btnReset).performClick()
        val camera = activity.findViewById<CameraView>(R.id.cameraView)
        val callbacks = camera.callbacks()
        // Tells the fragment that recording has started, which starts its record timer.
        callbacks.javaClass.getMethod("dispatchOnVideoRecordingStart").apply { isAccessible = true }.invoke(callbacks)
        // Ten seconds later the record timer stops the recording; the engine then hands over the file.
        idleUntil("the end of the recording") { !liveness().recording }
        // Writes a non-empty file at the path the module expects, standing for the engine's
        // output.
        val file = video(process.id).apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        // Builds a VideoResult.Stub by reflection and sets its public file and facing fields, then
        // hands it to the fragment through dispatchOnVideoTaken.
        val result = Class.forName("com.otaliastudios.cameraview.VideoResult\$Stub").getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        result.javaClass.getField("file").set(result, file)
        result.javaClass.getField("facing").set(result, Facing.FRONT)
        callbacks.javaClass.getMethod("dispatchOnVideoTaken", result.javaClass).apply { isAccessible = true }.invoke(callbacks, result)

        waitFor("the review") { nav().currentDestination?.id == R.id.livenessConfirmationFragment && activity.findViewById<View>(R.id.videoView) != null }
        // The review screen's VideoView must be playing exactly the recorded file.
        assertEquals(file.absolutePath, shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoPath)
        assertTrue(text(R.id.tvCaptchaText).contains(process.phrase!!))
        // The accept button has to appear within 8 s of looper time.
        idleUntil("the accept button", 8) { activity.findViewById<View>(R.id.btnAccept).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.btnAccept).performClick()
        // Accepting the review moves the flow on to the portrait confirmation.
        waitFor("the next step") { nav().currentDestination?.id == R.id.portraitConfirmationFragment }
    }

    @Test
    fun repeatFromTheReviewDiscardsTheVideoAndStartsAFreshChallenge() {
        val process = openLiveness()
        // A video already on disk, so the test can check that repeating deletes it.
        val file = video(process.id).apply { writeBytes(ByteArray(1024)) }
        // Goes straight from the liveness screen to the review, without running a challenge.
        activity.runOnUiThread { nav().navigate(R.id.action_next) }
        waitFor("the review") { nav().currentDestination?.id == R.id.livenessConfirmationFragment && activity.findViewById<View>(R.id.btnRepeat) != null }
        activity.findViewById<View>(R.id.btnRepeat).performClick()
        // Waits for a resumed LivenessFragment, not just for the destination, so the fresh
        // challenge state has been built.
        waitFor("the challenge") { nav().currentDestination?.id == R.id.livenessFragment && KycTesting.fragments(activity).any { it is LivenessFragment && it.isResumed } }
        assertFalse(file.exists())
        // The new challenge starts again from its first command.
        assertEquals(0, liveness().getChallengeState().activeIndex)
    }

    @Test
    fun aWrongTurnAndATimeoutFailTheSession() {
        openLiveness()
        // A turn first, so the wrong turn is judged as one.
        liveness().getChallengeState().apply { commands.sortByDescending { it.type.ordinal >= CommandType.ROTATE_UP.ordinal }; activeCommand = commands[0] }
        cameraOpened()
        // Builds the opposite turn of the command shown; the else branch covers ROTATE_RIGHT.
        val wrong = when (shownCommand()) {
            CommandType.ROTATE_UP -> face(x = -30f)
            CommandType.ROTATE_DOWN -> face(x = 30f)
            CommandType.ROTATE_LEFT -> face(y = -30f)
            else -> face(y = 30f)
        }
        LivenessFragment.onFacesDetected(liveness(), listOf(wrong))
        // One failure has been counted.
        assertEquals(1, liveness().retries.count)
        // The first failed turn adds two more turns to the challenge.
        assertEquals(5, liveness().getChallengeState().commands.size)

        // Waits for the next command's countdown; no face is then sent to answer it.
        shownCommand()
        // No face answers the command within its 4 s: the second failure ends the session.
        idleUntil("the restart button", 6) { activity.findViewById<View>(R.id.btnReset).visibility == View.VISIBLE }
        // After the session fails, the retries go back to 0 and the challenge goes back to three
        // commands at index 0.
        assertEquals(0, liveness().retries.count)
        assertEquals(3, liveness().getChallengeState().commands.size)
        assertEquals(0, liveness().getChallengeState().activeIndex)
    }
}
