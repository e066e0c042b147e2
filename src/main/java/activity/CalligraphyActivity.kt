/*
 * Activity base that makes inflated views use a default custom font through ViewPump's Calligraphy
 * interceptor and pins text scaling to density. `attachBaseContext` wraps the context before
 * `onCreate`, and `onCreate` then calls `ViewPump.init` with the interceptor and applies the fixed
 * scale. Views whose `fontPath` attribute names no font get `fonts/FontRegular.ttf`.
 */
package activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import app.media.R
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

@SuppressLint("Registered")
open class CalligraphyActivity : BaseActivity() {

    private fun initCalligraphy() {
        val mgr = ViewPump
        mgr.init(mgr.builder().addInterceptor(CalligraphyInterceptor(CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/FontRegular.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build())).build())
    }

    // Ignores the system font scale so text keeps its designed size
    private fun applyFontScale() {
        val configuration = Configuration()
        configuration.fontScale = 1.0F
        val metrics = DisplayMetrics()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
        // With `fontScale` fixed at 1, `scaledDensity` equals `density` (for example 2.0 gives
        // 2.0), so sp units size like dp.
        metrics.scaledDensity = configuration.fontScale * metrics.density
        resources.updateConfiguration(configuration, metrics)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initCalligraphy()
        applyFontScale()
    }
}
