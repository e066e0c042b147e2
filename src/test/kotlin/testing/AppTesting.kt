// Usage: AppTesting.server is the JVM's one stand-in (started and `asatrader.backend` set by StartBackEnd before any test's app starts).
// `val loading = AppTesting.signIn()` signs its customer in through LoginPage's own flow (credentials, captcha if asked, two-factor code) and
// returns the LoadingPage Intent the app starts; `AppTesting.waitFor("what") { condition }` idles the main looper until it holds.
package testing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import app.context.ViewIds
import app.login.LoginMethodAdapter
import app.settings3.AppSettings
import backend.BackEnd
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.user.LoginPage
import org.junit.Assert.fail
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycle
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ActivityReflector
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.reflector.Reflector.reflector
import user.UserRepository
import java.io.File
import java.lang.reflect.Method
import java.time.Duration

object AppTesting {
    /** The stand-in back end; the same for every test of the JVM. */
    val server: BackEnd get() = BackEnd.shared

    /** Idles the main looper until [condition] holds, failing after [timeoutMs] with the requests the server received. */
    fun waitFor(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
        // The deadline is wall-clock time; a timeoutMs of 0 or less fails without checking the
        // condition even once.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // This runs what falls due in the next 20 ms of the looper's clock, and the real sleep
            // below gives work on other threads time to come in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The condition is checked only after an idle, so work already posted has run before
            // the first check.
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; the server received " + server.received.map { "${it.method} ${it.path}" })
    }

    /** The newest dialog shown, if it is still showing. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * LoginPage as the launcher starts it; its integrity check sends it to AccessDeniedPage (that start is taken off),
     * and the flow is begun behind the check: the intro marked seen, then the page's own initData.
     */
    fun loginPage(): LoginPage {
        // This is read only for its effect, so that BackEnd.shared is made before the page is
        // built.
        server
        installBuildCertificate()
        AppSettings().isIntroSeen = true
        val page = Robolectric.buildActivity(LoginPage::class.java).setup().get()
        // That start is taken off here so that signIn's nextStartedActivity sees only the screen
        // the sign-in starts.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        page.initData(null)
        shadowOf(Looper.getMainLooper()).idle()
        return page
    }

    /** The credential card of [page]'s login list. */
    fun credentialCard(page: LoginPage): View {
        val list = page.findViewById<RecyclerView>(ViewIds.loginRecyclerView)
        // Without a measure and a layout the RecyclerView makes no children, and the card could
        // not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        waitFor("the credential card") { list.findViewById<View>(ViewIds.usernameEditText) != null }
        // The card is the child holding the username field, whatever its place in the list.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<View>(ViewIds.usernameEditText) != null }
    }

    /** The captcha the card shows once the server asked for one: its id and the code drawn on it (what the customer reads); null while hidden or once sent. */
    fun captcha(page: LoginPage): Pair<String, String>? {
        val card = credentialCard(page)
        val id = (page.findViewById<RecyclerView>(ViewIds.loginRecyclerView).adapter as LoginMethodAdapter).captchaDto?.captchaId
        return id?.let { server.state.captchas[it] }?.takeIf { card.findViewById<View>(ViewIds.captchaView).visibility == View.VISIBLE }?.let { id to it }
    }

    /** Types the credentials (and [captcha], when the card shows one) into the card and presses its login button. */
    fun enter(page: LoginPage, captcha: String? = null, username: String = "customer", password: String = "secret-1") {
        val card = credentialCard(page)
        card.findViewById<EditText>(ViewIds.usernameEditText).setText(username)
        card.findViewById<EditText>(ViewIds.passwordEditText).setText(password)
        captcha?.let { card.findViewById<View>(ViewIds.captchaView).findViewById<EditText>(ViewIds.captchaEditText).setText(it) }
        card.findViewById<View>(ViewIds.loginButton).performClick()
    }

