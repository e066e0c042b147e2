package start

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import backend.BackEnd
import com.cylaren.trader.controller.user.LoginPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (not a test: surefire's patterns don't match it; run it with
 * `mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`).
 * Starts the stand-in back end, points the app at it, starts the launcher under Robolectric and
 * follows each screen that comes up, printing its class and title and saving a screenshot of it
 * under target/start/. The host's part: the installed app carries its build's certificate.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        val backEnd = BackEnd.shared
        println("stand-in back end: ${backEnd.url}")
        installBuildCertificate()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = Intent(app, LoginPage::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var n = 0
        while (intent != null && n < 12) {
            @Suppress("UNCHECKED_CAST")
            val type = javaClass.classLoader!!.loadClass(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            n++
            val title = (activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title
            val file = File(out, "%02d-%s.png".format(n, type.simpleName))
            screenshot(activity, file)
            println("screen $n: ${type.name} \"$title\" -> $file")
            intent = shadowOf(app).nextStartedActivity
        }
        println("${backEnd.received.size} requests to the back end: " + backEnd.received.joinToString { "${it.method} ${it.path}" })
    }

    /** The decor view drawn into a bitmap (native graphics) and saved as PNG. */
    private fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        if (decor.width == 0 || decor.height == 0) {
            val metrics = activity.resources.displayMetrics
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * What installing does: the package carries the certificate its build was signed with, here a
     * key made once for this build by keytool (target/start/build.keystore), as a debug build's is.
     */
    private fun installBuildCertificate() {
        val keystore = File(out, "build.keystore")
        if (!keystore.exists()) keytool("-genkeypair", "-alias", "build", "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
            "-dname", "CN=Asatrader build", "-keystore", keystore.path, "-storepass", "android", "-keypass", "android")
        val certificate = keytool("-exportcert", "-alias", "build", "-keystore", keystore.path, "-storepass", "android")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(certificate))
    }

    private fun keytool(vararg args: String): ByteArray {
        val java = System.getProperty("java.home")
        val process = ProcessBuilder(listOf("$java/bin/keytool") + args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val bytes = process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool ${args.first()} failed" }
        return bytes
    }
}
