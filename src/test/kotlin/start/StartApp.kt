package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cylaren.trader.controller.user.LoginPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.AppTesting
import java.io.File
import java.time.Duration

/**
 * The start command (not a test: surefire's patterns don't match it; run it with
 * `mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`).
 * Starts the stand-in back end, points the app at it, starts the launcher under Robolectric and
 * follows each screen that comes up, printing its class, title and texts and saving a screenshot of it
 * under target/start/. The host's part: the installed app carries its build's certificate.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The output folder is created when the class is constructed.
     */
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        val backEnd = AppTesting.server
        println("stand-in back end: ${backEnd.url}")
        AppTesting.installBuildCertificate()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = Intent(app, LoginPage::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var n = 0
        // At most 12 screens are followed. The loop also ends when no activity was started.
        while (intent != null && n < 12) {
            @Suppress("UNCHECKED_CAST")
            val type = javaClass.classLoader!!.loadClass(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Half a second of main-looper time lets queued work and replies show before the
            // capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            n++
            val title = (activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title
            // Numbered from 1 in screen order, for example "01-LoginPage.png".
            val file = File(out, "%02d-%s.png".format(n, type.simpleName))
            screenshot(activity, file)
            println("screen $n: ${type.name} \"$title\" -> $file")
            texts(activity.window.decorView).forEach { println("    $it") }
            // Only the next pending start is followed. Null ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
        println("${backEnd.received.size} requests to the back end: " + backEnd.received.joinToString { "${it.method} ${it.path}" })
    }

    /** The texts the screen shows, in view order. */
    private fun texts(view: View): List<String> = when {
        // A hidden view is skipped together with all its children.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().trim()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The decor view drawn into a bitmap (native graphics) and saved as PNG. */
    private fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        // Before its first layout the decor has zero size, and createBitmap refuses a zero width
        // or height. It is then measured and laid out to the display size.
        if (decor.width == 0 || decor.height == 0) {
            val metrics = activity.resources.displayMetrics
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