    /**
     * Signs the stand-in's customer in through LoginPage's flow (credentials, BaseLoginFragment's login, the captcha once the server
     * asks for one, the two-factor code sent); the offer to save the user is declined. Returns the Intent of the LoadingPage the app then starts.
     * On a [page] that shows a captcha already, the sign-in goes on from it.
     */
    fun signIn(page: LoginPage = loginPage()): Intent {
        // With a captcha already showing, the loop below sends the credentials together with its
        // code.
        if (captcha(page) == null) enter(page)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // A code is typed only while the server has sent more codes than this, so an open dialog
        // is never sent the same code twice.
        var codesTyped = 0
        // This is the id of the last captcha typed, so each captcha is sent once and a new id from
        // the server is answered again.
        var captchaSent: String? = null
        waitFor("the sign-in") {
            // The captcha the server asked for, read off its card and sent with the credentials again.
            captcha(page)?.takeIf { it.first != captchaSent }?.let { enter(page, it.second); captchaSent = it.first }
            val dialog = dialog()
            // The two-factor code the server sent (the customer's setting), typed once per code sent.
            dialog?.findViewById<EditText>(ViewIds.otpCodeEditText)?.takeIf { server.state.sentCodes.size > codesTyped }?.let {
                it.setText(server.state.sentCodes.last())
                codesTyped = server.state.sentCodes.size
                dialog.findViewById<View>(R.id.loginTwoFactor).performClick()
            }
            // The offer to save the user is declined only once UserRepository has a current user.
            dialog?.findViewById<View>(ViewIds.noTextView)?.takeIf { UserRepository.currentUser != null }?.performClick()
            // The Intent is kept once seen, because nextStartedActivity takes the start off
            // Robolectric's list and a second read gives null.
            next = next ?: app.nextStartedActivity
            next != null || page.isFinishing
        }
        // fail always throws. The let only gives the expression the Intent type, since Kotlin sees
        // Java's void fail as Unit.
        return next ?: fail("LoginPage finished without starting a screen").let { Intent() }
    }

    /** The certificate of this build: a key made once by keytool (target/start/build.keystore), as a debug build's is. */
    val buildCertificate: ByteArray by lazy {
        val keystore = File("target/start/build.keystore").apply { parentFile.mkdirs() }
        // Test JVMs run side by side: each makes its key under its own name and moves it in whole.
        if (!keystore.exists()) File(keystore.parentFile, "build-${ProcessHandle.current().pid()}.keystore").let { made ->
            keytool("-genkeypair", "-alias", "build", "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
                "-dname", "CN=Asatrader build", "-keystore", made.path, "-storepass", "android", "-keypass", "android")
            made.renameTo(keystore)
        }
        // Without -rfc, keytool writes the certificate in binary DER on standard output, which is
        // the form Signature takes.
        keytool("-exportcert", "-alias", "build", "-keystore", keystore.path, "-storepass", "android")
    }

    /** The host's part, as installing does: the app's package carries its build's certificate. */
    fun installBuildCertificate() {
        val app = RuntimeEnvironment.getApplication()
        // This edits the package info Robolectric keeps for the app, so the package manager
        // reports this certificate from then on.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(buildCertificate))
    }

    private fun keytool(vararg args: String): ByteArray {
        val process = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/keytool") + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // The output is read to the end before waitFor, because a keytool blocked on a full output
        // pipe would never exit.
        val bytes = process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool ${args.first()} failed" }
        return bytes
    }

    /** Whether [activity] started [type] next (the start is taken off Robolectric's list). */
    fun started(activity: Activity, type: Class<out Activity>): Intent? =
        shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == type.name }
}

/** Robolectric's runner with [ClosingLifecycle]: the runner of the app's tests. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getTestLifecycleClass(): Class<out TestLifecycle> = ClosingLifecycle::class.java
}

/**
 * Closes at each test's end what the test left open, as a user leaving the app does: each screen still open is paused, stopped
 * and destroyed (the app stops its timers, listeners and calls with it), and every window is removed, so that nothing of a
 * finished test is posted or laid out while Robolectric sets up the next one.
 */
class ClosingLifecycle : DefaultTestLifecycle() {
    override fun afterTest(method: Method) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        // These are the stages an activity can be left in between its onCreate and its onDestroy.
        val open = listOf(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED, Stage.STOPPED, Stage.CREATED)
        open.flatMap { monitor.getActivitiesInStage(it) }.forEach { activity ->
            val stage = monitor.getLifecycleStageOf(activity)
            // The steps follow Android's order: a resumed screen is paused before it is stopped,
            // and one only created or already stopped goes straight to destroy.
            if (stage == Stage.RESUMED) instrumentation.callActivityOnPause(activity)
            if (stage != Stage.STOPPED && stage != Stage.CREATED) reflector(ActivityReflector::class.java, activity).performStop(false, "test ended")
            instrumentation.callActivityOnDestroy(activity)
        }
        val windows = WindowManagerGlobal.getInstance()
        // Each window is removed at once rather than by a posted removal, so nothing of it runs on
        // the looper while the next test is set up.
        windows.viewRootNames.forEach { windows.removeView(windows.getRootView(it), true) }
        super.afterTest(method)
    }
}

/** Starts the stand-in (and sets `asatrader.backend`) in each sandbox before the first test's application, so ApiConfig reads it. */
class StartBackEnd : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // This is touched only for its effect, so that BackEnd.shared is made here, before the
        // application.
        BackEnd.shared
    }
}
